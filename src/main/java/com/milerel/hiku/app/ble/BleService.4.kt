/*
 * A process-wide singleton that holds the Bluetooth adapter and LE scanner, the connect queue, and
 * a map of per-device GATT sessions. Devices are matched by a normalized serial first and a
 * normalized BLE address second, both for stored devices against scan results and for the
 * connection in progress. Readiness and home-state checks read the session found for a device key.
 * A control reconnect carries a generation number: its scans queue a connect and may pre-empt a
 * background reconnect to another device, and cancelControlReconnect undoes that work. init must
 * run first, and every Handler posts to the main looper, so delayed callbacks share the main
 * thread with callers.
 */
package com.milerel.hiku.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel

@SuppressLint("MissingPermission")
object BleService {
    /**
     * Application context, so the singleton never keeps an Activity; while it is null the
     * permission check returns false and the permission refresh does nothing.
     */
    private var appContext: Context? = null
    var appState: AppState? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null

    // Identity of the device currently being connected.
    internal var pendingConnectSerial: String? = null
    private var pendingConnectBleUuid: String? = null
    private var pendingConnectAddress: String? = null

    // ── Multi-device sessions ──────────────────────────────────────────────────
    private val sessions: SnapshotStateMap<String, DeviceSession> = mutableStateMapOf()

    /**
     * Dropped by cancelControlReconnect when its serial or bleUuid matches the cancelled target.
     */
    internal var pendingScanConnect: PendingScanConnect? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Separate from mainHandler so that removeCallbacksAndMessages(null) clears only retries, not
     * the settle callback or the timeout.
     */
    internal val retryHandler = Handler(Looper.getMainLooper())

    /**
     * True while a connect owns the queue; the cancel path and the settle callback reset it before
     * pumpConnectQueue.
     */
    internal var connectBusy = false
    private var timeoutRunnable: Runnable? = null
    internal var activeConnectTarget: ConnectTarget? = null
    /**
     * Other targets for the active connect; they are copied into the retry target when that
     * connect is pre-empted, and cleared whenever activeConnectTarget is cleared.
     */
    internal val activeAddressAlternatives: ArrayDeque<ConnectTarget> = ArrayDeque()
    private val pendingConnectTargets: ArrayDeque<ConnectTarget> = ArrayDeque()
    private var controlReconnectTarget: ControlReconnectTarget? = null
    /**
     * Non-null only during the 400 ms settle window; clearing it or replacing it makes the pending
     * callback return early.
     */
    private var controlSettleGeneration: Int? = null

    // Home state reported before this time (per device key) is not published.
    private val homeRefreshRequiredAfter = mutableMapOf<String, Long>()

    fun init(context: Context) {
        appContext = context.applicationContext
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        bluetoothAdapter = adapter
        scanner = adapter?.bluetoothLeScanner
    }

    /**
     * Both runtime permissions must be granted, and the check is false if init was never called.
     */
    fun hasRequiredBluetoothPermissions(): Boolean {
        val ctx = appContext ?: return false
        return ContextCompat.checkSelfPermission(ctx, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Re-reads the adapter and scanner, because values taken in init may predate the grant. A
     * SecurityException leaves scanner null instead of propagating. Scanning starts only when both
     * permissions are present.
     */
    fun refreshAfterBluetoothPermissionGrant(startScanning: Boolean) {
        val ctx = appContext ?: return
        if (!hasRequiredBluetoothPermissions()) {
            Log.w("BleService", "permission refresh skipped: SCAN/CONNECT not both granted")
            return
        }
        val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        bluetoothAdapter = adapter
        scanner = adapter?.let {
            try {
                it.bluetoothLeScanner
            } catch (e: SecurityException) {
                Log.e("BleService", "unable to refresh scanner after permission grant", e)
                null
            }
        }
        if (startScanning) {
            startScan(false)
        }
    }

    internal fun normalized(value: String?): String? =
        value?.substringBefore('\u0000')?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }

    /**
     * Accepted only when isUsableBluetoothAddress passes on the normalized form.
     */
    private fun normalizedBleUuid(value: String?): String? =
        normalized(value)?.uppercase()?.takeIf { isUsableBluetoothAddress(it) }

    /**
     * A serial reported by the scan wins; the fallback id counts only if it looks like a serial.
     */
    internal fun candidateSerial(scannedDevice: ScannedDevice?, fallbackId: String? = null): String? =
        normalized(scannedDevice?.serialNumber) ?: normalized(fallbackId)?.takeIf { isSerialLike(it) }

    private fun candidateBleUuid(scannedDevice: ScannedDevice?, fallbackAddress: String? = null): String? =
        normalizedBleUuid(scannedDevice?.bleUuid) ?: normalizedBleUuid(fallbackAddress)

    private fun expectedSerial(device: DeviceModel): String? =
        normalized(device.serialNumber) ?: normalized(device.id)?.takeIf { isSerialLike(it) }

    private fun expectedBleUuid(device: DeviceModel): String? =
        normalizedBleUuid(device.bleUuid)

    /**
     * Case-insensitive because normalized values are already uppercase.
     */
    private fun isSerialLike(value: String): Boolean =
        value.startsWith("x0", ignoreCase = true) || value.startsWith("a0", ignoreCase = true)

    /**
     * Nulls, blanks and duplicates drop out, so contains() compares normalized values only.
     */
    private fun currentSerialCandidates(extra: String? = null): List<String> =
        listOfNotNull(
            serialNumber,
            pendingConnectSerial,
            connectedDeviceId,
            extra
        ).mapNotNull(::normalized).distinct()

    private fun currentBleUuidCandidates(extra: String? = null): List<String> =
        listOfNotNull(
            connectedBleUuid,
            pendingConnectBleUuid,
            pendingConnectAddress,
            gatt?.device?.address,
            extra
        ).mapNotNull(::normalizedBleUuid).distinct()

    /**
     * Both sides need a serial, so a scan without one never matches, even by address. Equal
     * serials match. Otherwise, stored X0AAA and scanned X0BBB at the same address match only when
     * allowSerialMigration is true.
     */
    private fun matchesStoredDevice(
        device: DeviceModel,
        scannedDevice: ScannedDevice?,
        fallbackAddress: String? = null,
        fallbackId: String? = null,
        allowSerialMigration: Boolean
    ): Boolean {
        if (device.connectType != ConnectType.BLE) return false
        val deviceSerial = expectedSerial(device) ?: return false
        val scannedSerial = candidateSerial(scannedDevice, fallbackId) ?: return false
        if (deviceSerial == scannedSerial) return true
        val deviceUuid = expectedBleUuid(device)
        val scannedUuid = candidateBleUuid(scannedDevice, fallbackAddress)
        return allowSerialMigration && deviceUuid != null && deviceUuid == scannedUuid
    }

    /**
     * The serial is tried first, against identities of the current or pending connection, and then
     * the BLE address; a device with no serial never matches.
     */
    private fun matchesCurrentDevice(device: DeviceModel, extraIdentity: String? = null): Boolean {
        if (device.connectType != ConnectType.BLE) return false
        val deviceSerial = expectedSerial(device) ?: return false
        if (currentSerialCandidates(extraIdentity).contains(deviceSerial)) return true
        val deviceUuid = expectedBleUuid(device) ?: return false
        return currentBleUuidCandidates(extraIdentity).contains(deviceUuid)
    }

    /**
     * The session key is the serial, or the raw id when there is no serial.
     */
    fun isDeviceReady(device: DeviceModel): Boolean =
        isDeviceReady(expectedSerial(device) ?: device.id)

    fun isDeviceReady(deviceId: String): Boolean {
        val sess = sessionFor(deviceId) ?: return false
        // Ready also requires a live link, a GATT, a command characteristic, and not being in OTA
        // bootloader mode.
        return sess.phase == GattSessionPhase.READY &&
            sess.isReady && sess.linkConnected && sess.gatt != null &&
            sess.commandChar != null && !sess.isOTABootloaderMode
    }

    private fun homeRefreshKey(device: DeviceModel): String =
        expectedSerial(device) ?: device.id

    internal fun canPublishHomeState(device: DeviceModel, sess: DeviceSession): Boolean {
        // Only power states 0, 1 and 2 are publishable, and a state must have arrived at all.
        if (sess.lastHomeStateAtMs == 0L || sess.powerState !in 0 until 3) return false
        // With no recorded deadline, any valid state publishes; with requiredAfter 1000, a state
        // at 1000 is held back and one at 1001 publishes.
        val requiredAfter = homeRefreshRequiredAfter[homeRefreshKey(device)] ?: return true
        return sess.lastHomeStateAtMs > requiredAfter && sess.powerState in 0 until 3
    }

    fun hasFreshHomeState(deviceId: String, requestedAtMs: Long): Boolean {
        val sess = sessionFor(deviceId) ?: return false
        return isDeviceReady(deviceId) &&
            sess.powerState in 0 until 3 &&
            sess.lastHomeStateAtMs > requestedAtMs
    }

    private fun enqueueControlScan(
        target: ControlReconnectTarget,
        scanned: ScannedDevice
    ) {
        // Connection changes are frozen while OTA is active or not idle.
        if (OTAService.isActive() || OTAService.state !is OTAState.Idle) return
        val current = controlReconnectTarget ?: return
        // A scan from an older or cancelled generation is ignored.
        if (current.generation != target.generation) return
        if (isDeviceReady(target.device)) {
            releaseControlReconnect(target.device.id)
            return
        }

        val active = activeConnectTarget
        // Pre-empts only a background reconnect to a different device whose session is not ready
        // yet.
        if (connectBusy &&
            active?.backgroundReconnect == true &&
            !controlMatches(target, active.serial, active.device.address) &&
            (sessions[active.device.address]?.isReady != true)
        ) {
            val activeGatt = gatt
            // Acts only when the current GATT belongs to that active target.
            if (activeGatt?.device?.address == active.device.address) {
                val preservedAlternatives = activeAddressAlternatives.toList()
                val retry = active.copy(
                    activeAddressAlternatives = preservedAlternatives
                )
                // Stops pending retries and the timeout so they cannot act on the connect being
                // retired.
                retryHandler.removeCallbacksAndMessages(null)
                timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                activeGatt?.takeUnless { g ->
                    sessions[g.device.address]?.isReady == true
                }?.let(::retireGatt)
                activeConnectTarget = null
                activeAddressAlternatives.clear()
                // Requeues the interrupted target, keeping its alternatives, so it runs again
                // later.
                enqueueConnectTarget(retry)
                // Hold this generation for a short settle window before handing the queue back.
                controlSettleGeneration = target.generation
                // After 400 ms, if this generation still holds and nothing is connecting, busy is
                // released and the queue resumes.
                mainHandler.postDelayed({
                if (controlSettleGeneration != target.generation) return@postDelayed
                controlSettleGeneration = null
                if (OTAService.isActive() ||
                    OTAService.state !is OTAState.Idle
                ) return@postDelayed

                // If nothing is connecting after the wait, hand the queue back.
                if (gatt != null || activeConnectTarget != null) return@postDelayed
                connectBusy = false
                pumpConnectQueue()
                }, 400L)
            }
        }

        // Runs with or without the pre-emption; autoConnect is false.
        enqueueConnectTarget(targetForScanned(scanned, "control-fresh-scan").copy(autoConnect = false))
        pumpConnectQueue()
    }

    /**
     * Cancels a control reconnect for a device found by id, serial or BLE address, and clears
     * every piece of queued or active work that matches it.
     */
    fun cancelControlReconnect(deviceId: String) {
        if (OTAService.isActive() || OTAService.state !is OTAState.Idle) return

        val normalizedDeviceId = normalized(deviceId) ?: return
        val uuid = normalizedBleUuid(deviceId)
        val device = appState?.devices
            ?.firstOrNull {
                normalized(it.id) == normalizedDeviceId ||
                    expectedSerial(it) == normalizedDeviceId ||
                    (uuid != null && expectedBleUuid(it) == uuid)
            } ?: return
        // Uses generation -1 when no control target is held, so the matching below still works on
        // the device.
        val target = controlTargetFor(device) ?: ControlReconnectTarget(device, -1, 0L)
        releaseControlReconnect(device.id)
        val matchesTarget: (String?, String?) -> Boolean = { serial, address ->
            controlMatches(target, serial, address)
        }

        // The lambda parameter shadows the outer target; the comparison uses the outer one through
        // matchesTarget.
        pendingConnectTargets.removeAll { target ->
            matchesTarget(target.serial, target.device.address)
        }

        pendingScanConnect = pendingScanConnect?.takeIf { pending ->
            if (matchesTarget(pending.serialNumber, pending.bleUuid)) false else true
        }

        // Invalidate only the accepted fresh-scan/settle generation.
        if (controlSettleGeneration == target.generation) {
            // Clearing the generation makes the pending settle callback return early, so busy is
            // released here instead.
            controlSettleGeneration = null
            connectBusy = false
        }

        // If a matching connect is already active but the device is not ready yet, tear it down.
        val active = activeConnectTarget
        // Tears down a matching connect only if the device has not become ready.
        if (active != null &&
            matchesTarget(active.serial, active.device.address) &&
            !isDeviceReady(device)
        ) {
            retryHandler.removeCallbacksAndMessages(null)
            timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            gatt?.takeIf { activeGatt ->
                // Never retire a gatt whose session is already ready.
                val deviceMatch = activeGatt.device.address == active.device.address
                val sessionNotReady = sessions[activeGatt.device.address]?.isReady != true
                deviceMatch && sessionNotReady
            }?.let { retireGatt(it) }
            // Clearing the target, its alternatives and the busy flag together lets
            // pumpConnectQueue start the next queued target.
            activeConnectTarget = null
            activeAddressAlternatives.clear()
            connectBusy = false
            // The BLE half of the device is no longer active.
            markDeviceDisconnected(device.id)
        }

        // Also runs when nothing was torn down, so the remaining queue keeps moving.
        pumpConnectQueue()
    }

}
