/*
 * BleService is a singleton that brings saved BLE devices back to a ready connection. It runs a
 * bounded ordinary scan window, sweeps known devices when the app triggers a reconnect, gives a
 * device just updated over OTA first claim on the connect queue, and records the connected
 * device's identity. Its functions share the GATT handle, the connect queue, the busy flag and
 * active target, and a session map keyed by device address. While a post-OTA serial is pending and
 * OTA is reconnecting, reconnectKnownDevices hands the whole sweep to reconnectAfterOTA.
 * releasePostOTAReconnectPriority drops that priority and resumes the queue.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel

object BleService {
    private const val TAG = "BleService"
    /**
     * Runnables posted here run on the main looper, so the scan-stop and timeout callbacks change
     * this object's state on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    private var gatt: BluetoothGatt? = null
    private var appState: AppState? = null

    /**
     * These are Compose snapshot lists, so UI that reads them recomposes when scans add or remove
     * entries.
     */
    private var discoveredDevices = mutableStateListOf<ScannedDevice>()
    private var bootloaderDevices = mutableStateListOf<ScannedDevice>()

    /**
     * Keyed by device address, as the lookup by tracked.device.address in reconnectAfterOTA shows.
     */
    private val sessions = mutableStateMapOf<String, DeviceSession>()

    private var scanStopRunnable: Runnable? = null
    internal var normalAutoScanAllowed = false
    internal var connectBusy = false
    internal var activeConnectTarget: ConnectTarget? = null
    /**
     * The queue is first-in first-out, except that reconnectAfterOTA uses addFirst to move the
     * post-OTA target to the front.
     */
    private val pendingConnectTargets = ArrayDeque<ConnectTarget>()
    private val reconnectScanWindow = NormalReconnectScanWindow()

    internal var commandChar: BluetoothGattCharacteristic? = null
    private var audioChar: BluetoothGattCharacteristic? = null

    private var pendingConnectBleUuid: String? = null
    internal val activeAddressAlternatives = ArrayDeque<ConnectTarget>()

    /**
     * Holds the wall-clock time of the last sweep, so triggers that arrive less than 1000 ms apart
     * can be merged.
     */
    private var lastReconnectSweepAt = 0L

    /**
     * While an entry exists for a device's refresh key, the sweep does not call
     * requestHomeDeviceState for that device.
     */
    private val homeRefreshRequiredAfter = mutableMapOf<String, Long>()

    /**
     * Retries use their own handler, so removeCallbacksAndMessages(null) can cancel all of them
     * without removing the scan-stop runnable from mainHandler.
     */
    internal val retryHandler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null

    // After OTA, reconnect this saved device first.
    private var postOTAReconnectSerial: String? = null
    /**
     * When true, reconnectAfterOTA waits to connect until a fresh connectable advertisement with
     * the target serial shows up in discoveredDevices.
     */
    private var postOTAWaitForAdvertisement = false

    // Keeps the ordinary scan running while the reconnect window allows it, then stops it.
    private fun scheduleScanStopWindow() {
        // Cancel any earlier stop timer, so only one runnable controls when the scan ends.
        scanStopRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectScanWindow.renew(SystemClock.elapsedRealtime())
        val runnable = Runnable {
            // While OTA is active, the runnable neither stops the scan nor posts itself again, so
            // the updater keeps control of scanning.
            if (OTAService.isActive) return@Runnable
            // A connect in flight, or a queued target that advertised recently, lets nextDelay
            // extend the window.
            val reconnectActive =
                connectBusy || pendingConnectTargets.any { hasRecentConnectableAdvertisement(it.device.address) }
            reconnectScanWindow.nextDelay(SystemClock.elapsedRealtime(), reconnectActive)?.let { delayMs ->
                scanStopRunnable?.let { mainHandler.postDelayed(it, delayMs) }
                Log.d(TAG, "ordinary scan window: bounded nearby recovery delay=${delayMs}ms")
                return@Runnable
            }
            // Once nextDelay returns null, scanning stops and auto-scan stays off until
            // reconnectKnownDevices or a post-OTA wait turns it back on.
            stopScan()
            normalAutoScanAllowed = false
            Log.d(TAG, "ordinary scan window ended; wait for explicit refresh or real disconnect")
        }
        // The first delay ignores reconnect activity, and a null result makes the runnable run at
        // once.
        val firstDelay = reconnectScanWindow.nextDelay(SystemClock.elapsedRealtime(), false) ?: 0L
        mainHandler.postDelayed(runnable, firstDelay)
        scanStopRunnable = runnable
    }

    fun reconnectKnownDevices() {
        if (OTAService.isActive) {
            Log.d(TAG, "reconnectKnownDevices skipped: OTA owns BLE stack")
            return
        }
        // Resume paused operation queues before deciding what to reconnect.
        sessions.values.forEach { it.operations?.resume() }
        normalAutoScanAllowed = true
        postOTAReconnectSerial?.let { serial ->
            if (OTAService.state is OTAState.Reconnecting) {
                reconnectAfterOTA(serial)
                return
            } else {
                postOTAReconnectSerial = null
            }
        }
        // Only BLE devices that are not in bootloader mode are swept, taken as a snapshot list.
        val devices = appState?.devices
            ?.filter { it.connectType == ConnectType.BLE && !it.isOTABootloader }
            ?.toList()
            ?: emptyList()
        if (devices.isNotEmpty()) {
            val total = devices.size

            val ready = devices.count { isDeviceReady(it) }
            Log.d(TAG, "reconnectKnownDevices: total=${total} ready=${ready}")
            val connectionAlreadyInFlight = connectBusy || connectionState is BleConnectionState.Connecting
            val now = System.currentTimeMillis()
            // For example, if two triggers arrive 400 ms apart while connectBusy is true, the
            // second one still starts a scan at the next check and then returns.
            val duplicateLifecycleTrigger = now - lastReconnectSweepAt < 1_000L
            lastReconnectSweepAt = now

            // Scan while at least one known device has no ready session.
            if (devices.any { !isDeviceReady(it) }) {
                startScan(false)
            }

            if (duplicateLifecycleTrigger && connectionAlreadyInFlight) {
                Log.d(TAG, "reconnectKnownDevices: coalesced duplicate lifecycle trigger")
                return
            }

            // With nothing ready and nothing connecting, the connection state is reset to Idle.
            if (!isReady && !connectionAlreadyInFlight) {
                val hasTrackedGatt = gatt?.let { current ->
                    sessions.values.any { it.gatt === current }
                } ?: false

                // Close a GATT handle that no session tracks instead of reusing it later.
                if (gatt != null && !hasTrackedGatt) {
                    // Errors from close are ignored, and the characteristics are cleared together
                    // with the handle so later writes cannot use the closed GATT.
                    try { gatt?.close() } catch (e: Exception) {}
                    gatt = null; commandChar = null; audioChar = null
                }
                connectionState = BleConnectionState.Idle
            }

            // The global ready flag is cleared only when no session is ready.
            if (sessions.values.none { it.isReady }) {
                isReady = false
            }
            syncConnectedDeviceStates()

            // Request fresh state from ready devices that have no pending home refresh.
            devices.filter { isDeviceReady(it) }.forEach { device ->
                val latest = appState?.devices?.firstOrNull { it.id == device.id } ?: device
                val refreshKey = homeRefreshKey(latest)
                if (homeRefreshRequiredAfter[refreshKey] == null) {
                    requestHomeDeviceState(device.id)
                }
            }

            // Reconnect each saved device that is not ready yet. With more than one
            // device, only targets with a recent connectable advertisement are tried.
            devices.filter { !isDeviceReady(it) }.forEach { device ->
                val targetVisible = devices.size == 1 || discoveredDevices.any { d ->
                    normalized(d.serialNumber) == expectedSerial(device) &&
                        d.isConnectable &&
                        hasRecentConnectableAdvertisement(d.device.address)
                }
                if (!targetVisible) return@forEach
                reconnectIfNeeded(device, background = true)
            }

            // Only devices without a concrete connectable target should wait for a scan.
            if (devices.any { device ->
                    device.bleUuid?.takeIf(String::isNotBlank)?.let { connectTargetForAddress(it, "reconnect-check") } == null
                } && !isScanning) {
                startScan(false)
            }
            // Scan again while any device is still not ready and nothing is connecting
            if (devices.any { !isDeviceReady(it) } && !isScanning &&
                !connectBusy && connectionState !is BleConnectionState.Connecting) {
                startScan(false)
            }
        }
    }

    fun reconnectAfterOTA(deviceId: String, awaitNormalAdvertisement: Boolean = false) {
        // Do not hand the global BLE manager to stale reconnect work while an updater owns it.
        if (OTAService.isActive) return

        // Resume any paused GATT operation queues.
        sessions.values.forEach { it.operations?.resume() }
        // Without app state there are no saved devices to match.
        val state = appState ?: return

        // Match the saved device by id or by serial.
        val key = normalized(deviceId) ?: return
        val deviceIndex = state.devices.indexOfFirst { candidate ->
            normalized(candidate.id) == key || expectedSerial(candidate) == key
        }
        if (deviceIndex < 0) return

        val device = state.devices[deviceIndex]
        val targetSerial = expectedSerial(device)
        // Recording the serial sends later reconnectKnownDevices sweeps back into this function.
        postOTAReconnectSerial = targetSerial
        if (awaitNormalAdvertisement) {
            postOTAWaitForAdvertisement = true
            // Old entries for this serial are removed, so the advertisement check below only
            // passes for an advertisement seen after the update.
            discoveredDevices.removeAll { targetSerial != null && normalized(it.serialNumber) == targetSerial }
            normalAutoScanAllowed = true
        }
        // A connect in progress to a different serial is interrupted. Its retries and timeout are
        // cancelled, its GATT is retired unless a ready session owns it, and the target is queued
        // again for later.
        if (connectBusy && normalized(activeConnectTarget?.serial) != targetSerial) {
            val active = activeConnectTarget
            retryHandler.removeCallbacksAndMessages(null)
            timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            gatt?.takeUnless { tracked ->
                sessions[tracked.device.address]?.isReady == true
            }?.let(::retireGatt)
            connectBusy = false; activeConnectTarget = null; activeAddressAlternatives.clear()
            if (active != null) enqueueConnectTarget(active)
        }
        // Clear the bootloader flag and save it, so later sweeps include this device again.
        if (device.isOTABootloader) {
            state.devices[deviceIndex] = device.copy(isOTABootloader = false)
            state.save()
        }

        bootloaderDevices.removeAll { targetSerial != null && normalized(it.serialNumber) == targetSerial }

        if (!isDeviceReady(state.devices[deviceIndex])) {
            startScan(false)
            // While waiting for the advertisement the function returns with the scan running, and
            // a later call continues once the device is seen.
            if (postOTAWaitForAdvertisement && discoveredDevices.none { target ->
                    target.isConnectable && targetSerial != null && normalized(target.serialNumber) == targetSerial
                }
            ) return
            postOTAWaitForAdvertisement = false
            reconnectIfNeeded(state.devices[deviceIndex])
            // Move this device's pending target to the front of the connect queue.
            pendingConnectTargets.firstOrNull { targetSerial != null && normalized(it.serial) == targetSerial }
                ?.let {
                    pendingConnectTargets.remove(it)
                    pendingConnectTargets.addFirst(it)
                }
            return
        }

        // The device is already ready, so the priority is cleared and its current state is read.
        postOTAReconnectSerial = null
        postOTAWaitForAdvertisement = false
        syncConnectedDeviceStates()
        addressFor(deviceId)?.let { readCurrentState(it) }
    }

    fun releasePostOTAReconnectPriority() {
        // Drop the post-OTA reconnect priority and let the normal connect queue continue.
        postOTAReconnectSerial = null
        postOTAWaitForAdvertisement = false
        // While an updater owns the stack, the queue is left paused.
        if (!OTAService.isActive) pumpConnectQueue()
    }

    // ─── Connection ────────────────────────────────────────────────────────────

    private fun markDeviceConnected(scannedEntry: ScannedDevice?, fallbackId: String?) {
        val state = appState ?: return
        val serial = candidateSerial(scannedEntry, fallbackId)
        // The BLE UUID comes from the scanned entry first, then the current connection, then the
        // pending connect, and last the fallback id.
        val bleUuid = candidateBleUuid(scannedEntry)
            ?: normalizedBleUuid(connectedBleUuid)
            ?: normalizedBleUuid(pendingConnectBleUuid)
            ?: normalizedBleUuid(fallbackId)

        // These globals are set even when no stored device matches below.
        if (serial != null) {
            serialNumber = serial
            connectedDeviceId = serial
        }
        if (bleUuid != null) {
            connectedBleUuid = bleUuid
        }

        val deviceIndex = state.devices.indexOfFirst { d ->
            matchesStoredDevice(
                device = d,
                scannedDevice = scannedEntry,
                fallbackAddress = bleUuid ?: fallbackId,
                fallbackId = serial ?: fallbackId,
                allowSerialMigration = true,
            )
        }
        if (deviceIndex >= 0) {
            // The identity is updated only when both values are known, and the hardware value is
            // the first three characters of the scanned serial, or modelNumber if there is no
            // scanned entry.
            if (!serial.isNullOrBlank() && !bleUuid.isNullOrBlank()) {
                val hardware = scannedEntry?.serialNumber?.take(3) ?: modelNumber
                val version = scannedEntry?.manufacturerName ?: manufacturerName
                state.updateDeviceIdentity(bleUuid, serial, hardware, version)
            }
            syncConnectedDeviceStates()
            Log.d(TAG, "markDeviceConnected: id=${state.devices[deviceIndex].id} serial=${state.devices[deviceIndex].serialNumber} powerState=${state.devices[deviceIndex].powerState}")
            // Nothing is saved when no stored device matched.
            state.save()  // persist the updated device identity
        }
    }

}
