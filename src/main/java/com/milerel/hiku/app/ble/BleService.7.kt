/*
 * Manages Bluetooth LE scanning, connection requests and per-device GATT sessions, and keeps the
 * shared AppState device list in step with link status. Public connect overloads check for a link
 * that already matches, then turn a scan result, a raw device or a saved DeviceModel into a
 * ConnectTarget. They queue it through enqueueConnectTarget and start it with pumpConnectQueue.
 * prepareForConnection resets the shared single-link fields before an attempt, and timeout
 * runnables on the main looper end attempts that stall. Before OTA, pauseForOTA clears queued
 * work, and invalidateOtaTargetSession later drops the handed-off session and marks its device
 * disconnected.
 */
package com.milerel.hiku.app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import kotlin.collections.ArrayDeque
import kotlin.collections.listOfNotNull

/**
 * Because this is a singleton, every field below is process-wide state shared by all callers and
 * all devices.
 */
object BleService {
    private const val TAG = "BleService"

    private var appState: AppState? = null

    /**
     * connect(DeviceModel) reads this list to check whether a connectable scanned device with the
     * same serial has already been seen.
     */
    private var discoveredDevices: SnapshotStateList<ScannedDevice> = mutableStateListOf()

    // Per-device GATT sessions.
    private val sessions = mutableStateMapOf<String, DeviceSession>()

    /**
     * Commands queued per device key; pauseForOTA discards every queue, so nothing queued before
     * OTA is sent after it.
     */
    private val pendingCommandsByDevice = mutableMapOf<String, ArrayDeque<ByteArray>>()

    private var scanner: BluetoothLeScanner? = null
    /**
     * Single and batched results both go through onScanResult, and a scan failure is reported
     * through finishSyncReadFailed.
     */
    private val scanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            BleService.onScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(BleService::onScanResult)
        }

        override fun onScanFailed(errorCode: Int) {
            finishSyncReadFailed("蓝牙扫描失败: $errorCode")
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var scanStopRunnable: Runnable? = null
    private var lastScanResultAtMs = 0L

    /**
     * A single "current link" mirror kept beside the per-device sessions;
     * invalidateOtaTargetSession compares it by identity with a session's gatt.
     */
    private var gatt: BluetoothGatt? = null
    private var commandChar: BluetoothGattCharacteristic? = null
    private var audioChar: BluetoothGattCharacteristic? = null
    private var appContext: Context? = null
    /**
     * The pending connect address, UUID and serial are cleared or reset together by
     * prepareForConnection and pauseForOTA.
     */
    private var pendingConnectAddress: String? = null
    private var pendingConnectBleUuid: String? = null
    private var pendingConnectSerial: String? = null
    private var pendingScanConnect: PendingScanConnect? = null
    private var postOTAReconnectSerial: String? = null
    private var postOTAWaitForAdvertisement = false
    /**
     * 10 seconds in nanoseconds; trimRecentScans drops recent scans older than this.
     */
    private const val RECENT_SCAN_RETENTION_NS = 10_000_000_000L
    /**
     * 2 seconds in nanoseconds; the widest time gap between a scan and the anchor that
     * nearbyConnectableAddresses accepts.
     */
    private const val RECENT_SCAN_SEARCH_WINDOW_NS = 2_000_000_000L
    private const val MAX_ADDRESS_ALTERNATIVES = 5
    private val recentScansByAddress = mutableMapOf<String, RecentScanDevice>()
    private val pendingConnectTargets = ArrayDeque<ConnectTarget>()
    private val activeAddressAlternatives = ArrayDeque<ConnectTarget>()
    private var activeConnectTarget: ConnectTarget? = null
    private var connectBusy = false
    private var connectRetryCount = 0
    /**
     * A separate handler on the same looper, so removeCallbacksAndMessages(null) clears only
     * retries and leaves the scan-stop and timeout runnables on mainHandler alone.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null
    private var scanStartedAtMs = 0L

    /**
     * With a key, finds the app device whose id, expected serial or BLE UUID matches it and builds
     * serial and UUID match lists from that device and the key. Without a key, it uses the current
     * link's candidates. It returns early when both lists are empty.
     */
    private fun markDeviceDisconnected(idOrSerial: String? = null) {
        val state = appState ?: return
        val matchedDevice = idOrSerial?.let { key ->
            state.devices.firstOrNull {
                normalized(it.id) == normalized(key) ||
                    expectedSerial(it) == normalized(key) ||
                    (normalizedBleUuid(key)?.let { uuid -> expectedBleUuid(it) == uuid } == true)
            }
        }
        val matchSerials = if (idOrSerial != null) {
            // The key itself counts as a serial only when it looks like one, so a raw address or
            // UUID key never joins the serial list.
            listOfNotNull(matchedDevice?.let(::expectedSerial), normalized(idOrSerial)?.takeIf(::isSerialLike))
        } else currentSerialCandidates()
        val matchBleUuids = if (idOrSerial != null) {
            listOfNotNull(matchedDevice?.let(::expectedBleUuid), normalizedBleUuid(idOrSerial))
        } else currentBleUuidCandidates()
        if (matchSerials.isEmpty() && matchBleUuids.isEmpty()) return
        var changed = false
        state.devices.replaceAll { device ->
            val serial = expectedSerial(device)
            val bleUuid = expectedBleUuid(device)
            val matchesSerial = serial != null && matchSerials.contains(serial)
            // UUID matching applies only to devices with no expected serial, so a device that has
            // a serial is matched only by that serial.
            val matchesBleUuid = serial == null && bleUuid != null && matchBleUuids.contains(bleUuid)
            if (!matchesSerial && !matchesBleUuid) return@replaceAll device
            // Devices that are not BLE, or are already disconnected, stay as they are and leave
            // changed false, so nothing is saved.
            if (device.connectType != ConnectType.BLE || !device.isConnected) return@replaceAll device
            changed = true
            // A powerState of 0 is kept; any other value becomes -1 on disconnect.
            if (device.powerState == 0) {
                device.copy(isConnected = false, isConnecting = false)
            } else {
                device.copy(isConnected = false, isConnecting = false, powerState = -1)
            }
        }
        if (changed) state.save()
    }

    fun markCurrentDeviceDisconnected() {
        markDeviceDisconnected()
    }

    /** Remove a session that was handed to OTA and mark its device disconnected. */
    fun invalidateOtaTargetSession(deviceId: String?) {
        if (deviceId == null) return
        sessionFor(deviceId)?.let { session ->
            val sessionKey = sessions.entries.firstOrNull { it.value === session }?.key
            // When the session owns the shared link, the single-link mirror is cleared and set
            // Idle before the session's own fields are torn down.
            if (this.gatt === session.gatt) {
                this.commandChar = null
                setReady(false)
                setConnectedDeviceId(null)
                setConnectedBleUuid(null)
                setSerialNumber(null)
                setConnectionState(BleConnectionState.Idle)
                this.gatt?.close()
                this.gatt = null
            }
            // runCatching keeps a throwing disconnect or close from stopping the rest of the
            // cleanup.
            runCatching { session.gatt?.disconnect() }
            runCatching { session.gatt?.close() }
            session.operations?.close()
            session.phase = GattSessionPhase.DISCONNECTED
            session.isReady = false
            session.commandChar = null
            session.audioChar = null
            session.currentDeviceState = null
            session.gatt = null
            sessionKey?.let(sessions::remove)
            // The app-side id falls back from connectedDeviceId to serialNumber to the id that was
            // passed in.
            val appDeviceId = session.connectedDeviceId
                ?: session.serialNumber
                ?: deviceId
            markDeviceDisconnected(appDeviceId)
            // This second pass matches id, serial or bleUuid exactly and forces powerState to -1
            // without the BLE or isConnected checks, unlike markDeviceDisconnected, and save runs
            // either way.
            val idx = appState?.devices?.indexOfFirst {
                it.id == appDeviceId || it.serialNumber == appDeviceId || it.bleUuid == appDeviceId
            } ?: -1
            if (idx >= 0) appState?.devices?.set(
                idx,
                appState!!.devices[idx].copy(isConnected = false, isConnecting = false, powerState = -1)
            )
            appState?.save()
            Log.d("BLE", "invalidateOtaTargetSession: removed session for key=$sessionKey devId=$appDeviceId sessReadyWas=${session.isReady}")
            return
        }
    }

    /**
     * Cancels any scheduled auto-stop first. A SecurityException from a revoked permission is
     * logged so the scanning flag and timestamps are still reset to 0.
     */
    fun stopScan() {
        scanStopRunnable?.let(mainHandler::removeCallbacks)
        scanStopRunnable = null
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, "stopScan ignored after permission revocation", e)
        }
        setScanning(false)
        scanStartedAtMs = 0
        lastScanResultAtMs = 0
    }

    /** Clear pending connect work and retire sessions that are not ready, before OTA. */
    fun pauseForOTA() {
        Log.d(TAG, "pauseForOTA: hand off active scanner=${isScanning()}; stop reconnect queue")
        scanStopRunnable?.let(mainHandler::removeCallbacks)
        scanStopRunnable = null
        timeoutRunnable?.let(mainHandler::removeCallbacks)
        timeoutRunnable = null
        retryHandler.removeCallbacksAndMessages(null)
        pendingScanConnect = null
        pendingConnectTargets.clear()
        postOTAReconnectSerial = null
        postOTAWaitForAdvertisement = false
        // Discard BLE commands queued before OTA.
        pendingCommandsByDevice.clear()
        sessions.values.forEach { it.operations?.suspendPending() }
        activeAddressAlternatives.clear()
        activeConnectTarget = null
        sessions.values.filter { !it.isReady }.forEach { session ->
            session.gatt?.let { retireGatt(it) }
        }
        connectBusy = false
        pendingConnectAddress = null
        pendingConnectBleUuid = null
        pendingConnectSerial = null
    }

    @SuppressLint("MissingPermission")
    private fun hasConnectPerm(): Boolean {
        // With no stored context it returns true. Below Android 12 (API 31), BLUETOOTH_CONNECT is
        // not a runtime permission, so it also returns true.
        val ctx = appContext ?: return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Entries with an unknown (0) timestamp are always kept. For example, with now at 25 s, a scan
     * seen at 14 s is 11 s old, which is over 10 s, so it is removed.
     */
    private fun trimRecentScans(nowNanos: Long) {
        if (nowNanos <= 0L) return
        recentScansByAddress.entries.removeAll { (_, scan) ->
            scan.timestampNanos > 0L && nowNanos - scan.timestampNanos > RECENT_SCAN_RETENTION_NS
        }
    }

    /**
     * Keeps connectable scans with blank names that fall within 2 s of the anchor, unless either
     * timestamp is unknown. It sorts by time gap, with unknown gaps ranked as 2 s, then by
     * stronger RSSI, and returns at most 5 addresses. For example, with an anchor of 100 s, scans
     * at 99.5 s and 101.5 s pass in that order and one at 103 s is excluded.
     */
    private fun nearbyConnectableAddresses(anchorNanos: Long): List<String> =
        recentScansByAddress.values
            .asSequence()
            .filter { it.isConnectable && it.name.isBlank() }
            .filter { anchorNanos <= 0L || it.timestampNanos <= 0L || kotlin.math.abs(anchorNanos - it.timestampNanos) <= RECENT_SCAN_SEARCH_WINDOW_NS }
            .sortedWith(
                compareBy<RecentScanDevice> { if (anchorNanos > 0L && it.timestampNanos > 0L) kotlin.math.abs(anchorNanos - it.timestampNanos) else RECENT_SCAN_SEARCH_WINDOW_NS }
                    .thenByDescending { it.rssi }
            )
            .take(MAX_ADDRESS_ALTERNATIVES)
            .map { it.device.address }
            .toList()

    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: BluetoothDevice, name: String) {
        appContext = context.applicationContext
        connect(context, device, name, scannedDevice = null, freshScan = true)
    }

    @SuppressLint("MissingPermission")
    fun connect(context: Context, scannedDevice: ScannedDevice) {
        appContext = context.applicationContext
        if (!hasConnectPerm()) {
            return
        }
        if (isCurrentConnectionFor(name = scannedDevice.name, scannedDevice = scannedDevice)) {
            setConnectionState(BleConnectionState.Connected(scannedDevice.name))
            markDeviceConnected(scannedDevice, getConnectedDeviceId())
            return
        }
        val target = ConnectTarget(
            device = scannedDevice.device,
            addressType = safeAddressType(scannedDevice.device),
            label = "scanned-direct",
            serialNumber = scannedDevice.serialNumber,
            expectedName = scannedDevice.name,
        )
        Log.d(
            TAG,
            "connect direct from scanned: name=${scannedDevice.name} serial=${scannedDevice.serialNumber} addr=${scannedDevice.device.address}",
        )
        enqueueConnectTarget(target)
        pumpConnectQueue()
    }

    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: DeviceModel, setPending: Boolean = true) {
        appContext = context.applicationContext
        if (!hasConnectPerm()) {
            return
        }
        if (isDeviceReady(device)) {
            setConnectionState(BleConnectionState.Connected(device.name))
            return
        }
        if (setPending && discoveredDevices.none {
                normalized(it.serialNumber) == expectedSerial(device) &&
                    it.isConnectable
            }) {
            if (expectedBleUuid(device) == null) {
                pendingScanConnect = PendingScanConnect(
                    name = device.name,
                    serialNumber = expectedSerial(device),
                    bleUuid = expectedBleUuid(device),
                )
            }
        }
        reconnectIfNeeded(device)
    }

    @SuppressLint("MissingPermission")
    private fun connect(
        context: Context,
        device: BluetoothDevice,
        name: String,
        scannedDevice: ScannedDevice?,
        freshScan: Boolean,
    ) {
        if (isCurrentConnectionFor(
                name = name,
                scannedDevice = scannedDevice,
                preferredAddress = device.address,
            )
        ) {
            setConnectionState(BleConnectionState.Connected(name))
            markDeviceConnected(
                scannedEntry = scannedDevice,
                fallbackId = getConnectedDeviceId() ?: device.address,
            )
            return
        }

        val targets = connectTargetsFor(device, scannedDevice, preferScanResult = freshScan)
        if (targets.isEmpty()) {
            Log.w(
                TAG,
                "connect aborted: no usable address for name=$name scanAddr=${device.address} candidates=${scannedDevice?.candidateAddresses ?: emptyList()}",
            )
            setConnectionState(BleConnectionState.Failed(name, "没有可连接的蓝牙地址"))
            return
        }

        val bestTarget = targets.first()
        val currentGattAddr = gatt?.device?.address
        // A ready link at the best target's address is reused without queueing a new attempt.
        if (currentGattAddr == bestTarget.device.address && isReady()) {
            setConnectionState(BleConnectionState.Connected(name))
            return
        }

        // The queued target takes the caller's name and the scan's serial, which is null when
        // there is no scan entry.
        enqueueConnectTarget(
            bestTarget.copy(
                expectedName = name,
                serialNumber = scannedDevice?.serialNumber,
            ),
        )
        Log.d(
            TAG,
            "connect request: name=$name scanAddr=${device.address} scanAddrType=${addressTypeName(safeAddressType(device))} freshScan=$freshScan targets=${targets.map { it.label }}",
        )
        pumpConnectQueue()
    }

    /**
     * Cancels retries and the pending timeout, resets the retry count and clears every piece of
     * current-device info before publishing Connecting. That way, stale characteristics or ids
     * from a previous link cannot leak into the new attempt.
     */
    private fun prepareForConnection(name: String, pendingSerial: String?, scheduleConnectionTimeout: Boolean = true) {
        retryHandler.removeCallbacksAndMessages(null)
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        connectRetryCount = 0
        setReady(false)
        commandChar = null
        audioChar = null
        setCurrentDeviceState(null)
        setConnectedDeviceId(null)
        setConnectedBleUuid(null)
        setManufacturerName(null)
        setSerialNumber(null)
        setModelNumber(null)
        setConnectionState(BleConnectionState.Connecting(name))
        pendingConnectAddress = null
        pendingConnectBleUuid = null
        pendingConnectSerial = pendingSerial
        if (scheduleConnectionTimeout) scheduleTimeout(name)
    }

    /**
     * After 12 seconds this fails the attempt only if a scan-connect is still pending and the
     * state is still Connecting. A connection that succeeded or failed in the meantime is left
     * untouched.
     */
    private fun schedulePendingScanTimeout(name: String) {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = Runnable {
            if (pendingScanConnect != null && getConnectionState() is BleConnectionState.Connecting) {
                Log.w(TAG, "pending scan timeout for $name")
                pendingScanConnect = null
                stopScan()
                setConnectionState(BleConnectionState.Failed(name, "未重新扫描到设备"))
            }
        }
        mainHandler.postDelayed(timeoutRunnable!!, 12_000)
    }

}
