/*
 * Holds the single app-wide Bluetooth LE connection state and completes a GATT session once the
 * device is usable. `finishReady` first checks that the given gatt and session are still the ones
 * registered for the address. It then marks the session ready, saves the address route in shared
 * preferences, updates reconnect bookkeeping and connection state, and posts follow-up steps on
 * the main handler. The delayed steps run at 500 ms (queue unblock and command-char read), 1000 ms
 * (device-info reads) and 2000 ms (MTU request). Each one repeats the staleness check, because the
 * session can be replaced or an OTA can start while it waits.
 */
package com.milerel.hiku.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import java.util.Locale

@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
object BleService {

    // ── Dependencies ─────────────────────────────────────────────────────────
    private var appContext: Context? = null
    private var appState: AppState?  = null

    // ── Connection session (live BLE resources) ───────────────────────────────
    private var gatt: BluetoothGatt? = null
    internal var commandChar: BluetoothGattCharacteristic? = null

    /**
     * Keyed by peripheral address; a Compose snapshot map, so UI readers observe changes.
     * `finishReady` uses identity (`!==`) against this map to reject callbacks from a superseded
     * session.
     */
    private val sessions: SnapshotStateMap<String, DeviceSession> = mutableStateMapOf()

    // ── Pending connect queue ─────────────────────────────────────────────────
    private val pendingConnectTargets = ArrayDeque<ConnectTarget>()
    /**
     * The entry for an address is dropped once its session becomes ready.
     */
    private val lastConnectAttemptAt: MutableMap<String, Long> = mutableMapOf()
    internal val activeAddressAlternatives = ArrayDeque<ConnectTarget>()

    private var pendingConnectAddress: String? = null
    internal var pendingConnectSerial:  String? = null

    private var pendingConnectBleUuid: String? = null
    private var controlReconnectTarget: ControlReconnectTarget? = null

    /**
     * Cleared only by the 500 ms step in `finishReady`, and only if the global gatt is still the
     * one that became ready.
     */
    internal var connectBusy = false

    // ── Auto-reconnect state ──────────────────────────────────────────────────
    private val reconnectPolicy = NormalReconnectPolicy()

    // ── Post-OTA reconnect ────────────────────────────────────────────────────
    private var postOTAReconnectSerial:        String? = null
    private var postOTAWaitForAdvertisement    = false

    /**
     * All delayed steps are posted here. Two posts with the same delay run in posting order, so
     * the queue unblock runs before the command-char read.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var activeConnectTarget: ConnectTarget? = null

    private var timeoutRunnable: Runnable? = null

    /**
     * Marks the session as ready, stores its address route and schedules the
     * device information reads, the connect queue pump, the command char read
     * and the MTU request. Stale or duplicate calls are ignored.
     */
    private fun finishReady(
        g: BluetoothGatt,
        sess: DeviceSession,
        scannedEntry: ScannedDevice
    ) {
        // A call is a no-op during OTA, or when a newer session or gatt now owns this address.
        if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g) {
            Log.w("BLE", "finishReady ignored for stale gatt addr=${g.device.address}")
            return
        }
        if (sess.isReady) {
            Log.d("BLE", "finishReady duplicate ignored addr=${g.device.address}")
            return
        }
        Log.i("BLE", "finishReady: addr=${g.device.address} serial=${sess.serialNumber} device=${sess.connectedDeviceId} mfr=${Build.MANUFACTURER}")
        sess.isReady = true
        sess.phase = GattSessionPhase.READY
        sess.pendingNotification = null
        val serial = normalized(sess.serialNumber)
        // Keyed by the normalized serial, or else by the upper-cased address, e.g.
        // "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
        reconnectPolicy.ready(serial ?: sess.peripheralAddress.uppercase(Locale.ROOT))
        // The control reconnect is released only when it matches this serial or address.
        controlReconnectTarget?.takeIf { controlMatches(it, serial, sess.peripheralAddress) }?.let { releaseControlReconnect(it.device.id) }

        // A route is persisted only when a serial is known, under the key "address_<serial>".
        if (serial != null) {
            val ctx = appContext
            val routeEditor = ctx
                ?.getSharedPreferences("ble_routes", Context.MODE_PRIVATE)
                ?.edit()
            if (ctx != null && routeEditor != null) {
                routeEditor.putString("address_$serial", sess.peripheralAddress)
            }

            val expectedTarget = activeConnectTarget
                ?.takeIf { it.device.address == sess.peripheralAddress }
            expectedTarget?.let {
                val type = it.addressType
                // The address type is stored only for public or random types, and only when the
                // active connect target is this same address.
                if (type != null && (type == BluetoothDevice.ADDRESS_TYPE_PUBLIC || type == BluetoothDevice.ADDRESS_TYPE_RANDOM)) {

                    routeEditor?.putInt("type_${sess.peripheralAddress}", type)

                }

            }

            // A single asynchronous apply commits both the address and type entries.
            routeEditor?.apply()
        }
        // When both values are null the comparison is also true, so the post-OTA fields are reset
        // in that case as well.
        if (serial == postOTAReconnectSerial) {

            postOTAReconnectSerial                = null
            postOTAWaitForAdvertisement = false

        }

        isReady = true

        lastConnectAttemptAt.remove(sess.peripheralAddress)

        // ── 1. Connection priority ────────────────────────────────────────

        if (!Build.MANUFACTURER.equals("Huawei", true)) {

            // Skipped when the manufacturer is Huawei, compared case-insensitively.
            val priorityResult = g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)

            Log.d("BLE", "requestConnectionPriority HIGH: result=$priorityResult addr=${g.device.address}")

        }

        // ── 2. Device information reads (T=1000ms) ───────────────────────

        mainHandler.postDelayed({

            if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g) return@postDelayed

            // With no Device Information service nothing is read, and `mapNotNull` skips any
            // missing characteristics.
            val disSvc = g.getService(BleUUID.DEVICE_INFO_SVC) ?: return@postDelayed
            listOf(
                BleUUID.CHAR_FIRMWARE_REV,
                BleUUID.CHAR_SERIAL,
                BleUUID.CHAR_MANUFACTURER,
                BleUUID.CHAR_MODEL
            ).mapNotNull { disSvc.getCharacteristic(it) }
                .forEach { char -> enqueueRead(g, char, priority = 20) }

        }, 1_000L)

        // ── 3. Trigger status write ───────────────────────────────────────

        val commandSvc  = g.getService(BleUUID.SERVICE)

        val statusChar = commandSvc?.getCharacteristic(BleUUID.CHAR_STATUS)

        // Only attempted when the command service exposes the status characteristic.
        if (statusChar != null) triggerStatusWrite(g, statusChar, attempt = 1)

        val deviceName = g.device.name ?: "Unknown"

        setConnectionState(BleConnectionState.Connected(deviceName))
        // The ID falls back from serial, to device ID, to MAC address.
        val stableId = sess.serialNumber
            ?: sess.connectedDeviceId
            ?: g.device.address

        markDeviceConnected(scannedEntry, stableId)
        syncConnectedDeviceStates()

        deviceStateTick += 1

        pendingConnectAddress = null

        pendingConnectBleUuid = null

        pendingConnectSerial  = null

        // Cancels the pending connect timeout so it cannot fire on a session that is already
        // ready.
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }

        // Unblock connection queue — next device can now start connecting
        mainHandler.postDelayed({
            // This step checks the global gatt field rather than the sessions map.
            if (OTAService.isActive() || this@BleService.gatt !== g) return@postDelayed
            connectBusy = false
            activeConnectTarget = null
            activeAddressAlternatives.clear()
            Log.d("BleService", "finishReady queue check: pending=${pendingConnectTargets.map { it.label }}")
            // A true result means another queued target has started, so the scan is skipped.
            if (pumpConnectQueue()) return@postDelayed

            val origDevices = appState?.devices ?: emptyList()
            // A scan starts only if some non-bootloader BLE device in app state is still not
            // ready.
            if (origDevices.none { it.connectType == ConnectType.BLE && !it.isOTABootloader && !isDeviceReady(it) }) return@postDelayed
            startAutoReconnectScan()
        }, 500L)

        // ── 4. Read command char initial state + RSSI timer (T=500ms) 

        mainHandler.postDelayed({

            // Also requires `isReady`, which a teardown during the delay would no longer satisfy.
            if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g || !sess.isReady) {

                return@postDelayed

            }

            val cmdChar = sess.commandChar ?: return@postDelayed

            // The read is queued only if the characteristic supports reads. The RSSI timer and
            // pending-command flush run either way.
            if ((cmdChar.properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0)

                enqueueRead(g, cmdChar, priority = 80)

            startRSSITimer()

            flushPendingCommands(sess)

        }, 500L)

        // ── 5. MTU request (T=2000ms) ─────────────────────────────────────

        mainHandler.postDelayed({
            if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g || !sess.isReady) return@postDelayed
            // Requests an MTU of 512; the action returns 0 when the request is accepted and 1 when
            // it is not. A timeout is routed to `operationTimeout` for this gatt and session.
            sess.operations?.enqueue(GattOperationQueue.Operation(label = "mtu", priority = 5, tag = "mtu", criticalWrite = true, action = { if (g.requestMtu(512)) 0 else 1 }, onTimeout = { operationTimeout(g, sess) }))
        }, 2000L)
    }

}
