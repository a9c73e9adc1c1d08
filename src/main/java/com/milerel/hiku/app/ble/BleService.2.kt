/*
 * Holds app-wide BLE state as one singleton that Compose reads through snapshot state, and turns
 * scan results into device lists and connection requests. Each scan result is moved onto the main
 * looper. It then goes one of three ways: to OTAService while an update is active, into
 * bootloaderDevices when its advertised name marks OTA mode, or through parsing of company-ID 1284
 * manufacturer data into a ScannedDevice. An accepted device is upserted into discoveredDevices
 * and then checked, in order, against the control-reconnect target, the pending scan connect and
 * stored BLE devices that are not ready. Matches become ConnectTargets queued in
 * pendingConnectTargets and drained by pumpConnectQueue. Per-address caches of recent devices and
 * scans supply fallback connect addresses when an advertiser's own address is unusable.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import java.util.Locale
import kotlin.collections.ArrayDeque

// ── Pending Scan Connect ──────────────────────────────────────────────────────

data class PendingScanConnect(
    val name: String,
    val serialNumber: String?,
    val bleUuid: String?,
    val model: String? = null,
    val totalLeds: Int = 48,
    val ledLayout: String? = null
)

/**
 * Shared process-wide state; the scan callback mutates it only on the main looper, so readers on
 * the main thread see consistent lists and maps.
 */
object BleService {

    /**
     * While this is null, a matching pending scan connect is cleared but not queued, and the scan
     * result falls through to the auto-reconnect checks.
     */
    private var appContext: Context? = null

    // ── Observable State ──────────────────────────────────────────────────────

    var appState: AppState? = null
        private set

    var gatt: BluetoothGatt? = null
        private set
    /**
     * Compared with the normalized scanned serial; a match during OTA Reconnecting queues the
     * reconnect with allowAutoConnect set to false.
     */
    private var postOTAReconnectSerial: String? = null

    /**
     * Consumed by the first scan result that matches it: cleared before its ConnectTarget is
     * queued, so later adverts from the same device do not queue it again.
     */
    var pendingScanConnect: PendingScanConnect? = null
        private set

    val mainHandler = Handler(Looper.getMainLooper())

    var isScanning by mutableStateOf(false)

    var connectionState by mutableStateOf<BleConnectionState>(BleConnectionState.Idle)
        private set

    var isReady by mutableStateOf(false)
        private set

    var isOTABootloaderMode by mutableStateOf(false)
        private set

    var currentDeviceState by mutableStateOf<DeviceStateData?>(null)
        private set

    var firmwareVersionTick by mutableStateOf(0)
        private set

    var deviceStateTick by mutableStateOf(0)
        private set

    var powerState by mutableStateOf(-1)
        private set

    var ledCount by mutableStateOf(48)
        private set

    var manufacturerName by mutableStateOf<String?>(null)
        private set

    var serialNumber by mutableStateOf<String?>(null)

    // ── Device gyro/sleep settings ────────────────────────────────────────────
    var deviceGyroThreshold  by mutableStateOf(1200)
        private set
    var deviceGyroConfirm    by mutableStateOf(3)
        private set
    var deviceGyroHoldMs     by mutableStateOf(2000)
        private set
    var deviceSleepMin       by mutableStateOf(5)
        private set
    var deviceFallEnabled    by mutableStateOf(false)
        private set
    var deviceHazardEnabled  by mutableStateOf(false)
        private set
    var deviceBrakeEnabled   by mutableStateOf(true)
        private set
    var deviceStillThreshold by mutableStateOf(400)
        private set
    var deviceWakeThreshold  by mutableStateOf(1000)
        private set
    var deviceWakeConfirmCnt by mutableStateOf(10)
        private set

    var modelNumber by mutableStateOf<String?>(null)
        private set

    var connectedDeviceId by mutableStateOf<String?>(null)
        private set

    var connectedBleUuid by mutableStateOf<String?>(null)
        private set

    /**
     * Holds one entry per ScannedDevice id; repeat adverts replace the entry in place rather than
     * appending.
     */
    var discoveredDevices = mutableStateListOf<ScannedDevice>()
    var bootloaderDevices = mutableStateListOf<ScannedDevice>()

    /**
     * Moves a device from the normal list into the bootloader list. It first drops its discovered
     * entry and cached BluetoothDevice, then drops older bootloader entries with the same non-null
     * serial. The new entry is added only if none with this address remains; with a null serial,
     * no entries are removed by serial.
     */
    private fun addBootloaderDevice(
        device: BluetoothDevice,
        device1: ScannedDevice,
        s: String?
    ) {
        discoveredDevices.removeAll { it.device.address == device.address }
        recentDevicesByAddress.remove(device.address)
        bootloaderDevices.removeAll { it.serialNumber == s && s != null }
        if (bootloaderDevices.any { it.device.address == device.address }) return
        bootloaderDevices.add(device1)
    }

    var proximityRSSI by mutableStateOf(-100)
        private set

    // ── Per-Favorite State ────────────────────────────────────────────────────

    var deviceStateUpdatedAddress by mutableStateOf("")
        private set

    var favCyclingClearedTick by mutableStateOf(0)
        private set

    // Per-address pending favorite-list runnables
    private val pendingFavListRunnables = mutableMapOf<String, java.lang.Runnable>()

    /**
     * Keyed by device id; a session can also be found by identity and removed under whatever key
     * it is stored at.
     */
    val sessions = mutableStateMapOf<String, DeviceSession>()

    // ── Scan Configuration ────────────────────────────────────────────────────

    private val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    /**
     * While set and OTA is idle, a scanned device matching it is routed only to the control
     * reconnect path.
     */
    private var controlReconnectTarget: ControlReconnectTarget? = null
    private var scanStartedAtMs = 0L
    private var lastScanResultAtMs = 0L

    internal var normalAutoScanAllowed = true
    internal val rssiFailCounts = mutableMapOf<String, Int>()
    /**
     * Checked with sameConnectIdentity before enqueueing, so repeated adverts from one device
     * queue at most one auto-reconnect target.
     */
    private val pendingConnectTargets = ArrayDeque<ConnectTarget>()
    private val lastConnectAttemptAt = mutableMapOf<String, Long>()
    private val reconnectPolicy = NormalReconnectPolicy()
    private val reconnectScanWindow = NormalReconnectScanWindow()
    internal val activeAddressAlternatives = ArrayDeque<ConnectTarget>()
    private val homeRefreshRequiredAfter = mutableMapOf<String, Long>()
    private val recentDevicesByAddress = mutableMapOf<String, BluetoothDevice>()
    /**
     * Timestamped scan snapshots used by nearbyConnectableAddresses when an advert gives no usable
     * address of its own.
     */
    private val recentScansByAddress = mutableMapOf<String, RecentScanDevice>()

    /**
     * Every scan feeds this one callback; it returns early at the first path that handles a
     * result, so one result triggers at most one of the bootloader, control, pending or
     * auto-reconnect actions.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Handle every scan result on the main looper before touching
            // Compose state or queueing a connection.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Re-enters this same method on the main looper; the early return stops the
                // off-thread call from doing any work.
                mainHandler.post { onScanResult(callbackType, result) }
                return
            }
            // Updated before the OTA hand-off and the permission check, so it records that a scan
            // is producing results even when the result is then dropped.
            lastScanResultAtMs = System.currentTimeMillis()
            if (OTAService.isActive()) {
                OTAService.onSharedScanResult(result)
                return
            }
            val device = result.device
            val scanRecord = result.scanRecord
            if (!hasConnectPerm()) return

            val deviceAddress = device.address
            if (isUsableBluetoothAddress(deviceAddress)) {
                recentDevicesByAddress[deviceAddress] = device
            }

            // Name string resolution (used for ScannedDevice construction)
            val resolvedName = (scanRecord?.deviceName ?: device.name ?: "")
                .substringBefore('\u0000').trim()
            val resolvedNameLower = resolvedName.lowercase()
            // ── OTA bootloader scan ────────────────────────────────────────────
            val deviceNameLower = (scanRecord?.deviceName ?: "").substringBefore('\u0000').trim().lowercase(Locale.ROOT)
            if (isUsableBluetoothAddress(deviceAddress)) {
                recentScansByAddress[deviceAddress] = RecentScanDevice(
                    device = device,
                    rssi = result.rssi,
                    name = resolvedName,
                    isConnectable = result.isConnectable,
                    timestampNanos = result.timestampNanos
                )
                // Keeps the cache bounded relative to this result's timestamp rather than
                // wall-clock time.
                trimRecentScans(result.timestampNanos)
            }
            // Bootloader adverts never reach the normal acceptance path below because this branch
            // always returns.
            if (deviceNameLower.contains("myhome-ota")) {
                // First manufacturer-specific AD record (type 0xFF) of the raw scan record.
                val mfrData = scanRecordPayloads(scanRecord?.bytes)
                    .filter { it.first == 0xFF && it.second.size >= 2 }
                    .map { it.second }
                    .firstOrNull()
                // Bootloader serial: 8 ASCII chars immediately after Company ID (offset 2)
                val bootloaderSerial: String? = mfrData
                    ?.takeIf { it.size >= 10 }
                    ?.let { String(it, 2, 8, Charsets.UTF_8) }
                    ?.takeIf { it.length == 8 && it.matches(Regex("""^[A-Za-z]\d{2}[0-9A-Fa-f]{5}$""")) }
                // Fallback: build a display serial from the payload bytes.
                val displaySerial = bootloaderSerial ?: mfrData?.takeIf { it.size >= 8 }?.let { bytes ->
                    val addr = bytes.copyOfRange(2, 8)
                    // Nibble lookup table; High and Low map a byte's upper and lower four bits to
                    // one hex character each.
                    val hex = "0123456789ABCDEF"
                    fun High(b: Byte) = hex[((b.toInt() and 0xF0) shr 4)]
                    fun Low(b: Byte)  = hex[(b.toInt() and 0x0F)]
                    "X01" + High(addr[3]) + Low(addr[3]) + High(addr[4]) + Low(addr[4]) + High(addr[5])
                }
                val entry = ScannedDevice(
                    device, result.rssi, resolvedName,
                    displaySerial, null, emptyList(),
                    "myHome Labs", result.isConnectable
                )
                // Posted although already on the main looper, so the list change runs after this
                // callback returns.
                mainHandler.post {
                    addBootloaderDevice(device, entry, displaySerial)
                }
                return
            }

            // ── Manufacturer Specific Data Check (CID 1284) ────────────────────

            val mfrData = scanRecord?.getManufacturerSpecificData(1284)
            val rawBytes = scanRecord?.bytes
            // Raw AD records carrying CID 1284 as the leading bytes [0x04, 0x05].
            val payloadData = scanRecordPayloads(rawBytes)
                .mapNotNull { (id, data) ->
                    data.takeIf {
                        // Bytes are masked to unsigned before comparing, and the two ID bytes are
                        // cut off so these payloads line up with getManufacturerSpecificData
                        // output, which excludes the company ID.
                        id == 0xFF && it.size >= 2 && (it[0].toInt() and 0xFF) == 0x04 && (it[1].toInt() and 0xFF) == 0x05
                    }?.copyOfRange(2, data.size)
                }
            // Arrays compare by identity, so hex strings are used to collapse the same payload
            // found by both lookups into one entry.
            val mfrPayloads = (listOfNotNull(mfrData) + payloadData).distinctBy { hexString(it) }
            val firstPayload = mfrPayloads.firstOrNull()
            // Takes the first 8 payload bytes as text and keeps them only in the shape one letter,
            // two digits, five hex digits, e.g. A123F0B1; anything else yields null.
            val serialNumber = firstPayload
                ?.takeIf { it.size >= 8 }
                ?.let { String(it, 0, 8, Charsets.UTF_8) }
                ?.takeIf { it.length == 8 && it.matches(Regex("""^[A-Za-z]\d{2}[0-9A-Fa-f]{5}$""")) }

            // ── Connect Address Decoding (from manufacturer data) ──────────────
            val payloadConnectAddresses = mfrPayloads
                .flatMap { manufacturerPayloadAddresses(it) }
                .distinct()
            // The first address decoded from any payload, kept separately from the full candidate
            // list.
            val connectAddress = payloadConnectAddresses.firstOrNull()
            // Cached connectable advertisements are only used when the advertiser's own
            // address is unusable and the payloads yield no address.
            val cachedIdentityAddresses = if (
                !isUsableBluetoothAddress(deviceAddress) &&
                payloadConnectAddresses.isEmpty()
            ) nearbyConnectableAddresses(result.timestampNanos) else emptyList()
            // Payload-decoded addresses come first, then cached ones; unusable addresses and
            // duplicates are dropped.
            val connectableAddressCandidates = (payloadConnectAddresses + cachedIdentityAddresses)
                .filter { isUsableBluetoothAddress(it) }
                .distinct()

            // ── Acceptance Logic ──────────────────────────────────────────────

            val isBLELabs = firstPayload != null
            // Serials of all configured devices, used to accept an advert by a known serial.
            val knownSerials = appState?.devices?.mapNotNull { expectedSerial(it) }?.toSet() ?: emptySet()
            val isKnownSerial = serialNumber != null && serialNumber in knownSerials

            // serialNumber comes only from firstPayload, so in practice an advert without a
            // company-ID 1284 payload is rejected here.
            if (!isBLELabs && !isKnownSerial) return

            // A payload shorter than 15 bytes counts as address-known; otherwise bit 0 of byte 14
            // decides, e.g. 0x03 gives true and 0x02 false.
            val addressKnown = firstPayload?.let { it.size < 15 || (it[14].toInt() and 1) != 0 } ?: true
            // Byte 15 read as unsigned, so 0xC8 becomes 200; payloads shorter than 16 bytes report
            // -1.
            val batteryPct = if (firstPayload != null && firstPayload.size >= 16) firstPayload[15].toInt() and 0xFF else -1
            val productLine = if (isBLELabs) "myHome Labs" else null
            val entry = ScannedDevice(
                device,
                result.rssi,
                resolvedName,
                serialNumber,
                connectAddress,
                connectableAddressCandidates,
                productLine,
                result.isConnectable,
                addressKnown,
                batteryPct
            )

            Log.d("BleService", "accepted: id=${entry.id} addr=$deviceAddress connectCandidates=${entry.connectAddresses} isConnectable=${result.isConnectable} mfr=${firstPayload?.let { hexString(it) } ?: "null"} raw=${rawBytes?.let { hexString(it) } ?: "null"}")


            // Add to discovered devices
            val index = discoveredDevices.indexOfFirst { it.id == entry.id }
            // Replacing by id keeps the list at one entry per device while refreshing its RSSI and
            // payload fields.
            if (index >= 0) {
                discoveredDevices[index] = entry
            } else {
                discoveredDevices.add(entry)
            }

            // Control-plane reconnect target, only considered while OTA is idle.
            controlReconnectTarget?.takeIf { OTAService.state is OTAState.Idle }?.let { target ->
                if (controlMatches(target, entry.serialNumber, entry.device.address)) {
                    // Queues only when the target is not waiting for a reset, the advert is
                    // connectable and the advert is fresh relative to target.afterNanos and the
                    // current elapsed-realtime clock.
                    if (!target.waitingForReset && entry.isConnectable && ControlReconnectRules.freshAdvertisement(
                            result.timestampNanos,
                            target.afterNanos,
                            SystemClock.elapsedRealtimeNanos()
                        )) {
                        enqueueControlScan(target, entry)
                    }
                    // Returns whenever the control target matches, even when nothing was queued,
                    // so the same advert cannot also start a pending or auto-reconnect connect.
                    return
                }
            }

            // Match pending scan connect.
            val pending = pendingScanConnect
            if (pending != null && pendingMatchesScanned(pending, entry)) {
                pendingScanConnect = null
                Log.d("BleService", "pending scan matched: name=${pending.name} serial=${pending.serialNumber} bleUuid=${pending.bleUuid} addr=${entry.device.address} connectable=${entry.isConnectable}")
                if (appContext != null) {
                    val connectTarget = targetForScanned(entry, "pending-scan-match")
                    enqueueConnectTarget(connectTarget)

                    pumpConnectQueue()
                    return
                }
            }

            // Leave the live GATT map alone while OTA is active.
            if (OTAService.isActive()) return
            val pendingMatchesThisDevice = pendingScanConnect?.let { pendingMatchesScanned(it, entry) } == true
            // Auto-reconnect: does this entry match any known configured device?
            if (pendingScanConnect != null && pendingMatchesThisDevice) {
                return
            }
            // Despite the name, this holds every configured device whose connect type is BLE.
            val unassignedBleDevices =
                appState?.devices?.filter { it.connectType == ConnectType.BLE } ?: emptyList()
            // Picks the first configured BLE device that matchesStoredDevice accepts for this
            // scanned entry.
            val knownById = unassignedBleDevices.firstOrNull { m -> matchesStoredDevice(m, entry, fromScan = true) }
            val alreadyConnected = knownById != null && isDeviceReady(knownById)
            val thisAlreadyConnecting =
                (connectionState is BleConnectionState.Connecting)

            Log.d("BleService", "auto-reconnect check: scanned=${entry.serialNumber} known=${knownById?.id} alreadyConnected=$alreadyConnected pendingMatchesThis=$pendingMatchesThisDevice pendingScan=${pendingScanConnect?.serialNumber}")

            // Known ready device still advertising while its state probe is stale: reset the probe, keep the connection.
            val scannedSerial = entry.serialNumber
            // A ready device that keeps advertising with a probe older than 5000 ms and no active
            // audio stream, e.g. one started 7000 ms ago, gets its probe timestamp reset to 0
            // rather than being disconnected.
            if (alreadyConnected && scannedSerial != null) {
                val session = sessionFor(knownById?.id ?: scannedSerial)
                val now = System.currentTimeMillis()
                if (session != null && !isAudioStreamActive(session, now) &&
                    session.stateProbeStartedAt > 0L &&
                    now - session.stateProbeStartedAt > 5000L &&
                    session.gatt != null
                ) {
                    Log.w("BLE", "known device is advertising while status probe is stale (addr=${entry.device.address} probeElapsed=${now - session.stateProbeStartedAt}ms); keep connected until definitive disconnect")
                    session.stateProbeStartedAt = 0L
                }
            }

            // Known device not ready → queue reconnect
            if (knownById != null && !alreadyConnected) {
                // Clean up stale session for this specific device
                val deviceId = knownById.id
                val session = sessionFor(deviceId)
                // True only when this device's session holds the same GATT object as the active
                // one and the global state is Connecting.
                val actuallyConnecting = (session?.gatt != null) && (session?.gatt === gatt) && (connectionState is BleConnectionState.Connecting)
                val scannedIsConnecting = actuallyConnecting ||
                    ((sessions[entry.id]?.gatt != null) && (sessions[entry.id]?.gatt === gatt) && (connectionState is BleConnectionState.Connecting))
                Log.d("BleService", "auto-reconnect detail: known=$deviceId thisSession=${session?.connectedDeviceId} sessionGatt=${session?.gatt != null} scannedSession=${sessions[entry.id]?.gatt != null} thisAlreadyConnecting=$scannedIsConnecting isActivelyConnecting=$actuallyConnecting activeGatt=${gatt?.device?.address}")
                // A GATT left on a session that is not the active connect is closed. The session
                // is then removed under whatever key it is actually stored at, which may differ
                // from deviceId.
                if (session?.gatt != null && !actuallyConnecting) {
                    session.gatt?.close()
                    session.gatt = null
                    val derivedDeviceId = sessions.entries.firstOrNull { it.value === session }?.key
                    if (derivedDeviceId != null) {
                        sessions.remove(derivedDeviceId)
                    }
                }
                // Queues only when neither the stored device's session nor the scanned id's
                // session is the one currently connecting.
                if (!scannedIsConnecting) {
                    // Post-OTA reconnect: omit autoConnect
                    val isPostOTA = normalized(entry.serialNumber) == postOTAReconnectSerial && OTAService.state is OTAState.Reconnecting
                    val reconnTarget = targetForScanned(entry, "auto-reconnect-scan")
                        .copy(allowAutoConnect = !isPostOTA)
                    // Skips enqueueing when a target with the same connect identity is already
                    // waiting, so adverts arriving every few milliseconds do not flood the queue.
                    val alreadyQueued = pendingConnectTargets.any { queuedTarget ->
                        sameConnectIdentity(queuedTarget, reconnTarget)
                    }
                    if (alreadyQueued) {
                        Log.d("BleService", "auto-reconnect skip (already queued): ${entry.serialNumber}")
                        return
                    }
                    enqueueConnectTarget(reconnTarget)
                    Log.d("BleService", "auto-reconnect queued: ${entry.id}")
                    pumpConnectQueue()
                }
            }
        }

        // Clearing the scan flags and timestamps lets a later scan start from a clean state; an
        // active OTA is told so it can react to the same failure.
        override fun onScanFailed(errorCode: Int) {
            isScanning = false
            scanStartedAtMs = 0L
            lastScanResultAtMs = 0L
            Log.e("BleService", "BLE scan failed: errorCode=$errorCode")
            if (OTAService.isActive()) {
                OTAService.onSharedScanFailed(errorCode)
            }
        }
    }

    internal val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Delay in milliseconds between retries posted on retryHandler.
     */
    private val RETRY_INTERVAL = 3500L
    private val MAX_RETRIES = 2

    private val favPlaySources = mutableStateMapOf<String, String>()
    private val favoriteStarts = mutableMapOf<String, FavoriteStart>()
    internal val brakeRequests = mutableMapOf<String, BrakeRequest>()
    internal val lastBrakeTargets = mutableMapOf<String, BrakeRequest>()
    /**
     * Kept in snapshot state so UI reading pending brake targets recomposes when they change.
     */
    private val pendingBrakeTargets = mutableStateMapOf<String, Boolean>()
    private val brakeCommandErrors = mutableStateMapOf<String, String>()

    /**
     * Per-device FIFO of raw command bytes, keyed by device id.
     */
    private val pendingCommandsByDevice = mutableMapOf<String, ArrayDeque<ByteArray>>()

}
