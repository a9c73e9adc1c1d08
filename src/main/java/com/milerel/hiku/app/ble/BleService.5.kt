/*
 * Keeps the home-screen state of saved BLE devices in line with live sessions, and drives
 * reconnects and scanning. refreshHomeDeviceStates marks each saved BLE device offline and records
 * a refresh time for it. It then asks ready sessions for fresh status and posts
 * reconnectKnownDevices to the main looper. reconnectIfNeeded chooses, in order, a control target,
 * an existing session, a connectable scan result, a saved route address or the stored BLE UUID,
 * and falls back to an auto-reconnect scan. startScan either reuses a running scanner or starts
 * one, and then schedules the stop window. Most entry points return early while OTAService is
 * active.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import java.util.Locale

// This file shows part 5 of 16 of the BleService object. This part covers home-state refresh,
// device readiness checks, reconnect logic, scan start and the auto-reconnect scan.
// Members declared in other parts that this part uses:
//   fun isScanning(): Boolean
//   fun setScanning(z: Boolean)
//   fun sessionFor(deviceId: String): DeviceSession?
//   private fun controlMatches(target: ControlReconnectTarget, serial: String?, address: String): Boolean
//   private fun controlTargetFor(device: DeviceModel): ControlReconnectTarget?
//   private fun enqueueControlScan(target: ControlReconnectTarget, scanned: ScannedDevice)
//   fun hasRequiredBluetoothPermissions(): Boolean
//   fun normalized(value: String?): String?
//   private fun normalizedBleUuid(value: String?): String?
//   private fun expectedSerial(device: DeviceModel): String?
//   private fun isSerialLike(s: String): Boolean
//   private fun expectedBleUuid(device: DeviceModel): String?
//   fun candidateBleUuid(device: ScannedDevice, s: String? = null): String?
//   fun isDeviceReady(device: DeviceModel): Boolean
//   fun isDeviceReady(deviceId: String): Boolean
//   private fun homeRefreshKey(device: DeviceModel): String
//   fun canPublishHomeState(device: DeviceModel, sess: DeviceSession): Boolean
//   private fun scheduleScanStopWindow()
//   fun reconnectKnownDevices()
//   private fun hasConnectPerm(): Boolean
//   private fun targetForScanned(scanned: ScannedDevice, source: String): ConnectTarget?
//   private fun connectTargetForAddress(address: String, source: String): ConnectTarget?
//   private fun enqueueConnectTarget(target: ConnectTarget)
//   fun pumpConnectQueue(): Boolean
//   private fun triggerStatusWrite(gatt: BluetoothGatt, statusChar: BluetoothGattCharacteristic, attempt: Int)
//   private class ControlReconnectTarget
object BleService {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read in reconnectIfNeeded: while true, a session whose gatt is the same object as the shared
     * gatt counts as a connect in flight and is left alone.
     */
    private var connectBusy = false
    /**
     * startScan sets this to true once its permission and adapter checks pass;
     * startAutoReconnectScan does nothing while it is false.
     */
    private var normalAutoScanAllowed = true
    /**
     * Cleared only when a new scanner is started, not when a running scan is reused.
     */
    private val recentDevicesByAddress = mutableMapOf<String, BluetoothDevice>()
    /**
     * The timestamps here decide whether a control target's advertisement is fresh enough to
     * connect to directly.
     */
    private val recentScansByAddress = mutableMapOf<String, RecentScanDevice>()

    /**
     * Returns the elapsedRealtime start time even on an early return, so callers always get a
     * reference time.
     */
    fun refreshHomeDeviceStates(): Long {
        val refreshStartedAt = SystemClock.elapsedRealtime()
        if (OTAService.isActive) return refreshStartedAt
        val app = appState ?: return refreshStartedAt
        // Bootloader devices are left out, so they keep their current flags and get no refresh
        // stamp.
        val bleDevices = app.devices.filter { it.connectType == ConnectType.BLE && !it.isOTABootloader }
        bleDevices.forEach { device ->
            homeRefreshRequiredAfter[homeRefreshKey(device)] = refreshStartedAt
        }
        // Resets only the filtered devices; powerState -1 means unknown, which
        // syncConnectedDeviceStates later replaces with a non-negative session value.
        app.devices.replaceAll { device ->
            if (device in bleDevices) {
                device.copy(
                    isConnected = false,
                    isOnline = false,
                    powerState = -1,
                )
            } else {
                device
            }
        }
        val readyDevices = bleDevices.filter(::isDeviceReady)
        Log.d("BleService", "[HOME_REFRESH] begin ready=${readyDevices.size} saved=${bleDevices.size}")
        readyDevices.forEach { requestHomeDeviceState(it.id) }
        // Posted rather than called, so reconnects run after this refresh returns; OTA is checked
        // again because it may have started in between.
        mainHandler.post { if (!OTAService.isActive) reconnectKnownDevices() }
        return refreshStartedAt
    }

    /**
     * Prefers writing the status characteristic, starting at attempt 1; only without it does it
     * queue a read of the command characteristic, and only if that characteristic is readable.
     * With neither, nothing is sent.
     */
    fun requestHomeDeviceState(deviceId: String) {
        if (OTAService.isActive || !isDeviceReady(deviceId)) return
        val sess = sessionFor(deviceId) ?: return
        val gatt = sess.gatt ?: return
        val statusChar = gatt.getService(BleUUID.SERVICE)?.getCharacteristic(BleUUID.CHAR_STATUS)
        if (statusChar != null) {
            triggerStatusWrite(gatt, statusChar, attempt = 1)
            return
        }
        sess.commandChar?.takeIf { it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 }
            ?.let { enqueueRead(gatt, it, 80) }
    }

    /**
     * Non-BLE devices and devices that are not ready are returned unchanged; the session is found
     * by the expected serial, or else by the device id.
     */
    fun syncConnectedDeviceStates() {
        appState ?: return
        appState!!.devices.replaceAll { device ->
            if (device.connectType != ConnectType.BLE || !isDeviceReady(device)) return@replaceAll device
            val sess = sessionFor(expectedSerial(device) ?: device.id) ?: return@replaceAll device
            if (!canPublishHomeState(device, sess)) {
                return@replaceAll device.copy(
                    isConnected = false,
                    isOnline = false,
                    powerState = -1,
                )
            }
            // A negative session powerState keeps the old value: session -1 with device 1 leaves
            // 1. bleUuid takes the session's peripheral address.
            device.copy(
                isConnected = true,
                isOnline = true,
                powerState = sess.powerState.takeIf { it >= 0 } ?: device.powerState,
                bleUuid = sess.peripheralAddress,
                isOTABootloader = false,
            )
        }
    }

    /**
     * Falls back to the sessions map keyed by the stored BLE UUID; confirmation needs a ready,
     * non-bootloader session that has received at least one state packet.
     */
    fun hasConfirmedState(device: DeviceModel): Boolean {
        val sess = sessionFor(expectedSerial(device) ?: device.id)
            ?: device.bleUuid.takeIf { it.isNotBlank() }?.let { sessions[it] }
            ?: return false
        return sess.isReady && !sess.isOTABootloaderMode && sess.lastStatePacketAt > 0L
    }

    /**
     * With a session serial it matches only by expected serial and never falls back to address, so
     * it returns -1 when no serial matches; the address match ignores case.
     */
    private fun deviceIndexForSession(
        devices: List<DeviceModel>,
        sess: DeviceSession,
        address: String,
    ): Int {
        // connectedDeviceId is used as a serial only when it looks like one.
        val sessionSerial = normalized(sess.serialNumber)
            ?: normalized(sess.connectedDeviceId).takeIf { it?.let(::isSerialLike) == true }
        return if (sessionSerial != null) {
            devices.indexOfFirst { normalized(expectedSerial(it)) == sessionSerial }
        } else {
            devices.indexOfFirst { it.bleUuid.equals(address, ignoreCase = true) }
        }
    }

    /**
     * Precedence is serial, then BLE UUID, then name: a pending entry with a serial fails on a
     * serial mismatch even if its UUID matches.
     */
    private fun pendingMatchesScanned(pending: PendingScanConnect, scanned: ScannedDevice): Boolean {
        val pendingSerial = normalized(pending.serialNumber)
        val pendingBleUuid = normalizedBleUuid(pending.bleUuid)
        val scannedSerial = normalized(scanned.serialNumber)
        val scannedBleUuid = candidateBleUuid(scanned)
        return when {
            pendingSerial != null -> pendingSerial == scannedSerial
            // Accepts either the scanned device's candidate UUID or its raw address, normalized.
            pendingBleUuid != null -> pendingBleUuid == scannedBleUuid ||
                pendingBleUuid == normalizedBleUuid(scanned.device.address)
            else -> pending.name.equals(scanned.name, ignoreCase = true)
        }
    }

    /**
     * Returns the first discovered entry that matches any of the gatt's addresses or the serial of
     * the session stored under that address.
     */
    private fun scannedEntryForGatt(gatt: BluetoothGatt): ScannedDevice? {
        val targetAddress = gatt.device.address
        val sessionSerial = sessions[targetAddress]?.serialNumber
        return discoveredDevices.firstOrNull {
            it.device.address == targetAddress ||
                it.advertisedAddress == targetAddress ||
                it.connectAddresses.contains(targetAddress) ||
                (sessionSerial != null && it.serialNumber == sessionSerial)
        }
    }

    fun isBluetoothReady(): Boolean = bluetoothAdapter?.isEnabled == true

    fun reconnectIfNeeded(device: DeviceModel, background: Boolean = false) {
        if (OTAService.isActive) {
            Log.d("BleService", "reconnectIfNeeded skipped: OTA owns BLE stack")
            return
        }
        appContext ?: return
        if (bluetoothAdapter?.isEnabled != true || !hasConnectPerm()) return
        // Runs only while the OTA state is Idle, and this branch always returns. It connects to a
        // connectable matching result whose advertisement is newer than target.afterNanos;
        // otherwise it rescans without clearing results.
        controlTargetFor(device)?.takeIf { OTAService.state is OTAState.Idle }?.let { target ->
            if (target.waitingForReset) return
            val now = SystemClock.elapsedRealtimeNanos()
            val freshScan = discoveredDevices
                .filter { scanned ->
                    controlMatches(target, scanned.serialNumber, scanned.device.address) &&
                        scanned.isConnectable &&
                        recentScansByAddress[scanned.device.address]?.takeIf {
                            ControlReconnectRules.freshAdvertisement(it.timestampNanos, target.afterNanos, now)
                        } != null
                }
                .firstOrNull()
            if (freshScan != null) enqueueControlScan(target, freshScan) else startScan(clearResults = false)
            return
        }
        // A ready device needs no connect, only a state sync.
        if (isDeviceReady(device)) {
            syncConnectedDeviceStates()
            return
        }
        val existingSess = sessionFor(device.id)
        // && binds first, so this skips when the link is up, or when a connect is busy on this
        // same gatt.
        if (existingSess?.gatt != null && (existingSess.linkConnected || connectBusy && existingSess.gatt === gatt)) {
            return
        }

        val scanned = discoveredDevices.firstOrNull {
            normalized(it.serialNumber) == expectedSerial(device) && it.isConnectable
        }
        // The route is read from the "ble_routes" preferences under "address_" plus the serial,
        // and is dropped if it is not a usable Bluetooth address.
        val routedAddress = expectedSerial(device)?.let { serial ->
            appContext?.getSharedPreferences("ble_routes", Context.MODE_PRIVATE)
                ?.getString("address_$serial", null)
                ?.takeIf(::isUsableBluetoothAddress)
        }
        // Without a usable scan result, connect by the saved route address or else the stored BLE UUID.
        val target = scanned?.let { targetForScanned(it, "reconnect-scan") }
            ?: (routedAddress ?: expectedBleUuid(device))?.let { connectTargetForAddress(it, "retrieve") }?.copy(
                serialNumber = expectedSerial(device),
                name = device.name,
            )
        // The background flag is copied onto the target, and the queue is pumped right away; a new
        // scan starts only if none is running.
        if (target != null) {
            enqueueConnectTarget(target.copy(background = background))
            pumpConnectQueue()
        } else if (!isScanning()) {
            startAutoReconnectScan()
        }
    }

    /**
     * An advertised name containing "myhome-ota", in any case, shows the serial instead; with no
     * serial, or a blank name, it shows the default label.
     */
    fun displayName(scanned: ScannedDevice): String {
        val rawName = scanned.name
        return when {
            rawName.lowercase(Locale.ROOT).contains("myhome-ota") -> scanned.serialNumber ?: "myHome Device"
            rawName.isNotBlank() -> rawName
            else -> "myHome Device"
        }
    }

    fun displayName(deviceModel: DeviceModel): String =
        deviceModel.name.ifBlank { "myHome Device" }

    /**
     * Both a stored serial and a stored UUID are required. The serial compare is case-sensitive,
     * while the UUID may match either the scanned bleUuid or the device address, ignoring case.
     */
    fun matchesStoredDeviceStrict(device: DeviceModel, scanned: ScannedDevice): Boolean {
        val serial = device.serialNumber?.takeIf { it.isNotBlank() } ?: return false
        val storedUuid = device.bleUuid?.takeIf { it.isNotBlank() } ?: return false
        return scanned.serialNumber == serial &&
            (scanned.bleUuid.equals(storedUuid, ignoreCase = true) || scanned.device.address.equals(storedUuid, ignoreCase = true))
    }

    /**
     * A scan result with no serial never counts as already added; the serial compare ignores case.
     */
    fun isAlreadyAdded(scanned: ScannedDevice, devices: List<DeviceModel>): Boolean {
        val serial = scanned.serialNumber?.takeIf { it.isNotBlank() } ?: return false
        return devices.any { it.serialNumber.equals(serial, ignoreCase = true) }
    }

    fun startScan(clearResults: Boolean = true, renewWindow: Boolean = true) {
        if (OTAService.isActive) {
            Log.d("BleService", "startScan skipped: OTA owns BLE scanner")
            return
        }
        appContext ?: return
        if (!hasRequiredBluetoothPermissions()) {
            Log.w("BleService", "startScan skipped: BLUETOOTH_SCAN/CONNECT not both granted")
            return
        }
        // A SecurityException while reading adapter state aborts the scan.
        val adapterEnabled = try {
            bluetoothAdapter?.isEnabled == true
        } catch (e: SecurityException) {
            Log.e("BleService", "startScan cannot read adapter state", e)
            return
        }
        if (!adapterEnabled) return
        normalAutoScanAllowed = true
        // Results are cleared even when an existing scan is reused below.
        if (clearResults) discoveredDevices.clear()

        val scanAlreadyActive = isScanning()
        if (scanAlreadyActive) {
            Log.d("BleService", "startScan: reuse active scanner; clearResults=$clearResults")
            // With renewWindow false, an already-scheduled stop is kept, so auto-reconnect calls
            // do not extend a running scan.
            if (renewWindow || scanStopRunnable == null) scheduleScanStopWindow()
            return
        }
        recentDevicesByAddress.clear()
        recentScansByAddress.clear()

        scanner = try {
            bluetoothAdapter?.bluetoothLeScanner
        } catch (e: SecurityException) {
            Log.e("BleService", "unable to acquire scanner", e)
            null
        }
        val startedScanner = try {
            // Null filters scan for every advertiser; success is taken as having a scanner that
            // did not throw, after which the result timer is reset.
            scanner?.startScan(null, scanSettings, scanCallback)
            val started = scanner != null
            if (started) {
                scanStartedAtMs = System.currentTimeMillis()
                lastScanResultAtMs = 0L
            }
            started
        } catch (e: SecurityException) {
            Log.e("BleService", "startScan rejected by permission state", e)
            false
        }

        // On failure this records not scanning, so no stop window is scheduled.
        setScanning(startedScanner)
        if (isScanning()) {
            scheduleScanStopWindow()
        }
    }

    /**
     * Keeps earlier results and leaves any scheduled stop in place.
     */
    private fun startAutoReconnectScan() {
        if (!normalAutoScanAllowed || OTAService.isActive) return
        startScan(clearResults = false, renewWindow = false)
    }

}
