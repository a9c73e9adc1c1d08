/*
 * Runs Bluetooth LE discovery, connection and command traffic for the app's saved LED devices from
 * one singleton that works on the main looper. Scan results are filtered by manufacturer payload
 * and published to Compose lists. A result that matches a saved, pending or control device becomes
 * a ConnectTarget in a queue, and pumpConnectQueue drains that queue one attempt at a time.
 * connectGatt opens a DeviceSession per address; requestMtuThenDiscover,
 * startServiceDiscoveryIfNeeded, subscribeNotification and finishReady then step that session to
 * ready. Per-session GattOperationQueue instances serialize reads and writes, and parseDeviceState
 * turns notifications into session, UI and stored parameter updates. Most entry points stand down
 * while OTAService is active.
 */
package com.milerel.hiku.app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.audio.AppSound
import com.milerel.hiku.app.audio.AppSoundPlayer
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.brakeEffects
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.collections.listOfNotNull
import kotlin.text.Charsets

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
 * Singleton holding all BLE state. connectBusy, activeConnectTarget, activeAddressAlternatives and
 * the global gatt field together describe the single connect slot, and they must be changed
 * together. Scan, write and favorite entry points re-post themselves to mainHandler when called
 * off the main looper.
 */
@SuppressLint("MissingPermission", "StaticFieldLeak")
@Suppress("DEPRECATION")
object BleService {
    /**
     * Scanner handle, fetched again by init, by refreshAfterBluetoothPermissionGrant and by every
     * startScan that begins a new scan, so a handle from before a permission grant is not reused.
     */
    private var scanner: BluetoothLeScanner? = null
    /**
     * Keyed by session peripheral address. Holds the next delayed step of a favorite-list upload,
     * so cancelFavoriteStart can remove it from mainHandler before it runs.
     */
    private val pendingFavListRunnables: MutableMap<String, Runnable> = mutableMapOf()

    /**
     * Low-latency mode, used for every scan startScan begins; stopScan must pass the same
     * scanCallback to stop it.
     */
    private val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    /**
     * Commands written while their device had no ready session, keyed by expected serial or
     * normalized id. Each key holds at most 32 entries. flushPendingCommands replays them once
     * finishReady runs; pauseForOTA and disconnect drop them.
     */
    private val pendingCommandsByDevice: MutableMap<String, ArrayDeque<ByteArray>> = mutableMapOf()
    /**
     * Gate for startAutoReconnectScan and for re-queueing a recovered background target after a
     * failure. The scan-window runnable clears it when the ordinary window ends. startScan,
     * reconnectKnownDevices, connectForControl and the reconnect-after-OTA paths set it again.
     */
    internal var normalAutoScanAllowed = true
    /**
     * Consecutive readRemoteRssi failures per session key. It is cleared whenever startRSSITimer
     * restarts, and an entry is removed after the second failure disconnects a non-active device.
     */
    internal val rssiFailCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * Connect attempts waiting for the single slot. enqueueConnectTarget drops duplicates by
     * address or serial. pumpConnectQueue removes the one it starts: the post-OTA target first,
     * then the control target, then whatever reconnectPolicy selects.
     */
    private val pendingConnectTargets: ArrayDeque<ConnectTarget> = ArrayDeque()
    /**
     * True from the moment pumpConnectQueue starts a target until finishReady's delayed unblock or
     * tryNextCandidateOrFail gives up. While it is set, pumpConnectQueue returns false without
     * starting anything, so a path that clears it must also clear activeConnectTarget.
     */
    internal var connectBusy = false
    /**
     * Reset to zero at every new attempt and on failure; nothing in this object counts it upward.
     */
    internal var connectRetryCount = 0
    /**
     * Address of the attempt in flight, fed to currentBleUuidCandidates so a connection can be
     * matched before its session is ready. finishReady, failure and disconnect clear it.
     */
    private var pendingConnectAddress: String? = null
    /**
     * Set to the same address as pendingConnectAddress by connectGatt, and cleared alongside it.
     */
    private var pendingConnectBleUuid: String? = null
    /**
     * Normalized serial of the attempt in flight; read by currentSerialCandidates and cleared by
     * finishReady and pauseForOTA.
     */
    internal var pendingConnectSerial: String? = null
    // Current connect attempt
    internal var activeConnectTarget: ConnectTarget? = null
    /**
     * At most one overall-timeout or pending-scan-timeout runnable; each scheduler removes the
     * previous one before posting its own.
     */
    private var timeoutRunnable: Runnable? = null

    /**
     * Wall-clock time of the last connectGatt per address; finishReady removes the entry once that
     * address becomes ready.
     */
    private val lastConnectAttemptAt: MutableMap<String, Long> = mutableMapOf()
    /**
     * Chooses which queued target may start (selectIndex) and how long the others wait (waitMs).
     * tryNextCandidateOrFail reports failures to it, finishReady reports readiness, and disconnect
     * clears it.
     */
    private val reconnectPolicy: NormalReconnectPolicy = NormalReconnectPolicy()
    /**
     * Decides through renew and nextDelay how long the ordinary scan stays on;
     * scheduleScanStopWindow is its only caller.
     */
    private val reconnectScanWindow: NormalReconnectScanWindow = NormalReconnectScanWindow()
    /**
     * At most one delayed pumpConnectQueue call, posted when every queued target must still wait.
     * pumpConnectQueue cancels it whenever it runs, so an earlier pump makes the wake redundant.
     */
    private var reconnectQueueWake: Runnable? = null
    /**
     * Wall-clock time of the last reconnectKnownDevices sweep. A second sweep within 1000 ms,
     * while a connect is already in flight, is dropped as a duplicate.
     */
    private var lastReconnectSweepAt = 0L
    /**
     * Scan bookkeeping: set when a scan starts, and zeroed on stop or failure.
     */
    private var scanStartedAtMs = 0L
    /**
     * Updated on every delivered scan result, including results that are forwarded to OTA.
     */
    private var lastScanResultAtMs = 0L
    /**
     * The pending window check of the ordinary scan. A startScan that reuses the active scan with
     * renewWindow false only reschedules when this is null.
     */
    private var scanStopRunnable: Runnable? = null
    // address alternatives

    internal val activeAddressAlternatives: ArrayDeque<ConnectTarget> = ArrayDeque()
    /**
     * Keyed by homeRefreshKey, this holds the elapsedRealtime of the last refreshHomeDeviceStates.
     * While an entry exists, canPublishHomeState only accepts state packets that arrived after
     * that moment. parseDeviceState removes the entry on the first accepted packet.
     */
    private val homeRefreshRequiredAfter: MutableMap<String, Long> = mutableMapOf()
    /**
     * Latest BluetoothDevice per usable advertised address in the current scan. It lets
     * connectTargetsForAddress reuse the scanned handle instead of building a remote device from
     * the address alone. A new scan clears it.
     */
    private val recentDevicesByAddress: MutableMap<String, BluetoothDevice> = mutableMapOf()
    /**
     * Latest advertisement per usable address, carrying elapsed-realtime nanos. Results older than
     * RECENT_SCAN_RETENTION_NS are trimmed. It drives the freshness checks and the
     * anonymous-address fallback.
     */
    private val recentScansByAddress: MutableMap<String, RecentScanDevice> = mutableMapOf()

    /**
     * Used only for per-attempt connection retry timeouts, so removeCallbacksAndMessages(null)
     * cancels those without touching other work queued on mainHandler.
     */
    internal val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Timeout for attempts made without autoConnect; autoConnect attempts wait
     * CONNECT_TIMEOUT_NORMAL_MS instead.
     */
    private val RETRY_INTERVAL = 2000L
    private val MAX_RETRIES = 3

    /**
     * Last brake request per address. Unlike brakeRequests, it is kept after the ack, so
     * setGyroExtConfig keeps sending the requested brake value while the same session and gatt
     * remain.
     */
    internal val lastBrakeTargets: MutableMap<String, BrakeRequest> = mutableMapOf()

    /**
     * One callback instance serves every connectGatt call, so the callback paths identify their
     * session by the gatt's address and by gatt identity.
     */
    private val gattCallback: BluetoothGattCallback = BleGattCallback()

    /**
     * Compose-observable playback-source label per favoriteSourceKey; an empty string means no
     * source is recorded.
     */
    private val favPlaySources: SnapshotStateMap<String, String> = mutableStateMapOf()

    /**
     * Favorite-list uploads still starting, keyed by peripheral address. Each entry holds the
     * session and the guard that canSend and isFavoritePlaybackStarting check.
     */
    private val favoriteStarts: MutableMap<String, FavoriteStart> = mutableMapOf()
    /**
     * Last brake request token. It always has the top bit set, and setGyroExtConfig advances it
     * for each guarded request.
     */
    private var brakeRequestToken = 0
    /**
     * Delayed expiry check for controlReconnectTarget; replaced on every re-arm and removed on
     * release.
     */
    private var controlReconnectExpiry: Runnable? = null
    /**
     * Incremented for every new control target. Runnables capture the target's generation and do
     * nothing once it no longer matches.
     */
    private var controlReconnectGeneration = 0
    /**
     * Device the user explicitly asked to control. A scan result that matches it goes only through
     * the control path and never reaches pending or auto-reconnect handling.
     */
    private var controlReconnectTarget: ControlReconnectTarget? = null
    /**
     * Unacknowledged guarded brake requests per address. While one exists, parseDeviceState does
     * not overwrite the stored brakeEnabled setting with what the device reports.
     */
    internal val brakeRequests: MutableMap<String, BrakeRequest> = mutableMapOf()
    private const val ACK_TIMEOUT_MS = 5000L
    private const val AUDIO_STREAM_ACTIVE_MS = 1_000L
    /**
     * Self-reposting 3-second RSSI and state poll; stopRSSITimer removes it.
     */
    private var rssiRunnable: Runnable? = null
    /**
     * Self-reposting 60-second state refresh started by startRSSITimer; null means it is not
     * running.
     */
    private var batteryRefreshRunnable: Runnable? = null

    /**
     * Application context captured by init, the connect entry points and connectForControl.
     * Scanning, queue pumping and reconnecting return early while it is null.
     */
    private var appContext: Context? = null
    /**
     * When true, reconnectAfterOTA waits until a connectable advertisement carrying the target
     * serial has been seen.
     */
    private var postOTAWaitForAdvertisement = false
    /**
     * Normalized serial that pumpConnectQueue serves first while OTAService.state is Reconnecting.
     * It is cleared once that device is ready or OTA leaves Reconnecting.
     */
    private var postOTAReconnectSerial: String? = null
    /**
     * Session a color calibration was started on; commands go out only while sessionFor still
     * returns this exact session.
     */
    private var colorCalibrationSession: DeviceSession? = null
    /**
     * Device id of the running calibration; non-null blocks a second startColorCalibration.
     */
    private var colorCalibrationDeviceId: String? = null
    /**
     * Bumped on every calibration start and clear.
     */
    private var colorCalibrationGeneration = 0L

    /**
     * Channel map found when calibration started; cancelCalibration sends it back to the device.
     */
    private var preCalibrationChannelMap: IntArray? = null
    /**
     * Control generation that holds the connect slot during the 400 ms settle after a background
     * attempt was preempted; null when no settle is pending.
     */
    private var controlSettleGeneration: Int? = null
    // ── Observable State ──────────────────────────────────────────────────────

    internal var pendingScanConnect: PendingScanConnect? = null

    /**
     * Main-looper handler for all delayed work except the connection retry timeouts.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Accepted non-bootloader scan entries. Entries with the same ScannedDevice.id are replaced in
     * place, so list order reflects first sighting.
     */
    var discoveredDevices = mutableStateListOf<ScannedDevice>()
    /**
     * Devices advertising the bootloader name; addBootloaderDevice keeps them out of
     * discoveredDevices.
     */
    var bootloaderDevices = mutableStateListOf<ScannedDevice>()

    /**
     * Moves an address from the normal list to the bootloader list. Any bootloader entry with the
     * same non-null serial is replaced, so a device that reappears at a new address shows once. If
     * the address is already listed after that step, the new entry is dropped.
     */
    private fun addBootloaderDevice(
        device: BluetoothDevice,
        device1: ScannedDevice,
        s: String?
    ) {
        discoveredDevices.removeAll { it.device.address == device.address }
        recentDevicesByAddress.remove(device.address)
        // The s != null term makes a null serial remove nothing; only address duplicates are then
        // suppressed.
        bootloaderDevices.removeAll { it.serialNumber == s && s != null }
        if (bootloaderDevices.any { it.device.address == device.address }) return
        bootloaderDevices.add(device1)
    }

    // ── Per-Favorite State ────────────────────────────────────────────────────

    // ── Scan Configuration ────────────────────────────────────────────────────

    private val scanCallback = object : ScanCallback() {
        // Processes each result in order: forward to OTA, cache the advertisement, then the
        // bootloader branch; otherwise decode the manufacturer payload and publish accepted
        // entries. An accepted entry then goes to the control reconnect target, the pending scan
        // connect, or auto-reconnect of a saved device, and the first that applies returns.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Handle every scan result on the main looper before touching
            // Compose state or queueing a connection.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Re-enters on the main looper, so every field below is touched on a single
                // thread.
                mainHandler.post { onScanResult(callbackType, result) }
                return
            }
            // Stamped before the OTA check, so results forwarded to OTA also count as scanner
            // activity.
            lastScanResultAtMs = System.currentTimeMillis()
            // While OTA runs, the scanner is shared with it and results never reach the app lists
            // or the connect queue.
            if (OTAService.isActive()) {
                OTAService.onSharedScanResult(result)
                return
            }
            val device = result.device
            val scanRecord = result.scanRecord
            // Without CONNECT permission nothing is recorded, not even the address caches.
            if (!hasConnectPerm()) return

            val deviceAddress = device.address
            // Only usable addresses are cached, so a target is never built from an address that
            // fails isUsableBluetoothAddress.
            if (isUsableBluetoothAddress(deviceAddress)) {
                recentDevicesByAddress[deviceAddress] = device
            }

            // Name string resolution (used for ScannedDevice construction)
            val resolvedName = (scanRecord?.deviceName ?: device.name ?: "")
                .substringBefore('\u0000').trim()
            val resolvedNameLower = resolvedName.lowercase()
            // ── OTA bootloader scan ────────────────────────────────────────────
            val deviceNameLower = (scanRecord?.deviceName ?: "").substringBefore('\u0000').trim().lowercase(Locale.ROOT)
            // Recorded before the bootloader branch, so a bootloader advertisement can also
            // satisfy freshness checks. Entries more than ten seconds older than this result are
            // then trimmed.
            if (isUsableBluetoothAddress(deviceAddress)) {
                recentScansByAddress[deviceAddress] = RecentScanDevice(
                    device = device,
                    rssi = result.rssi,
                    name = resolvedName,
                    isConnectable = result.isConnectable,
                    timestampNanos = result.timestampNanos
                )
                trimRecentScans(result.timestampNanos)
            }
            // Only the scan-record name is checked here; device.name is ignored for bootloader
            // detection.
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
                    // Fallback display serial: "X01" plus five hex digits from payload bytes 5, 6
                    // and the high nibble of byte 7. Example: payload bytes 2..7 = 11 22 33 44 55
                    // 66 give "X0144556".
                    val hex = "0123456789ABCDEF"
                    // High and low nibble of a byte as an uppercase hex digit.
                    fun High(b: Byte) = hex[((b.toInt() and 0xF0) shr 4)]
                    fun Low(b: Byte)  = hex[(b.toInt() and 0x0F)]
                    "X01" + High(addr[3]) + Low(addr[3]) + High(addr[4]) + Low(addr[4]) + High(addr[5])
                }
                // A bootloader entry has no decoded connect address and no candidates; its serial
                // is the parsed one or the fallback.
                val entry = ScannedDevice(
                    device, result.rssi, resolvedName,
                    displaySerial, null, emptyList(),
                    "myHome Labs", result.isConnectable
                )
                // Deferred to a later main-looper turn; the list change happens after this
                // callback returns.
                mainHandler.post {
                    addBootloaderDevice(device, entry, displaySerial)
                }
                // Bootloader advertisements never reach discoveredDevices, control matching or
                // auto-reconnect.
                return
            }

            // ── Manufacturer Specific Data Check (CID 1284) ────────────────────

            val mfrData = scanRecord?.getManufacturerSpecificData(1284)
            // Raw bytes are parsed as well as the platform's map, so every CID-matching record is
            // found, not only the one the platform keeps.
            val rawBytes = scanRecord?.bytes
            // Raw AD records carrying CID 1284 as the leading bytes [0x04, 0x05].
            val payloadData = scanRecordPayloads(rawBytes)
                .mapNotNull { (id, data) ->
                    data.takeIf {
                        // 1284 is 0x0504; little-endian, it leads the record as 0x04 0x05, and
                        // those two bytes are stripped from the payload kept.
                        id == 0xFF && it.size >= 2 && (it[0].toInt() and 0xFF) == 0x04 && (it[1].toInt() and 0xFF) == 0x05
                    }?.copyOfRange(2, data.size)
                }
            // The platform payload comes first. Duplicates from the raw parse are removed by hex,
            // so the same payload counts once.
            val mfrPayloads = (listOfNotNull(mfrData) + payloadData).distinctBy { hexString(it) }
            val firstPayload = mfrPayloads.firstOrNull()
            // The serial is the first 8 payload bytes and must match letter, two digits, five hex
            // digits; "X01A3F9C" passes, "X1A3F9CZ" yields null.
            val serialNumber = firstPayload
                ?.takeIf { it.size >= 8 }
                ?.let { String(it, 0, 8, Charsets.UTF_8) }
                ?.takeIf { it.length == 8 && it.matches(Regex("""^[A-Za-z]\d{2}[0-9A-Fa-f]{5}$""")) }

            // ── Connect Address Decoding (from manufacturer data) ──────────────
            val payloadConnectAddresses = mfrPayloads
                .flatMap { manufacturerPayloadAddresses(it) }
                .distinct()
            // Only the first decoded address is stored as the entry's connect address; all of them
            // become candidates.
            val connectAddress = payloadConnectAddresses.firstOrNull()
            // Cached connectable advertisements are only used when the advertiser's own
            // address is unusable and the payloads yield no address.
            val cachedIdentityAddresses = if (
                !isUsableBluetoothAddress(deviceAddress) &&
                payloadConnectAddresses.isEmpty()
            ) nearbyConnectableAddresses(result.timestampNanos) else emptyList()
            // Cached anonymous addresses are used only when the advertiser's own address is
            // unusable and no address was decoded from the payload.
            val connectableAddressCandidates = (payloadConnectAddresses + cachedIdentityAddresses)
                .filter { isUsableBluetoothAddress(it) }
                .distinct()

            // ── Acceptance Logic ──────────────────────────────────────────────

            val isBLELabs = firstPayload != null
            // Serials of all saved devices, normalized the same way as scanned ones.
            val knownSerials = appState?.devices?.mapNotNull { expectedSerial(it) }?.toSet() ?: emptySet()
            val isKnownSerial = serialNumber != null && serialNumber in knownSerials

            // The serial is parsed only from a payload, so an accepted result always carries a
            // manufacturer payload.
            if (!isBLELabs && !isKnownSerial) return

            // Bit 0 of payload byte 14; a payload shorter than 15 bytes counts as known. Example:
            // byte 14 = 0x02 gives false, 0x03 gives true.
            val addressKnown = firstPayload?.let { it.size < 15 || (it[14].toInt() and 1) != 0 } ?: true
            // Payload byte 15 read unsigned, 0..255; -1 when the payload has fewer than 16 bytes.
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
            // Replacing by id keeps the entry's list position and refreshes its RSSI and
            // addresses.
            if (index >= 0) {
                discoveredDevices[index] = entry
            } else {
                discoveredDevices.add(entry)
            }

            // Control-plane reconnect target, only considered while OTA is idle.
            controlReconnectTarget?.takeIf { OTAService.state is OTAState.Idle }?.let { target ->
                if (controlMatches(target, entry.serialNumber, entry.device.address)) {
                    // Only a connectable, fresh advertisement that is not waiting for a reset is
                    // queued for control. A matching but stale one is swallowed, which keeps
                    // control devices out of background reconnect.
                    if (!target.waitingForReset && entry.isConnectable && ControlReconnectRules.freshAdvertisement(
                            result.timestampNanos,
                            target.afterNanos,
                            SystemClock.elapsedRealtimeNanos()
                        )) {
                        enqueueControlScan(target, entry)
                    }
                    return
                }
            }

            // Match pending scan connect.
            val pending = pendingScanConnect
            // A pending connect is consumed on its first match, so later advertisements of the
            // same device do not queue it again.
            if (pending != null && pendingMatchesScanned(pending, entry)) {
                pendingScanConnect = null
                Log.d("BleService", "pending scan matched: name=${pending.name} serial=${pending.serialNumber} bleUuid=${pending.bleUuid} addr=${entry.device.address} connectable=${entry.isConnectable}")
                // Without an app context the match falls through to the checks below;
                // pendingScanConnect is already cleared at that point.
                if (appContext != null) {
                    val connectTarget = targetForScanned(entry, "pending-scan-match")
                    enqueueConnectTarget(connectTarget)

                    pumpConnectQueue()
                    return
                }
            }

            // Leave the live GATT map alone while OTA is active.
            if (OTAService.isActive()) return
            // Only true when the pending match above could not connect; such a device is then left
            // alone instead of being auto-reconnected.
            val pendingMatchesThisDevice = pendingScanConnect?.let { pendingMatchesScanned(it, entry) } == true
            // Auto-reconnect: does this entry match any known configured device?
            if (pendingScanConnect != null && pendingMatchesThisDevice) {
                return
            }
            // Holds every saved BLE device; each is compared with the scanned entry.
            val unassignedBleDevices =
                appState?.devices?.filter { it.connectType == ConnectType.BLE } ?: emptyList()
            // Serial migration is allowed, so a saved device whose serial changed still matches by
            // BLE UUID.
            val knownById = unassignedBleDevices.firstOrNull { m -> matchesStoredDevice(m, entry, allowSerialMigration = true) }
            val alreadyConnected = knownById != null && isDeviceReady(knownById)
            val thisAlreadyConnecting =
                (connectionState is BleConnectionState.Connecting)

            Log.d("BleService", "auto-reconnect check: scanned=${entry.serialNumber} known=${knownById?.id} alreadyConnected=$alreadyConnected pendingMatchesThis=$pendingMatchesThisDevice pendingScan=${pendingScanConnect?.serialNumber}")

            // Known ready device still advertising while its state probe is stale: reset the probe, keep the connection.
            val scannedSerial = entry.serialNumber
            // Clearing stateProbeStartedAt lets the next probe run without counting this session
            // as stalled.
            if (alreadyConnected && scannedSerial != null) {
                val session = sessionFor(knownById?.id ?: scannedSerial)
                val now = System.currentTimeMillis()
                // The probe counts as stale only after five seconds without a state packet, and
                // only while no audio write happened in the last second.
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
                // The saved device's own session owns the global gatt and the state is Connecting,
                // so it is truly mid-connect.
                val actuallyConnecting = (session?.gatt != null) && (session?.gatt === gatt) && (connectionState is BleConnectionState.Connecting)
                // The scanned entry's session key may differ from the saved id, so that session is
                // checked as well.
                val scannedIsConnecting = actuallyConnecting ||
                    ((sessions[entry.id]?.gatt != null) && (sessions[entry.id]?.gatt === gatt) && (connectionState is BleConnectionState.Connecting))
                Log.d("BleService", "auto-reconnect detail: known=$deviceId thisSession=${session?.connectedDeviceId} sessionGatt=${session?.gatt != null} scannedSession=${sessions[entry.id]?.gatt != null} thisAlreadyConnecting=$scannedIsConnecting isActivelyConnecting=$actuallyConnecting activeGatt=${gatt?.device?.address}")
                // A stale handle that is not connecting is closed, and its session is removed by
                // identity, because the session may be stored under a key other than deviceId.
                if (session?.gatt != null && !actuallyConnecting) {
                    session.gatt?.close()
                    session.gatt = null
                    val derivedDeviceId = sessions.entries.firstOrNull { it.value === session }?.key
                    if (derivedDeviceId != null) {
                        sessions.remove(derivedDeviceId)
                    }
                }
                // While either session is mid-connect, nothing is queued, so one device never
                // holds two attempts.
                if (!scannedIsConnecting) {
                    // Post-OTA reconnect: omit autoConnect
                    val isPostOTA = normalized(entry.serialNumber) == postOTAReconnectSerial && OTAService.state is OTAState.Reconnecting
                    val reconnTarget = targetForScanned(entry, "auto-reconnect-scan")
                        .copy(autoConnect = !isPostOTA)
                    // Checked here, before enqueueConnectTarget, so a duplicate neither replaces a
                    // queued target nor pumps the queue.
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

        // Scan state is reset so the next startScan starts a fresh scanner instead of reusing a
        // dead one; OTA is informed if it owns the scan.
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

    /**
     * Handle of the attempt in flight or of the last connected device. Timeouts, retries and stale
     * callbacks compare identity against it to tell whether their attempt is still current.
     */
    var gatt: BluetoothGatt? = null
    var audioChar: BluetoothGattCharacteristic? = null

    /**
     * How long after arming the control expiry check runs.
     */
    private const val CONTROL_RECONNECT_MAX_MS = 30_000L

    /**
     * Id, serial or address that writeCommand and activeSession target; null means the first ready
     * session.
     */
    var activeDeviceId: String? = null

    /**
     * The JVM name avoids a clash with the setter the var above already generates.
     */
    @JvmName("selectActiveDeviceId")
    fun setActiveDeviceId(deviceId: String?) { activeDeviceId = deviceId }

    /**
     * Volatile, so a write on one thread is visible to reads on any other.
     */
    @Volatile
    var otaRefreshPendingSerial: String? = null

    // MARK: - Reactive state delegates

    private val isScanningDelegate = mutableStateOf(false)
    /**
     * Each of these delegates backs a Compose-observable property below. The defaults shown apply
     * until a session publishes real values.
     */
    private val connectionStateDelegate = mutableStateOf<BleConnectionState>(BleConnectionState.Idle)
    private val isReadyDelegate = mutableStateOf(false)
    private val isOTABootloaderModeDelegate = mutableStateOf(false)
    private val currentDeviceStateDelegate = mutableStateOf<DeviceState?>(null)
    private val firmwareVersionTickDelegate = mutableStateOf(0)
    private val deviceStateTickDelegate = mutableStateOf(0)
    private val powerStateDelegate = mutableStateOf(0)
    private val ledCountDelegate = mutableStateOf(24)
    private val manufacturerNameDelegate = mutableStateOf<String?>(null)
    private val serialNumberDelegate = mutableStateOf<String?>(null)
    private val deviceGyroThresholdDelegate = mutableStateOf(20)
    private val deviceGyroConfirmDelegate = mutableStateOf(3)
    private val deviceGyroHoldMsDelegate = mutableStateOf(1000)
    private val deviceSleepMinDelegate = mutableStateOf(5)
    private val deviceFallEnabledDelegate = mutableStateOf(true)
    private val deviceHazardEnabledDelegate = mutableStateOf(true)
    private val deviceBrakeEnabledDelegate = mutableStateOf(true)
    private val deviceStillThresholdDelegate = mutableStateOf(10)
    private val deviceWakeThresholdDelegate = mutableStateOf(50)
    private val deviceWakeConfirmCntDelegate = mutableStateOf(2)
    private val modelNumberDelegate = mutableStateOf<String?>(null)
    private val connectedDeviceIdDelegate = mutableStateOf<String?>(null)
    private val connectedBleUuidDelegate = mutableStateOf<String?>(null)

    /**
     * Default used until an RSSI value is published.
     */
    private val proximityRSSIDelegate = mutableStateOf(-999)
    // Address of the session whose device state was last updated.
    private val deviceStateUpdatedAddressDelegate = mutableStateOf("")

    /**
     * Counter that the UI can observe.
     */
    private val favCyclingClearedTickDelegate = mutableStateOf(0)

    // MARK: - Multi-device sessions

    private val sessionMap = SnapshotStateMap<String, DeviceSession>()

    /**
     * Sessions keyed by peripheral address. A SnapshotStateMap, so Compose sees sessions being
     * added and removed.
     */
    val sessions: SnapshotStateMap<String, DeviceSession>
        get() = sessionMap

    // Audio counts as streaming while the last write is at most one second old.
    internal fun isAudioStreamActive(sess: DeviceSession, now: Long = System.currentTimeMillis()): Boolean =
        sess.lastAudioWriteAt > 0L && now - sess.lastAudioWriteAt <= 1000L

    /**
     * STARTED or RESUMED counts as foreground; used to decide whether the charging sound plays.
     */
    private fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Each property below only reads and writes its Compose delegate, so changes recompose
     * observers; none of the getters or setters adds other logic.
     */
    var isScanning: Boolean
        get() = isScanningDelegate.value
        set(value) { isScanningDelegate.value = value }

    /**
     * Idle, Connecting, Connected or Failed; the connect slot and the failure paths set it.
     */
    var connectionState: BleConnectionState
        get() = connectionStateDelegate.value
        set(value) { connectionStateDelegate.value = value }

    /**
     * Global flag set by finishReady. Failure paths recompute it as "any session ready", and
     * teardown clears it.
     */
    var isReady: Boolean
        get() = isReadyDelegate.value
        set(value) { isReadyDelegate.value = value }

    var isOTABootloaderMode: Boolean
        get() = isOTABootloaderModeDelegate.value
        set(value) { isOTABootloaderModeDelegate.value = value }

    var currentDeviceState: DeviceState?
        get() = currentDeviceStateDelegate.value
        set(value) { currentDeviceStateDelegate.value = value }

    var firmwareVersionTick: Int
        get() = firmwareVersionTickDelegate.value
        set(value) { firmwareVersionTickDelegate.value = value }

    var deviceStateTick: Int
        get() = deviceStateTickDelegate.value
        set(value) { deviceStateTickDelegate.value = value }

    var powerState: Int
        get() = powerStateDelegate.value
        set(value) { powerStateDelegate.value = value }

    var ledCount: Int
        get() = ledCountDelegate.value
        set(value) { ledCountDelegate.value = value }

    var manufacturerName: String?
        get() = manufacturerNameDelegate.value
        set(value) { manufacturerNameDelegate.value = value }

    var serialNumber: String?
        get() = serialNumberDelegate.value
        set(value) { serialNumberDelegate.value = value }

    var deviceGyroThreshold: Int
        get() = deviceGyroThresholdDelegate.value
        set(value) { deviceGyroThresholdDelegate.value = value }

    var deviceGyroConfirm: Int
        get() = deviceGyroConfirmDelegate.value
        set(value) { deviceGyroConfirmDelegate.value = value }

    var deviceGyroHoldMs: Int
        get() = deviceGyroHoldMsDelegate.value
        set(value) { deviceGyroHoldMsDelegate.value = value }

    var deviceSleepMin: Int
        get() = deviceSleepMinDelegate.value
        set(value) { deviceSleepMinDelegate.value = value }

    var deviceFallEnabled: Boolean
        get() = deviceFallEnabledDelegate.value
        set(value) { deviceFallEnabledDelegate.value = value }

    var deviceHazardEnabled: Boolean
        get() = deviceHazardEnabledDelegate.value
        set(value) { deviceHazardEnabledDelegate.value = value }

    var deviceBrakeEnabled: Boolean
        get() = deviceBrakeEnabledDelegate.value
        set(value) { deviceBrakeEnabledDelegate.value = value }

    var deviceStillThreshold: Int
        get() = deviceStillThresholdDelegate.value
        set(value) { deviceStillThresholdDelegate.value = value }

    var deviceWakeThreshold: Int
        get() = deviceWakeThresholdDelegate.value
        set(value) { deviceWakeThresholdDelegate.value = value }

    var deviceWakeConfirmCnt: Int
        get() = deviceWakeConfirmCntDelegate.value
        set(value) { deviceWakeConfirmCntDelegate.value = value }

    var modelNumber: String?
        get() = modelNumberDelegate.value
        set(value) { modelNumberDelegate.value = value }

    var connectedDeviceId: String?
        get() = connectedDeviceIdDelegate.value
        set(value) { connectedDeviceIdDelegate.value = value }

    var connectedBleUuid: String?
        get() = connectedBleUuidDelegate.value
        set(value) { connectedBleUuidDelegate.value = value }

    var proximityRSSI: Int
        get() = proximityRSSIDelegate.value
        set(value) { proximityRSSIDelegate.value = value }

    var deviceStateUpdatedAddress: String
        get() = deviceStateUpdatedAddressDelegate.value
        set(value) { deviceStateUpdatedAddressDelegate.value = value }

    var favCyclingClearedTick: Int
        get() = favCyclingClearedTickDelegate.value
        set(value) { favCyclingClearedTickDelegate.value = value }

    /**
     * Creates an empty session when the address has none. parseDeviceState uses it, so a packet
     * can register a session that connectGatt did not make.
     */
    fun sessionForAddress(address: String): DeviceSession =
        sessions.getOrPut(address) { DeviceSession(address) }

    /**
     * Resolves an id, serial or address to a session. It tries a ready session with a gatt first,
     * then any session with a gatt, then the session stored under the expected BLE UUID, unless
     * that session's serial contradicts the expected one. Example: "x01a3f9c" normalizes to
     * X01A3F9C and matches a session whose serialNumber is X01A3F9C.
     */
    fun sessionFor(deviceId: String): DeviceSession? {
        val key = normalized(deviceId) ?: return null
        val model = appState?.devices?.firstOrNull {
            normalized(it.id) == key || expectedSerial(it) == key || expectedBleUuid(it) == key
        }
        // When no saved device matches, the key itself serves as the serial, but only if it looks
        // like one.
        val expectedSerial = model?.let(::expectedSerial) ?: key.takeIf { isSerialLike(it) }
        // First pass: a ready session with a live gatt, so a ready link wins over a reconnecting
        // duplicate.
        sessions.values
            .filter {
                normalized(it.connectedDeviceId) == key ||
                    normalized(it.serialNumber) == key ||
                    normalized(it.peripheralAddress) == key ||
                    (expectedSerial != null && normalized(it.serialNumber) == expectedSerial)
            }
            .firstOrNull { it.isReady && it.gatt != null }
            ?.let { return it }
        // Second pass: any session that still holds a gatt.
        sessions.values
            .filter {
                normalized(it.connectedDeviceId) == key ||
                    normalized(it.serialNumber) == key ||
                    normalized(it.peripheralAddress) == key ||
                    (expectedSerial != null && normalized(it.serialNumber) == expectedSerial)
            }
            .firstOrNull { it.gatt != null }
            ?.let { return it }
        // Last resort: the session stored under the expected BLE UUID, or under the key itself
        // when it is an address.
        val uuid = model?.let(::expectedBleUuid) ?: normalizedBleUuid(key)
        if (uuid != null) {
            val byUuid = sessions[uuid]
            if (byUuid != null) {
                if (expectedSerial != null && normalized(byUuid.serialNumber) != null &&
                    normalized(byUuid.serialNumber) != expectedSerial
                ) {
                    // A session at that address that reports a different serial belongs to another
                    // device, so no session is returned.
                    return null
                }
                return byUuid
            }
        }
        return null
    }

    /**
     * Address of the resolved session, or null when sessionFor finds none.
     */
    fun addressFor(deviceId: String): String? = sessionFor(deviceId)?.peripheralAddress

    /**
     * With activeDeviceId set, this returns only that device's session, or the session under its
     * stored BLE UUID, and never another one. Without it, the first ready session is returned.
     */
    private fun activeSession(): DeviceSession? {
        val deviceOrAddr = activeDeviceId
        if (deviceOrAddr != null) {
            sessionFor(deviceOrAddr)?.let { return it }
            val expectedUuid = appState?.devices
                ?.firstOrNull { it.id == deviceOrAddr || it.serialNumber == deviceOrAddr }
                ?.bleUuid
                ?.takeIf { it.isNotBlank() }
            if (expectedUuid != null) {
                sessions[expectedUuid]?.let { return it }
            }
            return null
        }
        return sessions.values.firstOrNull { it.isReady }
    }

    /**
     * Compares the control device's expected serial and UUID with the given serial and address
     * through ControlReconnectRules.sameTarget.
     */
    private fun controlMatches(
        target: ControlReconnectTarget,
        serial: String?,
        address: String?
    ): Boolean =
        ControlReconnectRules.sameTarget(
            expectedSerial(target.device),
            expectedBleUuid(target.device),
            normalized(serial),
            normalizedBleUuid(address)
        )

    /**
     * The current control target if it belongs to this device, by id or by matching serial or
     * UUID.
     */
    private fun controlTargetFor(device: DeviceModel): ControlReconnectTarget? =
        controlReconnectTarget?.takeIf {
            it.device.id == device.id ||
                controlMatches(it, expectedSerial(device), expectedBleUuid(device))
        }

    /**
     * Replaces any earlier expiry with one that runs CONTROL_RECONNECT_MAX_MS later. When it runs,
     * it stops if the generation changed. It releases the target if OTA took over or the device
     * became ready, and cancels it if ControlReconnectRules reports it expired.
     */
    private fun armControlReconnectTimeout(target: ControlReconnectTarget) {
        controlReconnectExpiry?.let(mainHandler::removeCallbacks)
        // Start time captured at arming; the expiry check compares it with the time when it runs.
        val startedAtElapsed = SystemClock.elapsedRealtime()
        val expiry = Runnable {
            val current = controlReconnectTarget ?: return@Runnable
            if (current.generation != target.generation) return@Runnable
            if (OTAService.isActive || OTAService.state !is OTAState.Idle) {
                releaseControlReconnect(target.device.id)
                return@Runnable
            }
            if (isDeviceReady(target.device)) {
                releaseControlReconnect(target.device.id)
                return@Runnable
            }
            if (ControlReconnectRules.expired(
                    startedAtElapsed,
                    SystemClock.elapsedRealtime(),
                    false,
                    false
                )
            ) {
                cancelControlReconnect(target.device.id)
            }
        }
        controlReconnectExpiry = expiry
        mainHandler.postDelayed(expiry, CONTROL_RECONNECT_MAX_MS)
    }

    /**
     * Connects to [device] for control. Does nothing while an OTA session is running; otherwise
     * reads the state of a ready device, or arms a reconnect timeout, scans and reconnects.
     */
    @SuppressLint("MissingPermission")
    fun connectForControl(context: Context, device: DeviceModel, retry: Boolean = false) {
        // Control connects are refused while OTA is active or its state is anything but Idle.
        if (OTAService.isActive || OTAService.state !is OTAState.Idle) return
        appContext = context.applicationContext
        // An already-ready device only gets a state request; no target is created.
        if (isDeviceReady(device)) {
            addressFor(device.id)?.let { readCurrentState(it) }
            return
        }

        val target = controlTargetFor(device)
        // A live target is reused as-is unless retry is asked for, so its generation and
        // fresh-advertisement cut-off stay the same.
        if (target != null && !retry) {
            reconnectIfNeeded(device)
            return
        }
        // On retry, the old target is cancelled first, which also tears down a matching unfinished
        // attempt.
        if (target != null) cancelControlReconnect(device.id)

        // The generation rises by one. The cut-off passed as afterNanos lies five seconds before
        // now and is handed to ControlReconnectRules.freshAdvertisement with each result's
        // timestamp.
        val renewed = ControlReconnectTarget(
            device,
            ++controlReconnectGeneration,
            SystemClock.elapsedRealtimeNanos() - 5_000_000_000L
        )
        controlReconnectTarget = renewed
        armControlReconnectTimeout(renewed)
        normalAutoScanAllowed = true
        // The scan keeps existing results, so an entry seen moments ago can still be matched by
        // reconnectIfNeeded.
        startScan(false)
        reconnectIfNeeded(device)
    }

    /** Clears the control reconnect target and its timeout if it belongs to [deviceId]. */
    fun releaseControlReconnect(deviceId: String) {
        val target = controlReconnectTarget ?: return
        val matches = target.device.id == deviceId ||
            expectedSerial(target.device) == normalized(deviceId)
        if (!matches) return
        controlReconnectExpiry?.let(mainHandler::removeCallbacks)
        controlReconnectExpiry = null
        controlReconnectTarget = null
    }

    var appState: AppState? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Stores the application context and caches the adapter and scanner; with no Bluetooth manager
     * both stay null.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        bluetoothAdapter = adapter
        scanner = adapter?.bluetoothLeScanner
    }

    /**
     * Below API 31 these runtime permissions do not exist, so it returns true; without a context
     * it returns false.
     */
    fun hasRequiredBluetoothPermissions(): Boolean {
        val ctx = appContext ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(ctx, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Fetches the adapter and scanner again after a permission grant; a SecurityException leaves
     * the scanner null instead of throwing.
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
     * A normalized value counts as a BLE UUID only when isUsableBluetoothAddress accepts it.
     */
    private fun normalizedBleUuid(value: String?): String? =
        normalized(value)?.uppercase()?.takeIf { isUsableBluetoothAddress(it) }

    /**
     * The fallback id is used only when it looks like a serial, so an address passed as fallback
     * never becomes a serial.
     */
    internal fun candidateSerial(scannedDevice: ScannedDevice?, fallbackId: String? = null): String? =
        normalized(scannedDevice?.serialNumber) ?: normalized(fallbackId)?.takeIf { isSerialLike(it) }

    private fun candidateBleUuid(scannedDevice: ScannedDevice?, fallbackAddress: String? = null): String? =
        normalizedBleUuid(scannedDevice?.bleUuid) ?: normalizedBleUuid(fallbackAddress)

    /**
     * Stored serial, else the device id when it looks like a serial.
     */
    private fun expectedSerial(device: DeviceModel): String? =
        normalized(device.serialNumber) ?: normalized(device.id)?.takeIf { isSerialLike(it) }

    private fun expectedBleUuid(device: DeviceModel): String? =
        normalizedBleUuid(device.bleUuid)

    /**
     * X0 or A0 prefix, any case: "x01..." and "A0..." pass, "B01..." fails.
     */
    private fun isSerialLike(value: String): Boolean =
        value.startsWith("x0", ignoreCase = true) || value.startsWith("a0", ignoreCase = true)

    /**
     * Every serial-like identity of the current or pending connection, normalized and without
     * duplicates.
     */
    private fun currentSerialCandidates(extra: String? = null): List<String> =
        listOfNotNull(
            serialNumber,
            pendingConnectSerial,
            connectedDeviceId,
            extra
        ).mapNotNull(::normalized).distinct()

    /**
     * Every address identity of the current or pending connection, including the global gatt's
     * address.
     */
    private fun currentBleUuidCandidates(extra: String? = null): List<String> =
        listOfNotNull(
            connectedBleUuid,
            pendingConnectBleUuid,
            pendingConnectAddress,
            gatt?.device?.address,
            extra
        ).mapNotNull(::normalizedBleUuid).distinct()

    /**
     * A saved BLE device matches when serials are equal. With migration allowed, it also matches
     * when the serials differ but the BLE UUIDs agree. Both sides need a serial. Example: stored
     * X01AAAAA at AA:BB:CC:DD:EE:FF and scanned X01BBBBB at the same address match only with
     * migration.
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
     * True when the device's serial is among the current connection's serial candidates, or else
     * its UUID is among the address candidates.
     */
    private fun matchesCurrentDevice(device: DeviceModel, extraIdentity: String? = null): Boolean {
        if (device.connectType != ConnectType.BLE) return false
        val deviceSerial = expectedSerial(device) ?: return false
        if (currentSerialCandidates(extraIdentity).contains(deviceSerial)) return true
        val deviceUuid = expectedBleUuid(device) ?: return false
        return currentBleUuidCandidates(extraIdentity).contains(deviceUuid)
    }

    /**
     * Looks the device up by expected serial, falling back to its id.
     */
    fun isDeviceReady(device: DeviceModel): Boolean =
        isDeviceReady(expectedSerial(device) ?: device.id)

    /**
     * Every condition must hold: READY phase, ready flag, link up, gatt and command characteristic
     * present, and not in bootloader mode.
     */
    fun isDeviceReady(deviceId: String): Boolean {
        val sess = sessionFor(deviceId) ?: return false
        return sess.phase == GattSessionPhase.READY &&
            sess.isReady && sess.linkConnected && sess.gatt != null &&
            sess.commandChar != null && !sess.isOTABootloaderMode
    }

    /**
     * Expected serial, else the device id, so refresh markers follow the device across address
     * changes.
     */
    private fun homeRefreshKey(device: DeviceModel): String =
        expectedSerial(device) ?: device.id

    /**
     * Requires a state packet with power 0..2. If a refresh is pending for this device, the packet
     * must also be newer than the refresh start. Example: refresh at 1000 ms, packet at 900 ms
     * gives false; packet at 1200 ms gives true.
     */
    internal fun canPublishHomeState(device: DeviceModel, sess: DeviceSession): Boolean {
        if (sess.lastHomeStateAtMs == 0L || sess.powerState !in 0 until 3) return false
        val requiredAfter = homeRefreshRequiredAfter[homeRefreshKey(device)] ?: return true
        return sess.lastHomeStateAtMs > requiredAfter && sess.powerState in 0 until 3
    }

    /**
     * True only for a ready device whose last valid state packet came after requestedAtMs, on the
     * same elapsedRealtime clock that refreshHomeDeviceStates returns.
     */
    fun hasFreshHomeState(deviceId: String, requestedAtMs: Long): Boolean {
        val sess = sessionFor(deviceId) ?: return false
        return isDeviceReady(deviceId) &&
            sess.powerState in 0 until 3 &&
            sess.lastHomeStateAtMs > requestedAtMs
    }

    /**
     * Queues a fresh control scan without autoConnect. If the slot is held by a background attempt
     * for another device whose session is not ready, that attempt is put back in the queue and the
     * slot is held for a 400 ms settle.
     */
    private fun enqueueControlScan(
        target: ControlReconnectTarget,
        scanned: ScannedDevice
    ) {
        if (OTAService.isActive() || OTAService.state !is OTAState.Idle) return
        val current = controlReconnectTarget ?: return
        if (current.generation != target.generation) return
        if (isDeviceReady(target.device)) {
            releaseControlReconnect(target.device.id)
            return
        }

        val active = activeConnectTarget
        // Only a background reconnect of another device, not yet ready, may be preempted; a
        // foreground attempt keeps the slot.
        if (connectBusy &&
            active?.backgroundReconnect == true &&
            !controlMatches(target, active.serial, active.device.address) &&
            (sessions[active.device.address]?.isReady != true)
        ) {
            val activeGatt = gatt
            // Preempts only when the global gatt belongs to that attempt, so a different handle is
            // never retired by mistake.
            if (activeGatt?.device?.address == active.device.address) {
                val preservedAlternatives = activeAddressAlternatives.toList()
                // The preempted target goes back to the queue with its remaining alternatives, so
                // it resumes where it stopped.
                val retry = active.copy(
                    remainingAlternatives = preservedAlternatives
                )
                // Cancels that attempt's retry and overall timeouts before retiring its handle.
                retryHandler.removeCallbacksAndMessages(null)
                timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                activeGatt?.takeUnless { g ->
                    sessions[g.device.address]?.isReady == true
                }?.let(::retireGatt)
                activeConnectTarget = null
                activeAddressAlternatives.clear()
                enqueueConnectTarget(retry)
                // Hold this generation for a short settle window before handing the queue back.
                controlSettleGeneration = target.generation
                // connectBusy stays true during the settle, so the pump below does nothing at
                // once. After 400 ms, an idle slot is freed and pumped, and the control target is
                // picked first.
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

        // Control connections are direct, with autoConnect off.
        enqueueConnectTarget(targetForScanned(scanned, "control-fresh-scan").copy(autoConnect = false))
        pumpConnectQueue()
    }

    /**
     * Drops the control target for a device, with its queued targets, its matching pending scan
     * and any matching unfinished attempt. The queue is then pumped so other devices continue.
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
        // Without a live target, a throwaway one with generation -1 is used only for matching
        // queued work.
        val target = controlTargetFor(device) ?: ControlReconnectTarget(device, -1, 0L)
        releaseControlReconnect(device.id)
        val matchesTarget: (String?, String?) -> Boolean = { serial, address ->
            controlMatches(target, serial, address)
        }

        // Every queued target for this device is removed, foreground ones included.
        pendingConnectTargets.removeAll { target ->
            matchesTarget(target.serial, target.device.address)
        }

        pendingScanConnect = pendingScanConnect?.takeIf { pending ->
            if (matchesTarget(pending.serialNumber, pending.bleUuid)) false else true
        }

        // Invalidate only the accepted fresh-scan/settle generation.
        if (controlSettleGeneration == target.generation) {
            controlSettleGeneration = null
            connectBusy = false
        }

        // If a matching connect is already active but the device is not ready yet, tear it down.
        val active = activeConnectTarget
        // An attempt for a device that is already ready is left alone.
        if (active != null &&
            matchesTarget(active.serial, active.device.address) &&
            !isDeviceReady(device)
        ) {
            // Cancels the attempt's retry and overall timeouts before its handle is retired.
            retryHandler.removeCallbacksAndMessages(null)
            timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            gatt?.takeIf { activeGatt ->
                // Never retire a gatt whose session is already ready.
                val deviceMatch = activeGatt.device.address == active.device.address
                val sessionNotReady = sessions[activeGatt.device.address]?.isReady != true
                deviceMatch && sessionNotReady
            }?.let { retireGatt(it) }
            activeConnectTarget = null
            activeAddressAlternatives.clear()
            connectBusy = false
            // The BLE half of the device is no longer active.
            markDeviceDisconnected(device.id)
        }

        // Runs even when nothing was cancelled, so queued devices get the slot.
        pumpConnectQueue()
    }

    /**
     * Marks every saved non-bootloader BLE device offline with power -1 and records the refresh
     * time. Ready devices are asked for state, and reconnectKnownDevices is posted. The returned
     * elapsedRealtime is the time a caller passes to hasFreshHomeState.
     */
    fun refreshHomeDeviceStates(): Long {
        val refreshStartedAt = SystemClock.elapsedRealtime()
        // During OTA the start time is returned and nothing is marked or requested.
        if (OTAService.isActive) return refreshStartedAt
        val app = appState ?: return refreshStartedAt
        val bleDevices = app.devices.filter { it.connectType == ConnectType.BLE && !it.isOTABootloader }
        bleDevices.forEach { device ->
            homeRefreshRequiredAfter[homeRefreshKey(device)] = refreshStartedAt
        }
        // replaceAll matches by data-class equality, so only the exact models collected above are
        // reset.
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
        // Readiness comes from the sessions, which the reset above does not touch.
        val readyDevices = bleDevices.filter(::isDeviceReady)
        Log.d("BleService", "[HOME_REFRESH] begin ready=${readyDevices.size} saved=${bleDevices.size}")
        readyDevices.forEach { requestHomeDeviceState(it.id) }
        // Posted, so the reconnect sweep runs after the caller has handled the returned time.
        mainHandler.post { if (!OTAService.isActive) reconnectKnownDevices() }
        return refreshStartedAt
    }

    /**
     * Writes a zero byte to the status characteristic when present; otherwise it reads the command
     * characteristic, if that is readable. Either way the device answers with a state packet.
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
     * Republishes each ready BLE device from its session. A device without a state newer than its
     * pending refresh is shown offline instead of keeping stale values.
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
            // A negative session power keeps the model's stored power; the session address becomes
            // the device's bleUuid.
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
     * True only after at least one state packet on a ready, non-bootloader session; it falls back
     * to the session stored under the device's bleUuid.
     */
    fun hasConfirmedState(device: DeviceModel): Boolean {
        val sess = sessionFor(expectedSerial(device) ?: device.id)
            ?: device.bleUuid.takeIf { it.isNotBlank() }?.let { sessions[it] }
            ?: return false
        return sess.isReady && !sess.isOTABootloaderMode && sess.lastStatePacketAt > 0L
    }

    /**
     * Index of the saved device a session belongs to. The session serial comes first, then a
     * serial-like connected id, and only without either is the bleUuid compared with the address,
     * ignoring case. -1 when none matches.
     */
    internal fun deviceIndexForSession(
        devices: List<DeviceModel>,
        sess: DeviceSession,
        address: String,
    ): Int {
        val sessionSerial = normalized(sess.serialNumber)
            ?: normalized(sess.connectedDeviceId).takeIf { it?.let(::isSerialLike) == true }
        return if (sessionSerial != null) {
            devices.indexOfFirst { normalized(expectedSerial(it)) == sessionSerial }
        } else {
            devices.indexOfFirst { it.bleUuid.equals(address, ignoreCase = true) }
        }
    }

    /**
     * A pending serial decides alone. Otherwise a pending UUID must equal the scanned UUID or scan
     * address. Only with neither does the name decide, ignoring case.
     */
    private fun pendingMatchesScanned(pending: PendingScanConnect, scanned: ScannedDevice): Boolean {
        val pendingSerial = normalized(pending.serialNumber)
        val pendingBleUuid = normalizedBleUuid(pending.bleUuid)
        val scannedSerial = normalized(scanned.serialNumber)
        val scannedBleUuid = candidateBleUuid(scanned)
        return when {
            pendingSerial != null -> pendingSerial == scannedSerial
            pendingBleUuid != null -> pendingBleUuid == scannedBleUuid ||
                pendingBleUuid == normalizedBleUuid(scanned.device.address)
            else -> pending.name.equals(scanned.name, ignoreCase = true)
        }
    }

    /**
     * Finds the scan entry for a gatt by scan address, advertised address, candidate address or
     * session serial, in list order.
     */
    internal fun scannedEntryForGatt(gatt: BluetoothGatt): ScannedDevice? {
        val targetAddress = gatt.device.address
        val sessionSerial = sessions[targetAddress]?.serialNumber
        return discoveredDevices.firstOrNull {
            it.device.address == targetAddress ||
                it.advertisedAddress == targetAddress ||
                it.connectAddresses.contains(targetAddress) ||
                (sessionSerial != null && it.serialNumber == sessionSerial)
        }
    }

    /**
     * False when there is no adapter.
     */
    fun isBluetoothReady(): Boolean = bluetoothAdapter?.isEnabled == true

    /**
     * With a live control target, it either queues a fresh matching scan or starts a scan. A ready
     * device is only republished, and a device already linked or in flight is left alone.
     * Otherwise it queues a target from a connectable scan result, the saved route address or the
     * stored UUID, and scans when none exists.
     */
    fun reconnectIfNeeded(device: DeviceModel, background: Boolean = false) {
        if (OTAService.isActive) {
            Log.d("BleService", "reconnectIfNeeded skipped: OTA owns BLE stack")
            return
        }
        appContext ?: return
        if (bluetoothAdapter?.isEnabled != true || !hasConnectPerm()) return
        controlTargetFor(device)?.takeIf { OTAService.state is OTAState.Idle }?.let { target ->
            if (target.waitingForReset) return
            // Nanosecond clock, matching the scan timestamps used for the freshness check.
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
            // Without a fresh advertisement the scan keeps running and results reach
            // enqueueControlScan through onScanResult.
            if (freshScan != null) enqueueControlScan(target, freshScan) else startScan(clearResults = false)
            return
        }
        if (isDeviceReady(device)) {
            syncConnectedDeviceStates()
            return
        }
        val existingSess = sessionFor(device.id)
        // Skips when the existing session's link is up, or when it owns the in-flight attempt's
        // gatt.
        if (existingSess?.gatt != null && (existingSess.linkConnected || connectBusy && existingSess.gatt === gatt)) {
            return
        }

        // Only a connectable scan entry carrying the saved serial is used.
        val scanned = discoveredDevices.firstOrNull {
            normalized(it.serialNumber) == expectedSerial(device) && it.isConnectable
        }
        // Address that finishReady stored for this serial in the "ble_routes" preferences, used
        // only when usable.
        val routedAddress = expectedSerial(device)?.let { serial ->
            appContext?.getSharedPreferences("ble_routes", Context.MODE_PRIVATE)
                ?.getString("address_$serial", null)
                ?.takeIf(::isUsableBluetoothAddress)
        }
        // Without a usable scan result, connect by the saved route address or else the stored BLE UUID.
        val target = scanned?.let { targetForScanned(it, "reconnect-scan") }
            ?: (routedAddress ?: expectedBleUuid(device))?.let { connectTargetForAddress(it, "retrieve") }?.copy(
                serial = expectedSerial(device),
                name = device.name,
            )
        if (target != null) {
            // The background flag lets reconnectPolicy back this target off, and a foreground
            // request for the same device replaces it in the queue.
            enqueueConnectTarget(target.copy(backgroundReconnect = background))
            pumpConnectQueue()
        } else if (!isScanning) {
            startAutoReconnectScan()
        }
    }

    /**
     * A bootloader-named entry shows its serial, or the default label without one; a blank name
     * gets the default label.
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
     * Requires both stored serial and stored UUID. The serial must match exactly, case-sensitive;
     * the UUID may match the advertised UUID or the scan address, ignoring case.
     */
    fun matchesStoredDeviceStrict(device: DeviceModel, scanned: ScannedDevice): Boolean {
        val serial = device.serialNumber?.takeIf { it.isNotBlank() } ?: return false
        val storedUuid = device.bleUuid?.takeIf { it.isNotBlank() } ?: return false
        return scanned.serialNumber == serial &&
            (scanned.bleUuid.equals(storedUuid, ignoreCase = true) || scanned.device.address.equals(storedUuid, ignoreCase = true))
    }

    /**
     * A scan without a serial never counts as added; serials compare ignoring case.
     */
    fun isAlreadyAdded(scanned: ScannedDevice, devices: List<DeviceModel>): Boolean {
        val serial = scanned.serialNumber?.takeIf { it.isNotBlank() } ?: return false
        return devices.any { it.serialNumber.equals(serial, ignoreCase = true) }
    }

    // The model is the first three characters of the serial, as on connect.
    suspend fun reportDiscoveredBleDevice(serialNumber: String, scanned: ScannedDevice) =
        com.milerel.hiku.app.network.ApiService.inventoryScan(serialNumber, scanned.manufacturerName.orEmpty(), serialNumber.take(3))

    /**
     * Starts the shared scanner or reuses a running one, after checking OTA, context, both
     * permissions and adapter state. A new scan clears the address caches and schedules the stop
     * window. clearResults drops discoveredDevices either way.
     */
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
        // A SecurityException while reading adapter state aborts without changing any scan state.
        val adapterEnabled = try {
            bluetoothAdapter?.isEnabled == true
        } catch (e: SecurityException) {
            Log.e("BleService", "startScan cannot read adapter state", e)
            return
        }
        if (!adapterEnabled) return
        // Any explicit scan request re-enables auto-reconnect scans after a window ended.
        normalAutoScanAllowed = true
        if (clearResults) discoveredDevices.clear()

        // With a scan already running, only the stop window is renewed, or scheduled if none is
        // pending; the scanner is not restarted.
        val scanAlreadyActive = isScanning
        if (scanAlreadyActive) {
            Log.d("BleService", "startScan: reuse active scanner; clearResults=$clearResults")
            if (renewWindow || scanStopRunnable == null) scheduleScanStopWindow()
            return
        }
        // The caches are cleared only when a new scan begins, so freshness checks never see
        // entries from an earlier scan.
        recentDevicesByAddress.clear()
        recentScansByAddress.clear()

        scanner = try {
            bluetoothAdapter?.bluetoothLeScanner
        } catch (e: SecurityException) {
            Log.e("BleService", "unable to acquire scanner", e)
            null
        }
        // A missing scanner counts as not started; isScanning then stays false and no window is
        // scheduled.
        val startedScanner = try {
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

        isScanning = startedScanner
        if (isScanning) {
            scheduleScanStopWindow()
        }
    }

    /**
     * Honors the window flag and never renews the window, so repeated auto-reconnect triggers
     * cannot keep a scan alive forever.
     */
    internal fun startAutoReconnectScan() {
        if (!normalAutoScanAllowed || OTAService.isActive) return
        startScan(clearResults = false, renewWindow = false)
    }

    private const val TAG = "BleService"
    // Keeps the ordinary scan running while the reconnect window allows it, then stops it.
    private fun scheduleScanStopWindow() {
        // Cancels the old window check and renews the window from now.
        scanStopRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectScanWindow.renew(SystemClock.elapsedRealtime())
        val runnable = Runnable {
            if (OTAService.isActive) return@Runnable
            // Recovery counts as active while a connect is in flight or any queued target
            // advertised connectably in the last five seconds.
            val reconnectActive =
                connectBusy || pendingConnectTargets.any { hasRecentConnectableAdvertisement(it.device.address) }
            // With a delay from nextDelay, this same runnable is posted again; only a null delay
            // ends the scan.
            reconnectScanWindow.nextDelay(SystemClock.elapsedRealtime(), reconnectActive)?.let { delayMs ->
                scanStopRunnable?.let { mainHandler.postDelayed(it, delayMs) }
                Log.d(TAG, "ordinary scan window: bounded nearby recovery delay=${delayMs}ms")
                return@Runnable
            }
            // After the window ends, the flag stays false until an explicit scan or reconnect
            // request sets it again.
            stopScan()
            normalAutoScanAllowed = false
            Log.d(TAG, "ordinary scan window ended; wait for explicit refresh or real disconnect")
        }
        // The first check runs after nextDelay reports no active recovery, or at once when it
        // returns null.
        val firstDelay = reconnectScanWindow.nextDelay(SystemClock.elapsedRealtime(), false) ?: 0L
        mainHandler.postDelayed(runnable, firstDelay)
        scanStopRunnable = runnable
    }

    /**
     * Sweeps all saved BLE devices: resumes operation queues and serves a post-OTA reconnect
     * first. It then clears an untracked global gatt, republishes ready devices and requests state
     * where no refresh is pending, queues reconnects, and scans while any device is not ready.
     */
    fun reconnectKnownDevices() {
        if (OTAService.isActive) {
            Log.d(TAG, "reconnectKnownDevices skipped: OTA owns BLE stack")
            return
        }
        // Resumes operation queues paused earlier, for instance by pauseForOTA.
        sessions.values.forEach { it.operations?.resume() }
        normalAutoScanAllowed = true
        // A post-OTA serial is served alone while OTA is Reconnecting; a leftover one is dropped.
        postOTAReconnectSerial?.let { serial ->
            if (OTAService.state is OTAState.Reconnecting) {
                reconnectAfterOTA(serial)
                return
            } else {
                postOTAReconnectSerial = null
            }
        }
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
            // Wall-clock timestamp taken before the update, so two lifecycle callbacks in the same
            // second count as one.
            val duplicateLifecycleTrigger = now - lastReconnectSweepAt < 1_000L
            lastReconnectSweepAt = now

            // Scan while at least one known device has no ready session.
            if (devices.any { !isDeviceReady(it) }) {
                startScan(false)
            }

            // Coalesced only when a connect is also in flight; the scan above has already run.
            if (duplicateLifecycleTrigger && connectionAlreadyInFlight) {
                Log.d(TAG, "reconnectKnownDevices: coalesced duplicate lifecycle trigger")
                return
            }

            // A global gatt that no session tracks is closed here rather than reused, and the
            // state returns to Idle.
            if (!isReady && !connectionAlreadyInFlight) {
                val hasTrackedGatt = gatt?.let { current ->
                    sessions.values.any { it.gatt === current }
                } ?: false

                // Close a GATT handle that no session tracks instead of reusing it later.
                if (gatt != null && !hasTrackedGatt) {
                    try { gatt?.close() } catch (e: Exception) {}
                    gatt = null; commandChar = null; audioChar = null
                }
                connectionState = BleConnectionState.Idle
            }

            // isReady is cleared when no session is ready; it is never set true here.
            if (sessions.values.none { it.isReady }) {
                isReady = false
            }
            syncConnectedDeviceStates()

            // Request fresh state from ready devices that have no pending home refresh.
            devices.filter { isDeviceReady(it) }.forEach { device ->
                val latest = appState?.devices?.firstOrNull { it.id == device.id } ?: device
                // The latest model is used, because the republish above may have replaced it.
                val refreshKey = homeRefreshKey(latest)
                // Devices with a pending refresh are skipped; refreshHomeDeviceStates already
                // requested them.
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
                // With one saved device it is always tried. With several, only devices with a
                // connectable advertisement in the last five seconds are tried, so absent devices
                // do not take the slot.
                if (!targetVisible) return@forEach
                // Queued as background, so reconnectPolicy can back it off after failures.
                reconnectIfNeeded(device, background = true)
            }

            // Only devices without a concrete connectable target should wait for a scan.
            if (devices.any { device ->
                    device.bleUuid?.takeIf(String::isNotBlank)?.let { connectTargetForAddress(it, "reconnect-check") } == null
                } && !isScanning) {
                // Devices without a stored UUID, or whose UUID yields no target, can only be found
                // by scanning.
                startScan(false)
            }
            // Scan again while any device is still not ready and nothing is connecting
            if (devices.any { !isDeviceReady(it) } && !isScanning &&
                !connectBusy && connectionState !is BleConnectionState.Connecting) {
                // Scans while a device is still missing and nothing is connecting.
                startScan(false)
            }
        }
    }

    /**
     * Gives a device priority after OTA. It records the serial, optionally waits for a connectable
     * normal advertisement, and preempts another in-flight attempt. It clears the bootloader flag
     * and queues the device at the front. An already ready device is just republished and read.
     */
    fun reconnectAfterOTA(deviceId: String, awaitNormalAdvertisement: Boolean = false) {
        // Do not hand the global BLE manager to stale reconnect work while an updater owns it.
        if (OTAService.isActive) return

        // Resume any paused GATT operation queues.
        sessions.values.forEach { it.operations?.resume() }
        val state = appState ?: return

        // Match the saved device by id or by serial.
        val key = normalized(deviceId) ?: return
        // Matches the saved device by normalized id or expected serial; an unknown id does
        // nothing.
        val deviceIndex = state.devices.indexOfFirst { candidate ->
            normalized(candidate.id) == key || expectedSerial(candidate) == key
        }
        if (deviceIndex < 0) return

        val device = state.devices[deviceIndex]
        val targetSerial = expectedSerial(device)
        // pumpConnectQueue serves this serial alone while OTA is Reconnecting.
        postOTAReconnectSerial = targetSerial
        if (awaitNormalAdvertisement) {
            postOTAWaitForAdvertisement = true
            // Cached entries with this serial are dropped, so only a new advertisement counts.
            discoveredDevices.removeAll { targetSerial != null && normalized(it.serialNumber) == targetSerial }
            normalAutoScanAllowed = true
        }
        // Another device's attempt is torn down, unless its session is ready, and re-queued, so
        // the updated device gets the slot.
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
        if (device.isOTABootloader) {
            state.devices[deviceIndex] = device.copy(isOTABootloader = false)
            // The saved model clears the bootloader flag before reconnecting.
            state.save()
        }

        bootloaderDevices.removeAll { targetSerial != null && normalized(it.serialNumber) == targetSerial }

        if (!isDeviceReady(state.devices[deviceIndex])) {
            startScan(false)
            // While waiting for a normal advertisement, it returns here. A later call, or a scan
            // result, continues the reconnect.
            if (postOTAWaitForAdvertisement && discoveredDevices.none { target ->
                    target.isConnectable && targetSerial != null && normalized(target.serialNumber) == targetSerial
                }
            ) return
            postOTAWaitForAdvertisement = false
            // reconnectIfNeeded queues the target; the lines below move it to the front.
            reconnectIfNeeded(state.devices[deviceIndex])
            // Move this device's pending target to the front of the connect queue.
            pendingConnectTargets.firstOrNull { targetSerial != null && normalized(it.serial) == targetSerial }
                ?.let {
                    // Moved to the front so the plain queue order agrees with the post-OTA
                    // priority.
                    pendingConnectTargets.remove(it)
                    pendingConnectTargets.addFirst(it)
                }
            return
        }

        // The device is already ready, so the priority is dropped.
        postOTAReconnectSerial = null
        postOTAWaitForAdvertisement = false
        syncConnectedDeviceStates()
        addressFor(deviceId)?.let { readCurrentState(it) }
    }

    /**
     * Drops the post-OTA priority and pumps the queue so other devices continue.
     */
    fun releasePostOTAReconnectPriority() {
        // Drop the post-OTA reconnect priority and let the normal connect queue continue.
        postOTAReconnectSerial = null
        postOTAWaitForAdvertisement = false
        if (!OTAService.isActive) pumpConnectQueue()
    }

    // ─── Connection ────────────────────────────────────────────────────────────

    private fun markDeviceConnected(scannedEntry: ScannedDevice?, fallbackId: String?) {
        // Publishes the identity of a new connection. Known serial and UUID go to the global
        // properties. The saved device is found, allowing serial migration, and gets its identity
        // updated. The devices are then republished and saved.
        val state = appState ?: return
        val serial = candidateSerial(scannedEntry, fallbackId)
        // The UUID comes from the scan entry, then the current or pending connection, then a
        // fallback id that is itself an address.
        val bleUuid = candidateBleUuid(scannedEntry)
            ?: normalizedBleUuid(connectedBleUuid)
            ?: normalizedBleUuid(pendingConnectBleUuid)
            ?: normalizedBleUuid(fallbackId)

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
            // The stored identity is updated only when both serial and UUID are known, so a
            // half-known connection cannot overwrite it.
            if (!serial.isNullOrBlank() && !bleUuid.isNullOrBlank()) {
                // Hardware is the first three serial characters; version comes from the
                // manufacturer name of the scan or the connection.
                val hardware = scannedEntry?.serialNumber?.take(3) ?: modelNumber
                val version = scannedEntry?.manufacturerName ?: manufacturerName
                state.updateDeviceIdentity(bleUuid, serial, hardware, version)
            }
            syncConnectedDeviceStates()
            Log.d(TAG, "markDeviceConnected: id=${state.devices[deviceIndex].id} serial=${state.devices[deviceIndex].serialNumber} powerState=${state.devices[deviceIndex].powerState}")
            // Saved only when a saved device matched.
            state.save()  // persist the updated device identity
        }
    }

    /**
     * Cached advertisements older than ten seconds are trimmed.
     */
    private const val RECENT_SCAN_RETENTION_NS = 10_000_000_000L
    /**
     * Anonymous addresses count only within two seconds of the anchor advertisement.
     */
    private const val RECENT_SCAN_SEARCH_WINDOW_NS = 2_000_000_000L
    /**
     * At most five anonymous addresses are offered as candidates.
     */
    private const val MAX_ADDRESS_ALTERNATIVES = 5
    /**
     * Marks matching saved BLE devices as not connected. With a key, it matches that device's
     * serial and UUID; without one, it matches every identity of the current connection. A UUID
     * matches only devices that have no serial. Saves only when something changed.
     */
    internal fun markDeviceDisconnected(idOrSerial: String? = null) {
        val state = appState ?: return
        val matchedDevice = idOrSerial?.let { key ->
            state.devices.firstOrNull {
                normalized(it.id) == normalized(key) ||
                    expectedSerial(it) == normalized(key) ||
                    (normalizedBleUuid(key)?.let { uuid -> expectedBleUuid(it) == uuid } == true)
            }
        }
        val matchSerials = if (idOrSerial != null) {
            listOfNotNull(matchedDevice?.let(::expectedSerial), normalized(idOrSerial)?.takeIf(::isSerialLike))
        } else currentSerialCandidates()
        val matchBleUuids = if (idOrSerial != null) {
            listOfNotNull(matchedDevice?.let(::expectedBleUuid), normalizedBleUuid(idOrSerial))
        } else currentBleUuidCandidates()
        // With no identity at all, nothing can match, so it returns before touching the list.
        if (matchSerials.isEmpty() && matchBleUuids.isEmpty()) return
        var changed = false
        state.devices.replaceAll { device ->
            val serial = expectedSerial(device)
            val bleUuid = expectedBleUuid(device)
            val matchesSerial = serial != null && matchSerials.contains(serial)
            val matchesBleUuid = serial == null && bleUuid != null && matchBleUuids.contains(bleUuid)
            if (!matchesSerial && !matchesBleUuid) return@replaceAll device
            // Non-BLE devices and devices already shown disconnected are left unchanged.
            if (device.connectType != ConnectType.BLE || !device.isConnected) return@replaceAll device
            changed = true
            // A device reported off, power 0, keeps that value; any other power becomes -1,
            // unknown.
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
        // Tears down the session handed to OTA. Global state is cleared when it owns the global
        // gatt. Its handle and queue are closed, it is removed by its actual key, and the device
        // is saved as disconnected with power -1.
        if (deviceId == null) return
        sessionFor(deviceId)?.let { session ->
            val sessionKey = sessions.entries.firstOrNull { it.value === session }?.key
            // Global identity is cleared only when the global gatt is this session's handle, so
            // another device's connection stays published.
            if (this.gatt === session.gatt) {
                this.commandChar = null
                isReady = false
                connectedDeviceId = null
                connectedBleUuid = null
                serialNumber = null
                connectionState = BleConnectionState.Idle
                this.gatt?.close()
                this.gatt = null
            }
            // disconnect and close are wrapped so a platform exception does not skip the cleanup
            // below.
            runCatching { session.gatt?.disconnect() }
            runCatching { session.gatt?.close() }
            session.operations?.close()
            session.phase = GattSessionPhase.DISCONNECTED
            session.isReady = false
            session.commandChar = null
            session.audioChar = null
            session.currentDeviceState = null
            session.gatt = null
            // Removed under the key it was stored under, which can differ from deviceId.
            sessionKey?.let(sessions::remove)
            val appDeviceId = session.connectedDeviceId
                ?: session.serialNumber
                ?: deviceId
            // The session's own identity is preferred over the caller's id.
            markDeviceDisconnected(appDeviceId)
            // Power is set to -1 even when markDeviceDisconnected kept it at 0.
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
     * Cancels the window check and stops the shared callback; a SecurityException after a
     * permission revocation is only logged.
     */
    fun stopScan() {
        scanStopRunnable?.let(mainHandler::removeCallbacks)
        scanStopRunnable = null
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            Log.w(TAG, "stopScan ignored after permission revocation", e)
        }
        isScanning = false
        scanStartedAtMs = 0
        lastScanResultAtMs = 0
    }

    /** Clear pending connect work and retire sessions that are not ready, before OTA. */
    fun pauseForOTA() {
        // Stops scan windows, timeouts, retries, all queued and pending connects and replayable
        // commands. Operation queues are suspended and sessions that are not ready are retired.
        // Ready sessions and their handles stay open through the update.
        Log.d(TAG, "pauseForOTA: hand off active scanner=${isScanning}; stop reconnect queue")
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
        // Pending operations are suspended, not closed; reconnectKnownDevices and
        // reconnectAfterOTA resume them.
        sessions.values.forEach { it.operations?.suspendPending() }
        activeAddressAlternatives.clear()
        activeConnectTarget = null
        // Only unfinished connections are retired; established links are kept.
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
        // Without a context it returns true, unlike hasRequiredBluetoothPermissions; below API 31
        // it also returns true.
        val ctx = appContext ?: return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Entries with a zero timestamp are never trimmed, and a non-positive anchor trims nothing.
     */
    private fun trimRecentScans(nowNanos: Long) {
        if (nowNanos <= 0L) return
        recentScansByAddress.entries.removeAll { (_, scan) ->
            scan.timestampNanos > 0L && nowNanos - scan.timestampNanos > RECENT_SCAN_RETENTION_NS
        }
    }

    /**
     * Unnamed connectable advertisements within two seconds of the anchor, nearest in time first,
     * then strongest, at most five. Example: two entries 0.5 s away at -70 and -50 dBm and one 3 s
     * away give the -50 address, then the -70 one; the third is excluded.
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

    /**
     * Connects by raw device and name, preferring that device as scanned.
     */
    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: BluetoothDevice, name: String) {
        appContext = context.applicationContext
        connect(context, device, name, scannedDevice = null, freshScan = true)
    }

    /**
     * Connects to a scan entry directly with its scanned handle. An already current connection is
     * only republished.
     */
    @SuppressLint("MissingPermission")
    fun connect(context: Context, scannedDevice: ScannedDevice) {
        appContext = context.applicationContext
        if (!hasConnectPerm()) {
            return
        }
        // The current connection is matched by name and scan identity, so no second link is made.
        if (isCurrentConnectionFor(name = scannedDevice.name, scannedDevice = scannedDevice)) {
            connectionState = BleConnectionState.Connected(scannedDevice.name)
            markDeviceConnected(scannedDevice, connectedDeviceId)
            return
        }
        val target = ConnectTarget(
            device = scannedDevice.device,
            addressType = safeAddressType(scannedDevice.device),
            source = "scanned-direct",
            serial = scannedDevice.serialNumber,
            name = scannedDevice.name,
        )
        Log.d(
            TAG,
            "connect direct from scanned: name=${scannedDevice.name} serial=${scannedDevice.serialNumber} addr=${scannedDevice.device.address}",
        )
        enqueueConnectTarget(target)
        pumpConnectQueue()
    }

    /**
     * Connects a saved device. A ready device is only republished. An unseen device without a
     * stored UUID becomes a pending scan connect, and the rest is left to reconnectIfNeeded.
     */
    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: DeviceModel, setPending: Boolean = true) {
        appContext = context.applicationContext
        if (!hasConnectPerm()) {
            return
        }
        if (isDeviceReady(device)) {
            connectionState = BleConnectionState.Connected(device.name)
            return
        }
        // A pending scan is recorded only when no connectable scan entry carries the serial and
        // the device has no stored UUID.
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

    /**
     * Calls connect for each device in order; each may queue a target or set the pending scan.
     */
    fun connectAll(context: Context, devices: List<DeviceModel>) = devices.forEach { connect(context, it) }

    @SuppressLint("MissingPermission")
    private fun connect(
        context: Context,
        device: BluetoothDevice,
        name: String,
        scannedDevice: ScannedDevice?,
        freshScan: Boolean,
    ) {
        // Only the name and the address or scan identity are used to detect an existing
        // connection.
        if (isCurrentConnectionFor(
                name = name,
                scannedDevice = scannedDevice,
                fallbackAddress = device.address,
            )
        ) {
            connectionState = BleConnectionState.Connected(name)
            markDeviceConnected(
                scannedEntry = scannedDevice,
                fallbackId = connectedDeviceId ?: device.address,
            )
            return
        }

        // Targets in priority order: the scan result first when fresh, then each usable candidate
        // address with its address types.
        val targets = connectTargetsFor(device, scannedDevice, preferScanResult = freshScan)
        if (targets.isEmpty()) {
            Log.w(
                TAG,
                "connect aborted: no usable address for name=$name scanAddr=${device.address} candidates=${scannedDevice?.candidateAddresses ?: emptyList()}",
            )
            // The UI gets a Failed state with a localized message when no address is usable.
            connectionState = BleConnectionState.Failed(name, "没有可连接的蓝牙地址")
            return
        }

        val bestTarget = targets.first()
        val currentGattAddr = gatt?.device?.address
        // Already ready on the same address, so only the state is republished.
        if (currentGattAddr == bestTarget.device.address && isReady) {
            connectionState = BleConnectionState.Connected(name)
            return
        }

        // Only the best target is queued; doConnect derives that address's other address types as
        // alternatives.
        enqueueConnectTarget(
            bestTarget.copy(
                name = name,
                serial = scannedDevice?.serialNumber,
            ),
        )
        Log.d(
            TAG,
            "connect request: name=$name scanAddr=${device.address} scanAddrType=${addressTypeName(safeAddressType(device))} freshScan=$freshScan targets=${targets.map { it.label }}",
        )
        pumpConnectQueue()
    }

    /**
     * Resets all global identity and readiness for a new attempt and marks it Connecting. Pending
     * address and UUID are cleared; pendingSerial is kept. The overall timeout is optional because
     * pumpConnectQueue schedules its own after connectGatt.
     */
    private fun prepareForConnection(name: String, pendingSerial: String?, scheduleConnectionTimeout: Boolean = true) {
        retryHandler.removeCallbacksAndMessages(null)
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        connectRetryCount = 0
        isReady = false
        commandChar = null
        audioChar = null
        currentDeviceState = null
        connectedDeviceId = null
        connectedBleUuid = null
        manufacturerName = null
        serialNumber = null
        modelNumber = null
        connectionState = BleConnectionState.Connecting(name)
        pendingConnectAddress = null
        pendingConnectBleUuid = null
        pendingConnectSerial = pendingSerial
        if (scheduleConnectionTimeout) scheduleTimeout(name)
    }

    /**
     * After 12 seconds, a pending scan connect still Connecting is given up: the scan stops and
     * the state becomes Failed.
     */
    private fun schedulePendingScanTimeout(name: String) {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = Runnable {
            if (pendingScanConnect != null && connectionState is BleConnectionState.Connecting) {
                Log.w(TAG, "pending scan timeout for $name")
                pendingScanConnect = null
                stopScan()
                connectionState = BleConnectionState.Failed(name, "未重新扫描到设备")
            }
        }
        mainHandler.postDelayed(timeoutRunnable!!, 12_000)
    }

    // Targets for a device: the scan result itself (if preferred), then the targets for each usable
    // connect address, without duplicates of the same address, address type and source.
    private fun connectTargetsFor(
        device: BluetoothDevice,
        scannedDevice: ScannedDevice?,
        preferScanResult: Boolean
    ): List<ConnectTarget> {
        val targets = mutableListOf<ConnectTarget>()
        // The scan result is tried first when preferred, when the scan is connectable or absent,
        // and when its address is usable.
        if (preferScanResult && (scannedDevice == null || scannedDevice.isConnectable) &&
            isUsableBluetoothAddress(device.address)
        ) {
            targets.add(ConnectTarget(device, safeAddressType(device), "scan-result"))
        }
        // Without a scan entry, only the device's own address is a candidate.
        val addresses = scannedDevice?.connectAddresses
            ?: listOf(device.address).filter { isUsableBluetoothAddress(it) }
        addresses.filter { isUsableBluetoothAddress(it) }.distinct().forEach { address ->
            targets.addAll(connectTargetsForAddress(address, "candidate"))
        }
        // Duplicates are removed per address, address type and source; the same address may still
        // appear from both sources.
        return targets.distinctBy { "${it.device.address}:${it.addressType}:${it.source}" }
    }

    /**
     * Connects by an id, serial or address string. A saved device matching it, even by name, goes
     * through the saved-device path. An address that yields a target connects directly. Anything
     * else becomes a pending scan connect with a 12-second timeout.
     */
    fun connect(context: Context, address: String, name: String) {
        appContext = context.applicationContext
        
        val currentBleUuid = normalizedBleUuid(address)
        // Matches by id, serial, UUID or name; the first saved BLE device wins.
        val existing = appState?.devices?.firstOrNull {
            it.connectType == ConnectType.BLE &&
            (it.id == address ||
                it.serialNumber == address ||
                (currentBleUuid != null && expectedBleUuid(it) == currentBleUuid) ||
                it.name == name)
        }
        if (existing != null) {
            connect(context, existing)
            return
        }
        if (isCurrentConnectionFor(addressOrId = address, name = name)) {
            connectionState = BleConnectionState.Connected(name)
            return
        }

        val target = connectTargetForAddress(address, "address")
        if (target != null) {
            connect(context, target.device, name, null, true)
            return
        }

        // Only values beginning with uppercase "X0" become the pending serial; the scan then looks
        // for that serial or the UUID.
        prepareForConnection(name, address.takeIf { it.startsWith("X0") }, false)
        pendingScanConnect = PendingScanConnect(
            name = name,
            serialNumber = address.takeIf { it.startsWith("X0") },
            bleUuid = currentBleUuid
        )
        Log.d("BleService", "connect by id requires scan: id=$address name=$name serial=${pendingScanConnect?.serialNumber} bleUuid=${pendingScanConnect?.bleUuid}")
        startScan(false)
        schedulePendingScanTimeout(name)
    }

    /**
     * True only when ready and Connected, and the request names the current connection. A saved
     * device that matches is checked against current identities; otherwise serial, and UUID when
     * known, must both match.
     */
    private fun isCurrentConnectionFor(
        addressOrId: String? = null,
        name: String? = null,
        scannedDevice: ScannedDevice? = null,
        fallbackAddress: String? = null
    ): Boolean {
        if (!isReady || connectionState !is BleConnectionState.Connected) {
            return false
        }

        val knownDevice = appState?.devices?.firstOrNull {
            // The id is computed inside the lambda, so blank ids match by name only.
            val id = addressOrId?.takeIf { value -> value.isNotBlank() }
            val bleUuid = normalizedBleUuid(id)
            // A null or blank id matches by name only.
            (id != null && (it.id == id ||
                it.serialNumber == id ||
                (bleUuid != null && expectedBleUuid(it) == bleUuid))) ||
                it.name == name
        }
        if (knownDevice != null) {
            return matchesCurrentDevice(knownDevice, addressOrId ?: fallbackAddress)
        }

        val serial = candidateSerial(scannedDevice, addressOrId)
        val bleUuid = candidateBleUuid(scannedDevice, fallbackAddress ?: addressOrId)
        val sameSerial = serial != null && serial in currentSerialCandidates()
        val sameBleUuid = bleUuid != null && bleUuid in currentBleUuidCandidates()

        // With a UUID available, both must match; otherwise the serial decides.
        return if (bleUuid != null) {
            sameSerial && sameBleUuid
        } else {
            sameSerial
        }
    }

    // Connection targets for one address: the cached scan device plus, on API 33+, one target per
    // LE address type, with the stored preferred type first.
    private fun connectTargetsForAddress(address: String, source: String): List<ConnectTarget> {
        // Builds the connect targets for one address: the cached scanned handle, then on API 33+
        // one target per LE address type. The type stored by finishReady goes first. An unusable
        // address or a missing adapter gives an empty list.
        if (!isUsableBluetoothAddress(address)) return emptyList()
        val adapter = bluetoothAdapter ?: return emptyList()
        val freshTarget = recentDevicesByAddress[address]
            ?.let { ConnectTarget(it, safeAddressType(it), "$source/scan-cache") }
        // Before API 33 there is no address-type API: the cached handle is used if present, else
        // getRemoteDevice with an unknown type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (freshTarget != null) return listOf(freshTarget)
            return runCatching { adapter.getRemoteDevice(address) }.getOrNull()
                ?.let { listOf(ConnectTarget(it, null, source)) } ?: emptyList()
        }

        // finishReady stores the working address type under "type_" plus the address; only PUBLIC
        // or RANDOM are accepted.
        val preferred = appContext?.getSharedPreferences("ble_routes", Context.MODE_PRIVATE)
            ?.getInt("type_$address", -1)
            ?.takeIf { it == BluetoothDevice.ADDRESS_TYPE_PUBLIC || it == BluetoothDevice.ADDRESS_TYPE_RANDOM }

        // Order is preferred type, PUBLIC, RANDOM, each once.
        val addressTypes = listOfNotNull(preferred, BluetoothDevice.ADDRESS_TYPE_PUBLIC, BluetoothDevice.ADDRESS_TYPE_RANDOM).distinct()

        val addressTargets = addressTypes.mapNotNull { addressType ->
            runCatching {
                adapter.getRemoteLeDevice(address, addressType)
            }.getOrNull()?.let { ConnectTarget(it, addressType, source) }
        }

        // distinctBy keeps the first target per address type. Example: with RANDOM preferred and a
        // cached RANDOM handle, the cached one is dropped. Without a preference, the cached handle
        // beats the constructed one of its type.
        return if (preferred != null) {
            addressTargets + listOfNotNull(freshTarget)
        } else {
            listOfNotNull(freshTarget) + addressTargets
        }.distinctBy { it.addressType }
    }

    /**
     * Target built from a scan entry's own handle, keeping its serial and name.
     */
    private fun targetForScanned(scanned: ScannedDevice, source: String): ConnectTarget =
        ConnectTarget(
            device = scanned.device,
            addressType = safeAddressType(scanned.device),
            source = source,
            serial = scanned.serialNumber,
            name = scanned.name
        )

    /**
     * The first target for the address, or null when none can be built.
     */
    private fun connectTargetForAddress(address: String, source: String): ConnectTarget? =
        connectTargetsForAddress(address, source).firstOrNull()

    /**
     * Makes the target active, fills its alternatives, opens the link and arms the per-attempt
     * retry timeout. A target carrying remainingAlternatives resumes with exactly those; otherwise
     * the alternatives are the address's other types, then a final retry of the same target.
     */
    private fun doConnect(context: Context, target: ConnectTarget, name: String) {
        activeConnectTarget = target
        activeAddressAlternatives.clear()

        // Preempted or yielded targets carry their unused alternatives so they are not rebuilt.
        val remaining = target.remainingAlternatives
        if (remaining != null) {
            activeAddressAlternatives.addAll(remaining)
        } else {
            // Alternatives: the same address with its other address types.
            val fallbacks = connectTargetsForAddress(target.device.address, "address-fallback")
                .filter { it.addressType != target.addressType }
                .map {
                    it.copy(
                        serial = target.serial,
                        name = name,
                        backgroundReconnect = target.backgroundReconnect
                    )
                }
            activeAddressAlternatives.addAll(fallbacks)

            // Final fallback: the original target again as a compatibility attempt.
            activeAddressAlternatives.add(
                target.copy(
                    source = "normal-link-compat",
                )
            )
        }

        // The retry timeout captures the global gatt, so it must be armed after connectGatt has
        // set it.
        connectGatt(target, context)
        scheduleRetryTimeout(context, target, name)
    }

    // MARK: - GATT Operation Helper

    private fun createOperationQueue(
        ownedGatt: BluetoothGatt,
        sess: DeviceSession
    ): GattOperationQueue {
        // schedule returns a canceller for its posted runnable. isCurrent stops work once OTA
        // starts, the session is replaced, the gatt changes or the link drops.
        return GattOperationQueue(
            schedule = { delayMs, action ->
                val callback = Runnable { action() }
                mainHandler.postDelayed(callback, delayMs)
                ({ mainHandler.removeCallbacks(callback) })
            },
            isCurrent = {
                // No queued work while OTA is active or once this session or its GATT was replaced.
                !OTAService.isActive &&
                    sessions[sess.peripheralAddress] === sess && sess.gatt === ownedGatt && sess.linkConnected
            },
            onLog = { message -> Log.w("BLE", "[GATT_QUEUE] addr=${sess.peripheralAddress} $message") }
        )
    }

    /**
     * Runs the action on the main looper only while the gatt is still its session's handle and the
     * link is up; otherwise it is dropped.
     */
    private fun withOperationQueue(
        ownedGatt: BluetoothGatt,
        action: (DeviceSession, GattOperationQueue) -> Unit
    ) {
        val run = run@{
            val sess = sessions[ownedGatt.device.address]
            if (OTAService.isActive || sess == null || sess.gatt !== ownedGatt || !sess.linkConnected) return@run
            val operations = sess.operations ?: return@run
            action(sess, operations)
        }
        // Runs inline on the main looper; other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) run() else mainHandler.post(run)
    }

    /**
     * Completes the queued operation by key for the current handle. A success also clears the
     * stalled flag; callbacks from replaced handles are ignored.
     */
    internal fun completeOperation(ownedGatt: BluetoothGatt, key: String, status: Int) {
        val sess = sessions[ownedGatt.device.address] ?: return
        if (sess.gatt !== ownedGatt) return
        if (sess.operations?.complete(key, status == BluetoothGatt.GATT_SUCCESS) == true) {
            sess.operationStalled = false
        }
    }

    /**
     * Ignored for replaced sessions or handles.
     */
    private fun operationTimeout(ownedGatt: BluetoothGatt, sess: DeviceSession) {
        // Marks the session stalled; during initialization moves on to the next connection candidate.
        if (OTAService.isActive || sessions[sess.peripheralAddress] !== sess || sess.gatt !== ownedGatt) return
        sess.operationStalled = true
        // A timeout before readiness, on the in-flight gatt, moves to the next connect candidate.
        if (!sess.isReady && gatt === ownedGatt) {
            tryNextCandidateOrFail("initialization callback timeout", ownedGatt)
        }
    }

    /**
     * Reads are keyed and coalesced by characteristic UUID, even while the same read is active, so
     * polls do not pile up.
     */
    private fun enqueueRead(
        ownedGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        priority: Int = 20
    ) {
        withOperationQueue(ownedGatt) { sess, queue ->
            queue.enqueue(
                GattOperationQueue.Operation(
                    key = "read:${characteristic.uuid}",
                    priority = priority,
                    coalesceKey = "read:${characteristic.uuid}",
                    coalesceIfActive = true,
                    start = {
                        if (!ownedGatt.readCharacteristic(characteristic)) {
                            // A refused start returns BUSY.
                            GattOperationQueue.BUSY
                        } else {
                            GattOperationQueue.ACCEPTED
                        }
                    },
                    onTimeout = { operationTimeout(ownedGatt, sess) }
                )
            )
        }
    }

    /**
     * Queues a write without response; the outcome comes from writeRaw. canSend is checked when
     * the write starts, not when queued. onFinished gets the result and onAccepted runs when the
     * queue reports it started.
     */
    private fun enqueueWrite(
        ownedGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        priority: Int = 70,
        coalesceKey: String? = null,
        coalesceActive: Boolean = false,
        onFinished: (Boolean) -> Unit = {},
        canSend: () -> Boolean = { true },
        onAccepted: () -> Unit = {}
    ) {
        // The payload is copied, so a caller reusing the array cannot change a queued write.
        val payload = data.copyOf()
        withOperationQueue(ownedGatt) { sess, queue ->
            queue.enqueue(
                GattOperationQueue.Operation(
                    key = "write:${characteristic.uuid}",
                    priority = priority,
                    coalesceKey = coalesceKey,
                    coalesceIfActive = coalesceActive,
                    start = {
                        if (!canSend()) {
                            GattOperationQueue.REJECTED
                        } else {
                            // writeRaw 0 maps to ACCEPTED, 201 to BUSY, and every other result to
                            // REJECTED, the same code a refused canSend() gives.
                            when (writeRaw(ownedGatt, characteristic, payload)) {
                                0 -> GattOperationQueue.ACCEPTED
                                201 -> GattOperationQueue.BUSY
                                else -> GattOperationQueue.REJECTED
                            }
                        }
                    },
                    onStarted = onAccepted,
                    onFinished = { success ->
                        if (!success) Log.w("BLE", "ordinary write failed addr=${sess.peripheralAddress} char=${characteristic.uuid}; no command replay")
                        onFinished(success)
                    },
                    onTimeout = { operationTimeout(ownedGatt, sess) }
                )
            )
        }
    }

    /**
     * Best-effort flush of Android's GATT service cache through the hidden refresh() method,
     * called by reflection. Failures are logged and reported as false.
     */
    internal fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        return try {
            val method = gatt.javaClass.getMethod("refresh")
            method.invoke(gatt) as? Boolean ?: false
        } catch (e: Exception) {
            Log.w("BleService", "gatt.refresh() reflection failed: ${e.message}")
            false
        }
    }
    /**
     * An advertisement counts as recent for five seconds.
     */
    private const val FRESH_PRIORITY_WINDOW_NANOS = 5_000_000_000L
    /**
     * autoConnect attempts get eight seconds before the retry timeout fires.
     */
    private const val CONNECT_TIMEOUT_NORMAL_MS = 8_000L
    /**
     * Opens an LE GATT client for the target and registers a new session for its address. Any
     * earlier handle at that address is retired. The new handle becomes the global gatt, even when
     * connectGatt fails and it is null.
     */
    private fun connectGatt(t: ConnectTarget, ctx: Context?) {
        if (OTAService.isActive()) return
        val device = t.device
        val context = ctx ?: appContext

        // A new candidate for the same address retires the prior physical
        // client instead of leaving it dangling.
        sessions[device.address]?.gatt?.let { retireGatt(it) }

        // Every attempt gets a fresh session, so state from an earlier handle cannot leak into it.
        val session = DeviceSession(device.address)
        session.serialNumber = normalized(t.serial)
        // Until a serial is known, the address is the session's device id.
        session.connectedDeviceId = session.serialNumber ?: device.address
        sessions[device.address] = session

        // Track the attempt in progress.
        this.activeConnectTarget = t
        this.pendingConnectAddress = device.address
        this.pendingConnectBleUuid = device.address
        pendingConnectSerial = session.serialNumber
        // Records the attempt time for this address; finishReady removes it.
        lastConnectAttemptAt[t.device.address] = System.currentTimeMillis()

        Log.d(TAG, "connectGatt: target=${t.label} autoConnect=${t.autoConnect} ctx=${context != null}")

        // Uses LE transport. A platform exception is logged and treated as a null handle.
        val ownedGatt = context?.let {
            runCatching {
                device.connectGatt(it, t.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }.onFailure { error ->
                Log.e(TAG, "connectGatt rejected: ${t.label}", error)
            }.getOrNull()
        }
        // Set even when null, so timeouts comparing against gatt treat a failed open as the
        // current attempt.
        gatt = ownedGatt
        if (ownedGatt != null) {
            session.gatt = ownedGatt
            // Only a session with a live handle gets an operation queue.
            session.operations = createOperationQueue(ownedGatt, session)
        }
        if (ownedGatt == null) Log.e(TAG, "connectGatt returned null")
    }

    /**
     * Arms one retry timeout per attempt: eight seconds for autoConnect, two seconds otherwise. It
     * captures the current gatt, so a later attempt invalidates it.
     */
    private fun scheduleRetryTimeout(ctx: Context?, t: ConnectTarget, name: String) {
        retryHandler.removeCallbacksAndMessages(null)
        val ownerGatt = gatt
        retryHandler.postDelayed({
            // Acts only when this attempt still owns the slot and the gatt.
            if (!OTAService.isActive() && gatt === ownerGatt && connectBusy) {
                val session = sessions[t.device.address]
                // Once the link is up, service discovery and the overall timeout handle it.
                if (session?.linkConnected == true) return@postDelayed
                val currentSerial = t.serial
                // Looks for a scan entry with the target's serial in the discovered list.
                val candidates = discoveredDevices
                    .filter { currentSerial != null && normalized(it.serialNumber) == normalized(currentSerial) }
                val freshScan =
                    candidates.firstOrNull()
                // A target built from an address rather than a scan is switched to a scan entry
                // whose address differs. Example: a route address that moved gets replaced by the
                // newly advertised one.
                val addressMismatch = freshScan != null &&
                    !t.source.contains("scan", ignoreCase = true) &&
                    freshScan.device.address != t.device.address
                if (freshScan != null && addressMismatch) {
                    val fresh = ConnectTarget(
                        freshScan.device,
                        safeAddressType(freshScan.device),
                        "retry-fresh-scan",
                        freshScan.serialNumber,
                        freshScan.name,
                        backgroundReconnect = t.backgroundReconnect,
                    )
                    Log.w(TAG, "direct address timeout; switch to fresh scan target ${fresh.label}")
                    ownerGatt?.let(::retireGatt)
                    // The switch does not consume an alternative; the new target gets its own open
                    // and retry timeout.
                    connectRetryCount = 0
                    connectGatt(fresh, ctx)
                    scheduleRetryTimeout(ctx, fresh, name)
                    return@postDelayed
                }
                // Hand off to the next candidate.
                tryNextCandidateOrFail("connection callback timeout", ownerGatt)
            }
        }, if (t.autoConnect) CONNECT_TIMEOUT_NORMAL_MS else RETRY_INTERVAL)
    }

    /**
     * Same address, or same non-null normalized serial.
     */
    private fun sameConnectIdentity(a: ConnectTarget, b: ConnectTarget): Boolean =
        a.device.address == b.device.address ||
            (a.serial != null && normalized(a.serial) == normalized(b.serial))

    /**
     * Normalized serial, else the uppercased address.
     */
    private fun reconnectKey(target: ConnectTarget): String =
        normalized(target.serial) ?: target.device.address.uppercase(Locale.ROOT)

    /**
     * Builds a policy candidate from the key, the background flag, recent connectability and a
     * fourth flag that is true when alternatives remain or autoConnect is on.
     */
    private fun reconnectCandidate(target: ConnectTarget): NormalReconnectPolicy.Candidate =
        NormalReconnectPolicy.Candidate(
            reconnectKey(target),
            target.backgroundReconnect,
            hasRecentConnectableAdvertisement(target.device.address),
            target.remainingAlternatives != null || target.autoConnect,
        )

    /**
     * Skips targets already active or ready. A duplicate is kept, except that a foreground request
     * replaces a queued background one and moves to the front.
     */
    private fun enqueueConnectTarget(target: ConnectTarget) {
        if (targetIsActiveOrReady(target)) return
        val duplicate = pendingConnectTargets.firstOrNull { sameConnectIdentity(it, target) }
        if (duplicate != null) {
            // A foreground request replaces a queued background one for the
            // same device and goes to the front of the queue.
            if (duplicate.backgroundReconnect && !target.backgroundReconnect) {
                pendingConnectTargets.remove(duplicate)
                pendingConnectTargets.addFirst(target)
            }
            return
        }
        pendingConnectTargets.addLast(target)
    }

    /**
     * Posts a single wake that pumps the queue after at least 1 ms; each new wake replaces the
     * previous one.
     */
    private fun scheduleReconnectQueueWake(delayMs: Long) {
        reconnectQueueWake?.let(mainHandler::removeCallbacks)
        val wake = Runnable {
            reconnectQueueWake = null
            if (!OTAService.isActive()) pumpConnectQueue()
        }
        reconnectQueueWake = wake
        mainHandler.postDelayed(wake, delayMs.coerceAtLeast(1L))
        Log.d(TAG, "ordinary reconnect queue waiting ${delayMs}ms; slot remains free")
    }

    /**
     * Connectable, with a real timestamp, and at most five seconds old. Example: 3 s old gives
     * true, 6 s old gives false, and a negative age gives false.
     */
    private fun hasRecentConnectableAdvertisement(address: String): Boolean {
        val scan = recentScansByAddress[address] ?: return false
        val ageNs = SystemClock.elapsedRealtimeNanos() - scan.timestampNanos
        return scan.isConnectable && scan.timestampNanos > 0L && ageNs in 0..FRESH_PRIORITY_WINDOW_NANOS
    }

    /**
     * Closes a handle. Its session is reset and removed only when the session still owns this
     * handle, so a newer attempt at the same address survives. The global gatt is cleared if it
     * was this handle.
     */
    private fun retireGatt(retired: BluetoothGatt) {
        sessions[retired.device.address]?.let { session ->
            if (session.gatt === retired) {
                session.operations?.close()
                session.phase = GattSessionPhase.DISCONNECTED
                session.linkConnected = false
                session.isReady = false
                session.pendingNotification = null
                session.gatt = null
                // Remove only ownership that belongs to this handle. A NEW candidate
                // may already be registered for the same address and must not be
                // evicted by the old handle's callback/cleanup.
                sessions.remove(retired.device.address)
            }
        }
        if (gatt === retired) gatt = null
        // Platform exceptions from disconnect and close are ignored; cleanup is already done.
        runCatching { retired.disconnect() }
        runCatching { retired.close() }
    }

    /**
     * Starts the next queued target if the slot is free and OTA is idle; returns true when an
     * attempt started. Priority: the post-OTA serial, then the control target, then
     * reconnectPolicy. If nothing may start, it schedules a wake for the shortest wait.
     */
    internal fun pumpConnectQueue(): Boolean {
        if (OTAService.isActive()) {
            Log.d(TAG, "pumpConnectQueue skipped: OTA owns BLE stack")
            return false
        }
        if (connectBusy) return false
        // Without a context nothing starts, and no wake is scheduled.
        val ctx = appContext ?: return false

        // Any pending wake is cancelled first, since this call does the wake's work.
        reconnectQueueWake?.let(mainHandler::removeCallbacks)
        reconnectQueueWake = null
        // Targets for devices that became ready or are already in flight are dropped.
        pendingConnectTargets.removeAll { targetIsActiveOrReady(it) }

        var selected: ConnectTarget? = null
        // While OTA is Reconnecting, only the post-OTA serial may start; without it queued, the
        // queue stays idle and no wake is set.
        postOTAReconnectSerial?.let { serial ->
            val stillReconnecting = OTAService.state is OTAState.Reconnecting
            if (!stillReconnecting) {
                postOTAReconnectSerial = null
            } else {
                selected = pendingConnectTargets.firstOrNull { normalized(it.serial) == serial }
                // While OTA reconnects, nothing else is connected until this
                // target is in the queue.
                if (selected == null) return false
            }
        }
        // A control target takes precedence unless it is waiting for a reset.
        if (selected == null && OTAService.state is OTAState.Idle) {
            val control = controlReconnectTarget
            if (control != null && !control.waitingForReset) {
                selected = pendingConnectTargets.firstOrNull {
                    controlMatches(control, it.serial, it.device.address)
                }
            }
        }

        val candidates = pendingConnectTargets.toList()
        val now = SystemClock.elapsedRealtime()
        // Without a priority target, the policy picks an index into this snapshot of the queue.
        val target = selected ?: reconnectPolicy.selectIndex(candidates.map(::reconnectCandidate), now)
            ?.let { candidates[it] }
        // The earliest candidate wait schedules the next wake; an empty queue schedules none.
        if (target == null) {
            val nextWait = candidates.minOfOrNull { reconnectPolicy.waitMs(reconnectCandidate(it), now) }
            nextWait?.let(::scheduleReconnectQueueWake)
            return false
        }
        pendingConnectTargets.remove(target)
        connectBusy = true
        connectRetryCount = 0
        val serial = target.serial
        Log.d(TAG, "connect next from queue: ${target.label} serial=$serial")
        val name = target.name ?: target.serial ?: target.label
        // The timeout is scheduled after doConnect, so it captures the new gatt rather than the
        // previous one.
        prepareForConnection(name, target.serial, scheduleConnectionTimeout = false)
        connectionState = BleConnectionState.Connecting(name)
        doConnect(ctx, target, name)
        scheduleTimeout(name)
        return true
    }

    /**
     * True when its serial is ready, its address has a ready session, or it owns the in-flight
     * gatt.
     */
    private fun targetIsActiveOrReady(t: ConnectTarget): Boolean =
        t.serial?.let { isDeviceReady(it) } == true ||
            sessions[t.device.address]?.isReady == true ||
            (gatt?.device?.address == t.device.address && connectBusy)

    /**
     * Overall limit per connection attempt, armed by scheduleTimeout.
     */
    internal const val OVERALL_CONNECTION_TIMEOUT_MS = 24_000L

    // ── State ────────────────────────────────────────────────────────────────

    internal fun tryNextCandidateOrFail(reason: String, failedGatt: BluetoothGatt?) {
        // Reports from stale handles are ignored, so only the in-flight attempt can advance or
        // fail.
        if (OTAService.isActive() || failedGatt != gatt) return
        retryHandler.removeCallbacksAndMessages(null)
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        // The name shown in the Failed state comes from the current state; Idle gives "Unknown".
        val attemptName = when (val s = connectionState) {
            is BleConnectionState.Connecting -> s.deviceName
            is BleConnectionState.Connected -> s.deviceName
            is BleConnectionState.Failed -> s.deviceName
            BleConnectionState.Idle -> "Unknown"
        }
        val target = activeConnectTarget
        val address = failedGatt?.device?.address ?: target?.device?.address
        // A link that had actually come up is not retried on another address.
        if (failedGatt?.let { sessions[it.device.address]?.linkConnected } == true) {
            activeAddressAlternatives.clear()
        }
        Log.w(TAG, "$reason for $address, pending=${pendingConnectTargets.map { it.label }}")
        // The failed handle is retired first, so the next candidate never shares it.
        failedGatt?.let { retireGatt(it) }
        commandChar = null
        audioChar = null
        // Global readiness falls back to whether any other session is ready.
        isReady = sessions.values.any { it.isReady }

        // Alternatives are tried before the attempt counts as failed.
        val nextAlternative = activeAddressAlternatives.removeFirstOrNull()
        if (nextAlternative != null) {
            // While another device waits in the queue, this device's next address goes
            // to the back of the queue instead of being retried at once.
            val otherTargetWaiting = pendingConnectTargets.any { !targetIsActiveOrReady(it) }
            // With other devices queued and no post-OTA reconnect running, this device yields. Its
            // next alternative goes to the back, carrying the rest, and the slot is freed after
            // 400 ms.
            if (otherTargetWaiting && (postOTAReconnectSerial == null || OTAService.state !is OTAState.Reconnecting)) {
                val yielded = nextAlternative.copy(
                    remainingAlternatives = activeAddressAlternatives.toList()
                )
                activeAddressAlternatives.clear()
                // Other queued targets of this device are removed so it waits in one place.
                pendingConnectTargets.removeAll {
                    it.device.address == yielded.device.address ||
                        (yielded.serial != null && normalized(it.serial) == normalized(yielded.serial))
                }
                pendingConnectTargets.addLast(yielded)
                activeConnectTarget = yielded
                Log.d(TAG, "ordinary multi-device retry yield: ${yielded.serial}")
                // Frees the slot only if nothing reused it during the 400 ms settle.
                mainHandler.postDelayed({
                    if (!OTAService.isActive() && connectBusy && activeConnectTarget === yielded && gatt == null) {
                        connectBusy = false
                        activeConnectTarget = null
                        pumpConnectQueue()
                    }
                }, 400L)
                return
            }
            // With no one else waiting, the same device retries its next alternative after a 400
            // ms settle, with fresh retry and overall timeouts.
            activeConnectTarget = nextAlternative
            Log.w(TAG, "retry ordinary link after controller settle: ${nextAlternative.label} " +
                "autoConnect=${nextAlternative.autoConnect}")
            val retryName = attemptName
            mainHandler.postDelayed({
                // The delayed retry runs only if no other attempt took the slot meanwhile.
                if (!OTAService.isActive() && connectBusy && activeConnectTarget === nextAlternative && gatt == null) {
                    connectGatt(nextAlternative, appContext)
                    appContext?.let { scheduleRetryTimeout(it, nextAlternative, retryName) }
                    scheduleTimeout(retryName)
                }
            }, 400L)
            return
        }

        // A failed background reconnect gets its backoff; a matching device that
        // advertised recently is queued again as a background reconnect.
        val failedTarget = activeConnectTarget
        // Only background targets get a backoff; a foreground failure is not reported to the
        // policy.
        if (failedTarget?.backgroundReconnect == true) {
            val key = reconnectKey(failedTarget)
            val delay = reconnectPolicy.failed(key, SystemClock.elapsedRealtime())
            Log.w(TAG, "ordinary reconnect backoff serial=${failedTarget.serial} delay=${delay}ms reason=$reason")
            if (normalAutoScanAllowed) {
                // A device that advertised connectably in the last five seconds is queued again as
                // background, after the backoff just recorded.
                discoveredDevices.firstOrNull { scanned ->
                    val identityMatches = if (failedTarget.serial != null) {
                        normalized(scanned.serialNumber) == normalized(failedTarget.serial)
                    } else {
                        scanned.device.address == failedTarget.device.address
                    }
                    identityMatches && scanned.isConnectable &&
                        hasRecentConnectableAdvertisement(scanned.device.address)
                }?.let { recovered ->
                    enqueueConnectTarget(
                        targetForScanned(recovered, "auto-reconnect-recovery").copy(
                            backgroundReconnect = true
                        )
                    )
                }
            }
        }

        // The slot is freed before pumping, so the next queued target can start at once.
        activeConnectTarget = null
        connectBusy = false
        val retried = appContext?.let { pumpConnectQueue() } ?: false
        // With nothing else started, the attempt fails for good: state Failed, the device marked
        // disconnected, and an auto-reconnect scan started if allowed.
        if (!retried) {
            pendingConnectAddress = null
            connectRetryCount = 0
            connectionState = BleConnectionState.Failed(attemptName, reason)
            failedTarget?.serial?.let { markDeviceDisconnected(it) }
            // Nothing left to try: fall back to the auto-reconnect scan.
            if (!isScanning && !OTAService.isActive()) {
                startAutoReconnectScan()
            }
        }
    }

    /**
     * Arms the overall timeout for the current gatt; it fires only if that handle still holds a
     * busy slot after 24 seconds.
     */
    private fun scheduleTimeout(name: String) {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val timeoutGatt = gatt
        val runnable = Runnable {
            if (!OTAService.isActive() && connectBusy && gatt == timeoutGatt) {
                Log.w(TAG, "overall timeout for $name")
                tryNextCandidateOrFail("overall timeout", timeoutGatt)
            }
        }
        timeoutRunnable = runnable
        mainHandler.postDelayed(runnable, OVERALL_CONNECTION_TIMEOUT_MS)
    }

    /**
     * Closes every session and the global handle and drops queues, timers and identity. The state
     * ends Idle with a free slot and a cleared reconnect policy.
     */
    fun disconnect() {
        reconnectQueueWake?.let { mainHandler.removeCallbacks(it) }
        reconnectQueueWake = null
        reconnectPolicy.clear()
        retryHandler.removeCallbacksAndMessages(null)
        stopRSSITimer()
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        sessions.values.forEach {
            it.operations?.close()
            it.phase = GattSessionPhase.DISCONNECTED
            it.gatt?.disconnect()
            it.gatt?.close()
            it.isReady = false
            it.commandChar = null
            it.audioChar = null
        }
        sessions.clear()
        pendingCommandsByDevice.clear()
        gatt?.disconnect()
        gatt?.close()
        // Called before the identities below are cleared, because without a key it matches the
        // current connection's candidates.
        markDeviceDisconnected()
        gatt        = null
        commandChar = null
        audioChar   = null
        isReady     = false
        connectedDeviceId = null
        connectedBleUuid = null
        connectionState = BleConnectionState.Idle
        pendingConnectAddress = null
        pendingConnectBleUuid = null
        connectRetryCount = 0
        pendingConnectTargets.clear()
        activeAddressAlternatives.clear()
        activeConnectTarget = null
        connectBusy = false
    }

    /**
     * Clears pending connects and the scan, then disconnects everything.
     */
    fun cancelConnection() {
        retryHandler.removeCallbacksAndMessages(null)
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingConnectAddress = null
        pendingConnectBleUuid = null
        connectRetryCount = 0
        pendingConnectTargets.clear()
        stopScan()
        disconnect()
    }

    /**
     * Continues only for the session's own handle; the MTU request is left to finishReady.
     */
    internal fun requestMtuThenDiscover(gatt: BluetoothGatt) {
        if (OTAService.isActive()) return
        val session = sessions[gatt.device.address]
        if (session?.gatt != gatt) return
        // The MTU is left at its default; service discovery starts directly.
        startServiceDiscoveryIfNeeded(gatt, "connected")
    }

    /**
     * Queues a single mandatory service discovery per session, allowed 24 seconds, on the main
     * looper. Stale handles, ready sessions and repeated calls are ignored. A failure moves to the
     * next connect candidate.
     */
    internal fun startServiceDiscoveryIfNeeded(gatt: BluetoothGatt, reason: String) {
        mainHandler.post {
            if (OTAService.isActive()) return@post
            val session = sessions[gatt.device.address]
            if (session?.gatt != gatt) {
                Log.w("BLE", "service discovery ignored for stale gatt addr=${gatt.device.address} reason=$reason")
                return@post
            }
            if (session.isReady || session.discoveryStarted) return@post
            // Set before queuing, so a second connection callback cannot start discovery again.
            session.discoveryStarted = true; session.phase = GattSessionPhase.DISCOVERING
            val startedAt = SystemClock.elapsedRealtime()
            session.operations?.enqueue(GattOperationQueue.Operation(
                identity = "services",
                priority = 100,
                readableDescription = "services",
                mandatory = true,
                timeoutMs = 24_000L,
                start = { if (gatt.discoverServices()) GattOperationQueue.ACCEPTED else GattOperationQueue.BUSY },
                onTimeout = { operationTimeout(gatt, session) },
                onComplete = { success ->
                    Log.d(
                        "BLE",
                        "service discovery finished addr=${gatt.device.address} serial=${session.serialNumber} success=$success elapsed=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                    if (!success && !OTAService.isActive()) tryNextCandidateOrFail("service discovery failed", gatt)
                }
            ))
        }
    }

    /**
     * Enables one notification descriptor at a time: the command characteristic
     * first, then status, after which the session is finished as ready.
     */
    internal fun subscribeNotification(gatt: BluetoothGatt, sess: DeviceSession, uuid: UUID) {
        // Continues only for the live session's current handle.
        if (OTAService.isActive() || sessions[gatt.device.address] !== sess || sess.gatt != gatt) return
        val characteristic = gatt.getService(BleUUID.SERVICE)?.getCharacteristic(uuid)
        val descriptor = characteristic?.getDescriptor(BleUUID.CLIENT_CONFIG)
            ?: characteristic?.descriptors?.firstOrNull { it.uuid == BleUUID.CLIENT_CONFIG }
        // A missing command descriptor is skipped and status is tried instead; a missing status
        // descriptor fails the attempt.
        if (characteristic == null || descriptor == null) {
            if (uuid == BleUUID.CHAR_COMMAND) {
                subscribeNotification(gatt, sess, BleUUID.CHAR_STATUS)
            } else {
                tryNextCandidateOrFail("missing status notification descriptor", gatt)
            }
            return
        }
        // Local registration failing is treated as a failed attempt.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            tryNextCandidateOrFail("local notification rejected char=$uuid", gatt)
            return
        }
        // Marks which descriptor write is outstanding; finishReady and retireGatt clear it.
        sess.pendingNotification = uuid
        sess.operations?.enqueue(
            GattOperationQueue.Operation(
                identity = "descriptor:$uuid",
                priority = 100,
                readableDescription = "descriptor:$uuid",
                mandatory = true,
                start = {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // On API 33+ the call returns a status code: busy maps to BUSY and any other
                        // error to REJECTED. The legacy path below has only a boolean, so refusal
                        // maps to BUSY.
                        when (gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            BluetoothStatusCodes.SUCCESS -> GattOperationQueue.ACCEPTED
                            BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY -> GattOperationQueue.BUSY
                            else -> GattOperationQueue.REJECTED
                        }
                    } else {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        if (gatt.writeDescriptor(descriptor)) {
                            GattOperationQueue.ACCEPTED
                        } else {
                            GattOperationQueue.BUSY
                        }
                    }
                },
                onTimeout = { operationTimeout(gatt, sess) },
                onComplete = { success ->
                    if (OTAService.isActive() || sess.gatt != gatt || sessions[gatt.device.address] !== sess) return@Operation
                    if (!success) {
                        // A failed descriptor write fails the attempt; the descriptor is not
                        // retried on this handle.
                        tryNextCandidateOrFail("notification failed char=$uuid", gatt)
                        return@Operation
                    }
                    sess.pendingNotification = null
                    if (uuid == BleUUID.CHAR_COMMAND) {
                        // Command is done, so status follows; only the status completion finishes
                        // readiness.
                        subscribeNotification(gatt, sess, BleUUID.CHAR_STATUS)
                    } else {
                        finishReady(gatt, sess, scannedEntryForGatt(gatt))
                    }
                }
            )
        )
    }

    /**
     * Writes without response; returns the platform status, 0 for a started legacy
     * write, or Int.MAX_VALUE when the write could not be started.
     */
    private fun writeRaw(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, data: ByteArray): Int {
        // Int.MAX_VALUE means not started, and enqueueWrite maps it to REJECTED; a thrown
        // exception is logged and leaves that value.
        var result = Int.MAX_VALUE
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                result = gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            } catch (e: Exception) {
                Log.e("BLE", "writeRaw TIRAMISU failed addr=${gatt.device.address}", e)
            }
        } else {
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            try {
                if (gatt.writeCharacteristic(characteristic)) {
                    result = 0
                }
            } catch (e: Exception) {
                Log.e("BLE", "writeRaw legacy failed addr=${gatt.device.address}", e)
            }
        }
        return result
    }

    /**
     * Writes a single zero byte at priority 80. It is coalesced under "state" even while active,
     * so repeated requests share one write.
     */
    private fun triggerStatusWrite(gatt: BluetoothGatt, statusChar: BluetoothGattCharacteristic, attempt: Int) {
        enqueueWrite(gatt, statusChar, byteArrayOf(0), 80, "state", true)
    }

    /**
     * Same zero-byte write at low priority 10. Once accepted, it stamps the probe write time and
     * starts the probe clock if none is running; onScanResult and parseDeviceState read that
     * clock.
     */
    internal fun probeStatus(gatt: BluetoothGatt, sess: DeviceSession) {
        val characteristic = gatt.getService(BleUUID.SERVICE)?.getCharacteristic(BleUUID.CHAR_STATUS) ?: return
        enqueueWrite(gatt, characteristic, byteArrayOf(0), 10, "state", true) {
            val now = System.currentTimeMillis()
            sess.lastProbeWriteAt = now
            if (sess.stateProbeStartedAt == 0L) {
                sess.stateProbeStartedAt = now
            }
        }
    }

    // ── GATT ─────────────────────────────────────────────────────────────────

    /**
     * Marks the session as ready, stores its address route and schedules the
     * device information reads, the connect queue pump, the command char read
     * and the MTU request. Stale or duplicate calls are ignored.
     */
    private fun finishReady(
        g: BluetoothGatt,
        sess: DeviceSession,
        scannedEntry: ScannedDevice?
    ) {
        // Ignored unless this is the live session's current handle and OTA is idle.
        if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g) {
            Log.w("BLE", "finishReady ignored for stale gatt addr=${g.device.address}")
            return
        }
        // A second completion on a ready session does nothing.
        if (sess.isReady) {
            Log.d("BLE", "finishReady duplicate ignored addr=${g.device.address}")
            return
        }
        Log.i("BLE", "finishReady: addr=${g.device.address} serial=${sess.serialNumber} device=${sess.connectedDeviceId} mfr=${Build.MANUFACTURER}")
        sess.isReady = true
        sess.phase = GattSessionPhase.READY
        sess.pendingNotification = null
        val serial = normalized(sess.serialNumber)
        // Reported to the policy under the serial, else the uppercased address, so that device's
        // backoff can be reset.
        reconnectPolicy.ready(serial ?: sess.peripheralAddress.uppercase(Locale.ROOT))
        // A control target for this device is finished once it is ready.
        controlReconnectTarget?.takeIf { controlMatches(it, serial, sess.peripheralAddress) }?.let { releaseControlReconnect(it.device.id) }

        // Routes are stored only for devices with a serial, so reconnectIfNeeded can reconnect
        // without a scan.
        if (serial != null) {
            val ctx = appContext
            val routeEditor = ctx
                ?.getSharedPreferences("ble_routes", Context.MODE_PRIVATE)
                ?.edit()
            if (ctx != null && routeEditor != null) {
                routeEditor.putString("address_$serial", sess.peripheralAddress)
            }

            // The address type is stored only when the active target is this address, so a working
            // type is remembered for connectTargetsForAddress.
            val expectedTarget = activeConnectTarget
                ?.takeIf { it.device.address == sess.peripheralAddress }
            expectedTarget?.let {
                val type = it.addressType
                if (type != null && (type == BluetoothDevice.ADDRESS_TYPE_PUBLIC || type == BluetoothDevice.ADDRESS_TYPE_RANDOM)) {

                    routeEditor?.putInt("type_${sess.peripheralAddress}", type)

                }

            }

            routeEditor?.apply()
        }
        // Readiness of the post-OTA device ends its priority.
        if (serial == postOTAReconnectSerial) {

            postOTAReconnectSerial                = null
            postOTAWaitForAdvertisement = false

        }

        isReady = true

        lastConnectAttemptAt.remove(sess.peripheralAddress)

        // ── 1. Connection priority ────────────────────────────────────────

        if (!Build.MANUFACTURER.equals("Huawei", true)) {

            // A high connection priority is requested on every manufacturer except the one
            // excluded above; the result is only logged.
            val priorityResult = g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)

            Log.d("BLE", "requestConnectionPriority HIGH: result=$priorityResult addr=${g.device.address}")

        }

        // ── 2. Device information reads (T=1000ms) ───────────────────────

        mainHandler.postDelayed({

            // After one second, the device-information characteristics that exist are read at
            // priority 20. Skipped if the session or handle changed.
            if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g) return@postDelayed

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

        // Asks for a state packet right after readiness.
        if (statusChar != null) triggerStatusWrite(g, statusChar, attempt = 1)

        // The platform name, or "Unknown", is shown in the Connected state.
        val deviceName = g.device.name ?: "Unknown"

        connectionState = BleConnectionState.Connected(deviceName)
        val stableId = sess.serialNumber
            ?: sess.connectedDeviceId
            ?: g.device.address

        markDeviceConnected(scannedEntry, stableId)
        syncConnectedDeviceStates()

        deviceStateTick += 1

        pendingConnectAddress = null

        pendingConnectBleUuid = null

        pendingConnectSerial  = null

        // Readiness cancels the overall timeout.
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }

        // Unblock connection queue — next device can now start connecting
        mainHandler.postDelayed({
            // After 500 ms, and only if this handle is still the global one, frees the slot and
            // pumps the queue. With nothing queued, it scans again if a saved device is not ready.
            if (OTAService.isActive() || this@BleService.gatt !== g) return@postDelayed
            connectBusy = false
            activeConnectTarget = null
            activeAddressAlternatives.clear()
            Log.d("BleService", "finishReady queue check: pending=${pendingConnectTargets.map { it.label }}")
            if (pumpConnectQueue()) return@postDelayed

            val origDevices = appState?.devices ?: emptyList()
            if (origDevices.none { it.connectType == ConnectType.BLE && !it.isOTABootloader && !isDeviceReady(it) }) return@postDelayed
            startAutoReconnectScan()
        }, 500L)

        // ── 4. Read command char initial state + RSSI timer (T=500ms) 

        mainHandler.postDelayed({

            // After 500 ms, reads the command characteristic if readable, starts RSSI polling and
            // replays cached commands, provided the session is still current and ready.
            if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g || !sess.isReady) {

                return@postDelayed

            }

            val cmdChar = sess.commandChar ?: return@postDelayed

            if ((cmdChar.properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0)

                enqueueRead(g, cmdChar, priority = 80)

            startRSSITimer()

            // Replay waits for readiness, so cached commands reach a fully subscribed link.
            flushPendingCommands(sess)

        }, 500L)

        // ── 5. MTU request (T=2000ms) ─────────────────────────────────────

        mainHandler.postDelayed({
            // After two seconds, queues an MTU request of 512 at the lowest priority shown here,
            // 5, behind reads and writes.
            if (OTAService.isActive() || sessions[g.device.address] !== sess || sess.gatt !== g || !sess.isReady) return@postDelayed
            sess.operations?.enqueue(GattOperationQueue.Operation(label = "mtu", priority = 5, tag = "mtu", criticalWrite = true, action = { if (g.requestMtu(512)) GattOperationQueue.ACCEPTED else GattOperationQueue.BUSY }, onTimeout = { operationTimeout(g, sess) }))
        }, 2000L)
    }

    /**
     * Parses a notification for an address. Brake acks, debug packets and state packets each take
     * their own branch. Values are read on the calling thread; session and UI state are written in
     * posts to the main looper, guarded by session identity.
     */
    internal fun parseDeviceState(bytes: ByteArray?, address: String) {
        val now = SystemClock.elapsedRealtime()
        // Packets shorter than two bytes, or with no live session, are dropped.
        if (bytes == null || bytes.size < 2) return
        // Skip notifications from sessions that have already disconnected.
        val preSession = sessions[address] ?: return
        if (preSession.gatt == null || !preSession.linkConnected) return
        val s = bytes.map { it.toInt() and 0xFF }

        // 0xF3 0xAC (5 bytes) — brake ack.
        if (s.size == 5 && s[0] == 0xF3 && s[1] == 0xAC) {
            // The session is captured now, so the ack is checked against the session that received
            // it.
            val session = preSession
            mainHandler.post {
                receiveBrakeAck(s, address, session)
            }
            return
        }

        // 0xFB packets count as a device response and go to debug parsing.
        if (s[0] == 0xFB) {
            val session = sessionForAddress(address)
            // Mark that the device responded.
            session.lastStatePacketAt = System.currentTimeMillis()
            session.stateProbeStartedAt = 0L
            handleDebugPacket(bytes, address)
            return
        }

        if (isNormalDeviceStatePacket(bytes)) {
            val packetSession = sessionForAddress(address)
            packetSession.lastStatePacketAt = System.currentTimeMillis()
            packetSession.stateProbeStartedAt = 0L

            // Byte 8 is power; older, shorter packets default to 1.
            val power     = if (bytes.size >= 9)  s[8] else 1
            // LED count, big-endian bytes 9-10; 0x00 0x30 gives 48. Shorter packets keep the
            // global count.
            val lCount    = if (bytes.size >= 11) (s[9] shl 8) or s[10] else ledCount
            // Channel map bytes 11-13; default 0, 1, 2.
            val chMapR    = if (bytes.size >= 12) s[11] else 0
            val chMapG    = if (bytes.size >= 13) s[12] else 1
            val chMapB    = if (bytes.size >= 14) s[13] else 2
            // 49B (long format): bytes 14-15 carry settings, not favorites —
            // fall back to the session's current state.
            val rawFavIdx  = when {
                // In 49-byte packets these bytes hold other settings, so favorite index and
                // cycling keep the session's values.
                bytes.size == 49 -> preSession.currentDeviceState?.favIdx ?: 0
                bytes.size >= 15 -> s[14]
                else             -> 0
            }
            val cycRaw = when {
                bytes.size == 49 -> preSession.currentDeviceState?.favCycling ?: 0
                bytes.size >= 16 -> s[15]
                else             -> 0
            }
            val flags  = when {
                bytes.size >= 17 -> s[16]
                else             -> 0
            }
            // Flag bits: 1 fall, 2 one flag, 3-4 one field, 5-6 another. Example flags 0x2A gives
            // fall 1, bit2 0, bits 3-4 = 1, bits 5-6 = 1.
            val fallBit   = (flags shr 1) and 1
            val flagBit2  = (flags shr 2) and 1
            val lpTS_HW   = (flags shr 3) and 3
            val lpState   = (flags shr 5) and 3

            // Starting value: the brake setting stored for the connected id, else enabled.
            val prevBrakeEnabled: Boolean = run {
                val connectedDeviceId = this@BleService.sessionForAddress(address).connectedDeviceId
                if (connectedDeviceId != null)
                    loadDeviceParams(connectedDeviceId).brakeEnabled
                else true
            }
            // The session's own state wins over the stored value until a 22-byte packet reports
            // one.
            var newBrakeEnabled: Boolean =
                this@BleService.sessionForAddress(address).currentDeviceState?.brakeEnabled ?: prevBrakeEnabled

            // 22-byte packets also carry firmware version, battery and charging.
            if (bytes.size == 22) {
                val major    = s[17]
                val minor    = s[18]
                val patch    = s[19]
                // Example: bytes 26, 0, 2 give "26.0.2"; 26, 1, 0 give "26.1". With the rule
                // below, 26.0.2 and 25.x always count as brake enabled, while 26.0.3 depends on
                // flag bit 7.
                val deviceVersion = if (patch == 0) "$major.$minor" else "$major.$minor.$patch"
                // Firmware up to 26.0.2 counts as brake enabled; later firmware reports it in bit 7.
                newBrakeEnabled = major <= 26 && (major != 26 || minor <= 0 && (minor != 0 || patch < 3)) ||
                    ((flags shr 7) and 1) != 0
                val battery  = s[20]
                val charging = s[21] != 0
                Log.d("BleService", "[CHAR7] 22B: ver=$deviceVersion bat=$battery% charging=$charging addr=$address")

                // Settings are stored under each id the device is known by.
                val infoSession = sessionForAddress(address)
                // Stored params are kept under every id the device is known by.
                val hwId = buildList<String> {
                    infoSession.connectedDeviceId?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    infoSession.serialNumber?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    // The address is always included as well.
                    if (!contains(address)) add(address)
                }.distinct()
                for (id in hwId) {
                    val params = loadDeviceParams(id)
                    var changed = false
                    if (params.firmwareVersion != deviceVersion) {
                        params.firmwareVersion = deviceVersion
                        changed = true
                    }
                    // A pending guarded request keeps its target; the device report is applied
                    // only once no request is open.
                    if (brakeRequests[address] == null && params.brakeEnabled != newBrakeEnabled) {
                        params.brakeEnabled = newBrakeEnabled
                        changed = true
                    }
                    if (params.chMapR != chMapR || params.chMapG != chMapG || params.chMapB != chMapB) {
                        params.chMapR = chMapR
                        params.chMapG = chMapG
                        params.chMapB = chMapB
                        changed = true
                    }
                    // Saved only when something changed.
                    if (changed) saveDeviceParams(id, params)
                }

                val mode = s[0]
                // Mode 239 stores its speed, clamped 1..20, plus brightness, ratio, direction and
                // repeat.
                if (mode == 239) {
                    // Brightness byte 0..255 becomes a percentage; 128 gives about 50.2.
                    val brightness = s[2] * 100.0 / 255.0
                    val ratio = s[3] / 100.0
                    // Repeat comes from byte 14, clamped 1..20.
                    val allRepeat = s[14].coerceIn(1, 20)
                    for (id in hwId) {
                        val params = loadDeviceParams(id)
                        params.lastDynamicId = 239
                        val modeParams = params.dynamicModes[239] ?: ModeParams()
                        modeParams.speed = s[1].coerceIn(1, 20).toDouble()
                        modeParams.brightness = brightness
                        modeParams.ratio = ratio
                        modeParams.direction = s[7]
                        modeParams.allRepeat = allRepeat
                        params.dynamicModes[239] = modeParams
                        saveDeviceParams(id, params)
                    }
                } else if (mode < 100) {
                    // Modes below 100 store speed, brightness, ratio and direction for that mode.
                    val speed = s[1].toDouble()
                    val brightness = s[2] * 100.0 / 255.0
                    val ratio = s[3] / 100.0
                    val direction = s[7]
                    for (id in hwId) {
                        val params = loadDeviceParams(id)
                        var changed = false
                        if (params.lastDynamicId != mode) {
                            params.lastDynamicId = mode
                            changed = true
                        }
                        val modeParams = params.dynamicModes[mode] ?: ModeParams()
                        // Small differences are ignored so repeated packets do not rewrite
                        // storage: 0.5 for speed and brightness, 0.01 for ratio.
                        if (Math.abs(modeParams.speed - speed) > 0.5) {
                            modeParams.speed = speed
                            changed = true
                        }
                        if (Math.abs(modeParams.brightness - brightness) > 0.5) {
                            modeParams.brightness = brightness
                            changed = true
                        }
                        if (Math.abs(modeParams.ratio - ratio) > 0.01) {
                            modeParams.ratio = ratio
                            changed = true
                        }
                        if (modeParams.direction != direction) {
                            modeParams.direction = direction
                            changed = true
                        }
                        if (changed) {
                            params.dynamicModes[mode] = modeParams
                            saveDeviceParams(id, params)
                        }
                    }
                } else if (mode < 200) {
                    // A brake mode id (100..113) maps to its effect's index in brakeEffects; other
                    // modes below 200, and modes 200 and above other than 239, store nothing.
                    val brakeIndex = brakeEffects.indexOfFirst { it.id == mode }
                    // The index is stored only when a brake effect has this id and the stored
                    // index differs.
                    for (id in hwId) {
                        val params = loadDeviceParams(id)
                        if (brakeIndex >= 0 && params.lastBrakeIndex != brakeIndex) {
                            params.lastBrakeIndex = brakeIndex
                            saveDeviceParams(id, params)
                        }
                    }
                }

                // Bumped in a post so observers see the stored version.
                mainHandler.post { firmwareVersionTick += 1 }
                // Applies battery and charging to the saved device, on the main looper and only
                // while the session is current.
                mainHandler.post {
                    if (sessions[address] !== preSession) return@post
                    infoSession.connectedDeviceId ?: infoSession.serialNumber
                    val devices = appState?.devices ?: return@post
                    val index = deviceIndexForSession(devices, infoSession, address)
                    if (index < 0) return@post
                    val wasCharging = devices[index].isCharging
                    devices[index] = devices[index].copy(battery = battery, isCharging = charging)
                    // Sound only when charging starts after the first battery report.
                    if (infoSession.chargeSeen && !wasCharging && charging && isAppInForeground()) {
                        appContext?.let { AppSoundPlayer.play(it, AppSound.ConfirmLowHigh) }
                    }
                    // Set after the first report, so the first packet never plays the sound.
                    infoSession.chargeSeen = true
                    // While not charging, each threshold at or above the level alerts once and is
                    // remembered. Example: battery 8 raises the 20 and 10 alerts if not yet sent.
                    if (!charging) {
                        val id = devices[index].id
                        val name = devices[index].name
                        val alertParams = loadDeviceParams(id)
                        var alertAdded = false
                        for (threshold in listOf(20, 10, 1)) {
                            if (battery <= threshold && !alertParams.batteryAlertSent.contains(threshold)) {
                                alertParams.batteryAlertSent.add(threshold)
                                val title = t("battery_low_${threshold}_title")
                                val body = t("battery_low_${threshold}_body").format(name)
                                appState?.addBatteryAlert(title, body)
                                alertAdded = true
                            }
                        }
                        if (alertAdded) saveDeviceParams(id, alertParams)
                    }
                }
            }

            // The 49-byte format carries sleep, fall, gyro, still and wake settings; other packet
            // lengths keep the global values.
            val isLongFormat = bytes.size == 49
            val sleepMin = if (isLongFormat) s[14] else deviceSleepMin
            val fallEnabled = if (isLongFormat) s[15] != 0 else fallBit != 0
            // Hazard is bit 0 of byte 16 in 17+ byte packets, except 20-byte ones.
            val hazardEnabled = if (bytes.size >= 17 && bytes.size != 20) (s[16] and 1) != 0 else deviceHazardEnabled
            val gyroThreshold = if (isLongFormat) (s[17] shl 8) or s[18] else deviceGyroThreshold
            val gyroConfirm = if (isLongFormat) s[19] else deviceGyroConfirm
            val gyroHoldMs = if (isLongFormat) (s[20] shl 8) or s[21] else deviceGyroHoldMs
            // Still and wake thresholds are big-endian pairs; the range checks below decide
            // whether they apply.
            val stillThreshold = if (isLongFormat) (s[44] shl 8) or s[45] else deviceStillThreshold
            val wakeThreshold = if (isLongFormat) (s[46] shl 8) or s[47] else deviceWakeThreshold
            val wakeConfirmCnt = if (isLongFormat) s[48] else deviceWakeConfirmCnt

            // Built from bytes 0-7 plus the decoded fields.
            val newState = DeviceState(
                s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7],
                power, lCount, chMapR, chMapG, chMapB, rawFavIdx, cycRaw,
                flagBit2, lpTS_HW, lpState, newBrakeEnabled
            )
            // Session and UI state are only written on the main thread,
            // and only while the session is still the current one.
            val sessionSnapshot = preSession
            // Everything below runs on the main looper and only while this session is still the
            // current one for the address.
            mainHandler.post {
                val currentSession = sessions[address] ?: return@post
                if (currentSession !== sessionSnapshot) return@post

                val storedState = currentSession.currentDeviceState
                // The long format keeps the stored favorite index and cycling.
                val publishedState = if (isLongFormat) {
                    newState.copy(
                        favIdx = storedState?.favIdx ?: 0,
                        favCycling = storedState?.favCycling ?: 0,
                    )
                } else {
                    newState
                }
                currentSession.currentDeviceState = publishedState
                currentSession.powerState = power
                // Only power 0..2 counts as a home state; the time is when the packet arrived, not
                // when the post runs.
                if (power in 0..2) currentSession.lastHomeStateAtMs = now

                // Reports the LED count; the string-count sync runs only for the first report on
                // each gatt.
                if (bytes.size >= 11 && lCount > 0) {
                    currentSession.ledCount = lCount
                    val state = appState
                    if (state != null) {
                        val ledCountId = currentSession.serialNumber
                            ?: currentSession.connectedDeviceId
                            ?: address
                        val shouldSyncStringCount = currentSession.ledCountReportedGatt !== currentSession.gatt
                        SyncService.recordLedCount(state, ledCountId, lCount, shouldSyncStringCount)
                        currentSession.ledCountReportedGatt = currentSession.gatt
                    }
                }

                val deviceId = currentSession.connectedDeviceId ?: address
                // A starting favorite upload watches the cycling flag from short packets.
                val start = favoriteStarts[address]?.takeIf { it.session === currentSession }
                if (start != null && !isLongFormat) {
                    start.guard.observe(cycRaw == 1, now, SystemClock.elapsedRealtime())
                }
                // Favorite cycling stopped on the device: forget the playback source.
                if (!isLongFormat && cycRaw == 0 && !isFavoritePlaybackStarting(deviceId)) {
                    // An empty source is not written again.
                    if ((favPlaySources[deviceId] ?: "").isNotEmpty()) {
                        saveFavPlaySource("", deviceId)
                    }
                }

                currentSession.deviceSleepMin = sleepMin
                currentSession.deviceFallEnabled = fallEnabled
                currentSession.deviceHazardEnabled = hazardEnabled
                currentSession.deviceBrakeEnabled = newBrakeEnabled
                currentSession.deviceGyroThreshold = gyroThreshold
                currentSession.deviceGyroConfirm = gyroConfirm
                currentSession.deviceGyroHoldMs = gyroHoldMs
                // Out-of-range thresholds and counts keep the previous values.
                if (stillThreshold in 100..2000) currentSession.deviceStillThreshold = stillThreshold
                if (wakeThreshold in 200..5000) currentSession.deviceWakeThreshold = wakeThreshold
                if (wakeConfirmCnt in 2..50) currentSession.deviceWakeConfirmCnt = wakeConfirmCnt

                val stableId = currentSession.serialNumber
                    ?: currentSession.connectedDeviceId
                    ?: address
                val sessSerial = currentSession.serialNumber
                Log.d(
                    "BleService",
                    "parseDeviceState: addr=$address stableId=$stableId sessSerial=$sessSerial " +
                        "power=$power devicesCount=${appState?.devices?.size}"
                )
                appState?.devices?.let { devices ->
                    val index = deviceIndexForSession(devices, currentSession, address)
                    // The saved device updates only from a state that passes canPublishHomeState;
                    // its refresh marker is then removed.
                    if (index >= 0 && canPublishHomeState(devices[index], currentSession)) {
                        val model = devices[index]
                        homeRefreshRequiredAfter.remove(homeRefreshKey(model))?.let { requiredAfter ->
                            Log.d("BleService", "[HOME_REFRESH] confirmed id=${model.id} elapsed=${now - requiredAfter}ms")
                        }
                        val updatedModel = if (model.isOTABootloader) {
                            Log.d("BleService", "CHAR7 clears isOTABootloader: id=${model.id} addr=$address")
                            // A state packet proves normal firmware, so the bootloader flag is
                            // cleared.
                            model.copy(isConnected = true, isReachable = true, powerState = power, isOTABootloader = false)
                        } else {
                            model.copy(isConnected = true, isReachable = true, powerState = power)
                        }
                        devices[index] = updatedModel
                        Log.d("BleService", "CHAR7 powerState updated: id=${devices[index].id} power=$power addr=$address")
                    } else {
                        Log.w("BleService", "CHAR7 ignored: no device matches serial=${sessSerial ?: stableId} addr=$address")
                    }
                }

                // Packets from a device other than the active one only bump the tick.
                val activeId = activeDeviceId
                // A packet from a device other than the active one updates only the address and
                // tick, not the global properties.
                if (activeId != null && sessionFor(activeId)?.peripheralAddress != address) {
                    deviceStateUpdatedAddress = address
                    deviceStateTick += 1
                    return@post
                }
                // Packets from the active device, or all packets when none is active, publish to
                // the global properties.
                currentDeviceState = publishedState
                powerState = power
                if (lCount > 0) ledCount = lCount
                deviceSleepMin = sleepMin
                deviceFallEnabled = fallEnabled
                deviceHazardEnabled = hazardEnabled
                deviceBrakeEnabled = newBrakeEnabled
                deviceGyroThreshold = gyroThreshold
                deviceGyroConfirm = gyroConfirm
                deviceGyroHoldMs = gyroHoldMs
                if (stillThreshold in 100..2000) deviceStillThreshold = stillThreshold
                if (wakeThreshold in 200..5000) deviceWakeThreshold = wakeThreshold
                if (wakeConfirmCnt in 2..50) deviceWakeConfirmCnt = wakeConfirmCnt
                deviceStateUpdatedAddress = address
                deviceStateTick += 1
            }
        }
    }
    /**
     * Command characteristic of the current connection; sessions keep their own.
     */
    var commandChar: BluetoothGattCharacteristic? = null

    // Audio streaming: one queued BLE write per call on the session's audio characteristic.
    fun writeAudioData(data: ByteArray, deviceId: String? = null) {
        // Sends one audio chunk to the given or active device. It needs a ready, linked session
        // with an audio characteristic.
        if (OTAService.isActive()) return

        val sess = if (deviceId != null) {
            sessionFor(deviceId)
        } else {
            activeSession()
        }
        val ae = sess?.audioChar ?: return
        val ag = sess.gatt ?: return
        if (!sess.isReady || !sess.linkConnected) return
        // Stamps the write time that makes isAudioStreamActive true for one second.
        sess.lastAudioWriteAt = System.currentTimeMillis()

        // Priority 30, grouped under "audio" but not coalesced with a write already running.
        enqueueWrite(ag, ae, data, 30, "audio")
    }

    /**
     * Stores a command for replay after reconnection. The key is the saved device's expected
     * serial, else the normalized id, so flushPendingCommands finds it.
     */
    private fun cachePendingCommand(data: ByteArray, deviceId: String) {
        // The power toggle (0xFD) is never queued for replay.
        if (data.firstOrNull()?.toInt()?.and(0xff) == 0xfd) return

        val model = appState?.devices?.firstOrNull {
            it.id == deviceId || it.serialNumber == deviceId
        }
        val key = model?.let { expectedSerial(it) } ?: normalized(deviceId) ?: return
        val queue = pendingCommandsByDevice.getOrPut(key) { ArrayDeque() }
        // When full, the new command is dropped and the 32 older ones are kept.
        if (queue.size >= 32) {
            Log.w("BLE", "pending command queue full id=$key; reject new command")
            return
        }
        // A copy is stored so later changes by the caller do not alter it.
        queue.addLast(data.copyOf())
    }

    // Send a command to the active session, or route it by the active device id when that
    // session isn't ready.
    fun writeCommand(data: ByteArray) {
        if (OTAService.isActive()) return
        // Off the main looper, the target is fixed now and the payload copied before posting.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val payload = data.copyOf()
            val id = activeDeviceId ?: activeSession()?.connectedDeviceId ?: return
            mainHandler.post { writeCommandToDevice(payload, id) }
            return
        }

        val sess = activeSession()
        // The active id comes first, then the session's serial or connected id.
        val id = BleService.activeDeviceId ?: sess?.serialNumber ?: sess?.connectedDeviceId
        // Ready and linked sessions get the write at once; anything else is routed, cached or
        // reconnected.
        if (sess != null && sess.isReady && sess.linkConnected && sess.commandChar != null && sess.gatt != null) {
            cancelFavoriteStartForModeCommand(data, sess) // user switched mode manually
            enqueueWrite(sess.gatt!!, sess.commandChar!!, data)
        } else if (id != null) {
            writeCommandToDevice(data, id)
        }
    }

    // Writes to the given device's session; otherwise queues the command and asks a BLE device
    // to reconnect.
    fun writeCommandToDevice(data: ByteArray, deviceId: String) {
        if (OTAService.isActive()) return
        // Re-posted to the main looper with a copied payload.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val payload = data.copyOf()
            mainHandler.post { writeCommandToDevice(payload, deviceId) }
            return
        }

        sessionFor(deviceId)?.let { sess ->
            if (sess.isReady && sess.linkConnected && sess.commandChar != null && sess.gatt != null) {
                cancelFavoriteStartForModeCommand(data, sess) // user switched mode manually
                enqueueWrite(sess.gatt!!, sess.commandChar!!, data)
                return
            }
        }
        // Cached first, then a BLE device is asked to reconnect; finishReady replays the cache.
        cachePendingCommand(data, deviceId)
        appState?.devices?.firstOrNull {
            it.id == deviceId || it.serialNumber == deviceId
        }?.takeIf { it.connectType == ConnectType.BLE }?.let {
            reconnectIfNeeded(it)
        }
    }

    /**
     * Replays each cached command through writeCommandToDevice; any that still cannot be sent are
     * cached again.
     */
    private fun flushPendingCommands(sess: DeviceSession) {
        val key = normalized(sess.serialNumber ?: sess.connectedDeviceId) ?: return
        val queue = pendingCommandsByDevice.remove(key) ?: return
        while (queue.isNotEmpty()) writeCommandToDevice(queue.removeFirst(), key)
    }

    // Set custom static colors to a specific device (or active one). Up to 7 colors are sent.
    fun setColors(colors: List<Triple<Int, Int, Int>>, deviceId: String? = null) {
        if (colors.isEmpty()) return
        // At most seven colors. Example: (255,0,0) and (0,0,255) give F5 02 FF 00 00 00 00 FF.
        val n = colors.size.coerceIn(1, 7)
        val data = ByteArray(2 + n * 3)
        data[0] = 0xF5.toByte()
        data[1] = n.toByte()
        for (i in 0 until n) {
            val (r, g, b) = colors[i]
            data[2 + i * 3] = r.toByte()
            data[2 + i * 3 + 1] = g.toByte()
            data[2 + i * 3 + 2] = b.toByte()
        }
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    /**
     * Each int is 0xRRGGBB; 0xFF8000 gives (255, 128, 0).
     */
    fun setColorsFromHex(hexes: List<Int>, deviceId: String? = null) =
        setColors(hexes.take(7).map { Triple((it shr 16) and 0xFF, (it shr 8) and 0xFF, it and 0xFF) },
            deviceId)

    // ==================== Commands ====================

    // deviceId targets a specific device instead of the active one. colorGroup is accepted
    // but not part of the sent payload.
    fun sendCommand(mode: Int, speed: Int, brightness: Int, length: Int, r: Int, g: Int, b: Int, direction: Int, colorGroup: Int? = null, deviceId: String? = null) {
        // Eight bytes, one per argument, each cut to its low byte.
        val data = byteArrayOf(
            mode.toByte(), speed.toByte(), brightness.toByte(), length.toByte(),
            r.toByte(), g.toByte(), b.toByte(), direction.toByte()
        )

        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)

        // Reports the mode for the given or active device; with neither, nothing is reported.
        val profile = deviceId ?: activeDeviceId
        if (profile != null) {
            com.milerel.hiku.app.network.ApiService.reportCurrentModes(profile, listOf(mode))
        }
    }

    fun setDeviceName(name: String, deviceId: String? = null) {
        // The name is trimmed and cut to 16 characters.
        val clean = name.trim().take(16)
        // A blank name is not sent. The length byte counts UTF-8 bytes, so 16 characters can
        // exceed 16 bytes. Example: "Bike" gives F0 04 42 69 6B 65.
        if (clean.isEmpty()) return
        val bytes = clean.toByteArray(Charsets.UTF_8)
        val data = byteArrayOf(0xF0.toByte(), bytes.size.toByte()) + bytes
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    /**
     * Sends the toggle. A device known to be on (1) is shown off at once. For any other known
     * state, the toggle is sent again after 400 ms if a newer report still does not show it on.
     */
    fun sendPowerToggle(deviceId: String? = null) {
        val powerOnCmd = byteArrayOf(0xFD.toByte(), 0, 0, 0, 0, 0, 0, 0)
        val app = appState
        val idx = app?.devices?.indexOfFirst {
            it.id == deviceId || it.serialNumber == deviceId
        }
        var shouldVerifyPowerIntent = false
        if (app != null && idx != null && idx >= 0) {
            val dev = app.devices[idx]
            if (dev.connectType == ConnectType.BLE) {
                // Power 1 means on: the optimistic off is saved and no check follows.
                shouldVerifyPowerIntent = dev.powerState != 1
                if (!shouldVerifyPowerIntent) {
                    app.devices[idx] = dev.copy(powerState = 0)
                    app.save()
                }
            }
        }
        // Elapsed-realtime clock, the same one lastHomeStateAtMs uses, so the two can be compared.
        val toggleSentAt = SystemClock.elapsedRealtime()
        if (deviceId != null) writeCommandToDevice(powerOnCmd, deviceId) else writeCommand(powerOnCmd)
        if (shouldVerifyPowerIntent && deviceId != null) {
            // If a state report that arrived after the toggle still doesn't show the device as on
            // after 400 ms, send the toggle once more.
            mainHandler.postDelayed({
                // No state report since the toggle means nothing to judge, so no repeat is sent.
                val reportedSinceToggle = (sessionFor(deviceId)?.lastHomeStateAtMs ?: 0L) > toggleSentAt
                if (!reportedSinceToggle) return@postDelayed
                val current = app?.devices?.firstOrNull {
                    it.id == deviceId || it.serialNumber == deviceId
                }
                // Sent once more only when the latest saved state is still not on.
                if (current != null && current.powerState != 1) writeCommandToDevice(powerOnCmd, deviceId)
            }, 400)
        }
    }

    /**
     * Queues a priority-80 read of the active session's command characteristic.
     */
    fun readCurrentState() {
        if (OTAService.isActive()) return
        val sess = activeSession() ?: return
        if (!sess.isReady || !sess.linkConnected) return
        val ch = sess.commandChar ?: return
        enqueueRead(sess.gatt ?: return, ch, 80)
    }

    // Requests the state of the device behind the given session address.
    fun readCurrentState(address: String) {
        // Goes through requestHomeDeviceState, so a status write is preferred over a read.
        if (OTAService.isActive()) return
        val sess = sessions[address] ?: return
        requestHomeDeviceState(sess.serialNumber ?: sess.connectedDeviceId ?: address)
    }

    // ==================== Favourites / Playlist ====================

    // Favourite-source labels are keyed by the session's connected device id when known.
    private fun favoriteSourceKey(deviceId: String): String {
        // The connected id when a session is found, else the id as given.
        val sess = sessionFor(deviceId)
        return sess?.connectedDeviceId ?: deviceId
    }

    /**
     * Falls back to the raw id for labels saved before a session existed.
     */
    fun favPlaySource(deviceId: String): String {
        val key = favoriteSourceKey(deviceId)
        return favPlaySources[key] ?: favPlaySources[deviceId] ?: ""
    }

    // Restores the label saved in SharedPreferences for this device.
    fun loadFavPlaySource(deviceId: String) {
        // Reads the key-based preference, then the raw-id one, then empty.
        val prefs = appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) ?: return
        val key = favoriteSourceKey(deviceId)
        favPlaySources[key] = prefs.getString("favPlaySource_$key",
            prefs.getString("favPlaySource_$deviceId", "")) ?: ""
    }

    // Updates the in-memory label on the main thread and persists it.
    private fun saveFavPlaySource(value: String, forDeviceId: String) {
        // Memory updates on the main looper; the preference write happens on the calling thread.
        val key = favoriteSourceKey(forDeviceId)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            favPlaySources[key] = value
        } else {
            mainHandler.post { favPlaySources[key] = value }
        }
        appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            ?.edit()?.putString("favPlaySource_$key", value)?.apply()
    }

    // Drops the pending favourite-list runnable and start guard for the session behind the key.
    fun cancelFavoriteStart(key: String) {
        // Resolves a key through the session map, then sessionFor, then uses it as an address.
        val address = sessions[key]?.peripheralAddress ?: sessionFor(key)?.peripheralAddress ?: key
        pendingFavListRunnables.remove(address)?.let { mainHandler.removeCallbacks(it) }
        favoriteStarts.remove(address)?.guard?.cancel()
    }

    /**
     * True while the start guard is pending on the same linked session. Otherwise it cancels the
     * start and, unless the device reports cycling, clears the source label.
     */
    fun isFavoritePlaybackStarting(deviceId: String): Boolean {
        val sess = sessionFor(deviceId) ?: return false
        val start = favoriteStarts[sess.peripheralAddress] ?: return false
        if (start.session === sess && sess.linkConnected &&
            start.guard.isPending(SystemClock.elapsedRealtime())
        ) {
            return true
        }
        cancelFavoriteStart(sess.peripheralAddress)
        // A device already cycling keeps its label.
        if (sess.currentDeviceState?.favCycling != 1) {
            saveFavPlaySource("", sess.connectedDeviceId ?: deviceId)
        }
        return false
    }

    /**
     * True while a start is pending or the device reports favorite cycling.
     */
    fun isPlaylistPlaybackActive(deviceId: String): Boolean =
        isFavoritePlaybackStarting(deviceId) || sessionFor(deviceId)?.currentDeviceState?.favCycling == 1

    // Mode commands (8+ byte payloads with mode < 100 or 200..236), 0xEF and the power toggle
    // end a pending favourite start.
    private fun cancelFavoriteStartForModeCommand(data: ByteArray, sess: DeviceSession) {
        val first = data.firstOrNull()?.toInt()?.and(0xff) ?: return
        // Examples: an 8-byte command with mode 0x05 cancels; one starting 0xF5 does not; 0xEF and
        // 0xFD cancel at any length.
        if (data.size >= 8 && (first < 100 || first in 200 until 237) || first == 239 || first == 253) {
            cancelFavoriteStart(sess.peripheralAddress)
        }
    }
    /**
     * Brake value of an open guarded request per address, for the UI.
     */
    val pendingBrakeTargets = SnapshotStateMap<String, Boolean>()
    /**
     * Error key per address, or per id when no session was found.
     */
    val brakeCommandErrors = SnapshotStateMap<String, String>()

    /**
     * Pending brake target of the device's session; null without a session.
     */
    fun brakeTarget(deviceId: String): Boolean? {
        val session = sessionFor(deviceId) ?: return null
        return pendingBrakeTargets[session.peripheralAddress]
    }

    /**
     * The error is looked up by session address, else by the raw id.
     */
    fun brakeError(deviceId: String): String? =
        brakeCommandErrors[sessionFor(deviceId)?.peripheralAddress ?: deviceId]

    // Resends the brake command until it is acknowledged, the owning link changes or attempts run out.
    private fun retryBrake(address: String, token: Int) {
        // A newer request with another token stops this retry chain.
        val request = brakeRequests[address]?.takeIf { it.token == token } ?: return
        val session = sessions[address]
        // Sends at most four times, one second apart, while the same session, gatt and link
        // remain.
        if (!OTAService.isActive && session != null && session === request.owner &&
            session.gatt === request.ownedGatt && session.isReady &&
            session.linkConnected && session.commandChar != null && request.attempts < 4
        ) {
            request.attempts += 1
            val commandChar = session.commandChar!!
            enqueueWrite(request.ownedGatt, commandChar, request.payload)
            Log.d("", "[BRAKE TX] addr=$address$token enabled=${request.desired} attempt=${request.attempts}")
            mainHandler.postDelayed({ retryBrake(address, token) }, 1000L)
            return
        }
        // After four sends, or a lost link, the request fails and its pending target is dropped.
        brakeCommandErrors[address] = "brake_switch_failed"
        brakeRequests.remove(address)
        pendingBrakeTargets.remove(address)
        deviceStateTick += 1
    }

    // Ack frame: F3 AC <enabled 0/1> <token hi> <token lo>
    private fun receiveBrakeAck(b: List<Int>, address: String, owner: DeviceSession) {
        // Only well-formed acks with enabled 0 or 1 are considered.
        if (b.size != 5 || b[0] != 0xF3 || b[1] != 0xAC || b[2] !in 0..1) return
        val request = brakeRequests[address] ?: return
        // Token is big-endian. Example: F3 AC 01 80 05 acks token 0x8005 with brake enabled.
        val token = (b[3] shl 8) or b[4]
        // Token, value, session and gatt must all match the open request.
        if (request.token == token && request.desired == (b[2] != 0) &&
            sessions[address] === owner && request.owner === owner &&
            owner.gatt === request.ownedGatt && owner.isReady
        ) {
            // The acknowledged value is published to the session and, for the active session,
            // globally.
            owner.currentDeviceState = owner.currentDeviceState?.copy(brakeEnabled = request.desired)
            owner.deviceBrakeEnabled = request.desired
            if (activeSession() === owner) {
                currentDeviceState = owner.currentDeviceState
                deviceBrakeEnabled = request.desired
            }
            brakeRequests.remove(address)
            brakeCommandErrors.remove(address)
            pendingBrakeTargets.remove(address)
            deviceStateTick += 1
            Log.d("", "[BRAKE ACK] addr=$address$token enabled=${request.desired}")
            // A state read follows so the rest of the UI catches up.
            readCurrentState(address)
        }
    }

    /**
     * Uploads up to 20 favorite entries and starts playback at startIdx: two empty writes, then
     * the header with the first eight entries. After 150 ms the entries from 8 and from 16 follow,
     * then the start command after 150 ms more, or at once with eight or fewer. Each step is
     * dropped once the start is replaced or the link changes.
     */
    fun sendFavoriteList(entries: List<ByteArray>, repeatCount: Int, startIdx: Int, source: String, deviceId: String? = null) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val snapshot = entries.map { it.copyOf() }
            val targetId = deviceId ?: activeDeviceId ?: return
            mainHandler.post { sendFavoriteList(snapshot, repeatCount, startIdx, source, targetId) }
            return
        }
        // Blank ids fall back to the active device, then the first ready session.
        val targetId = deviceId?.takeIf { it.isNotEmpty() }
            ?: activeDeviceId
            ?: sessions.values.firstOrNull { it.isReady }?.connectedDeviceId
            ?: return
        cancelFavoriteStart(targetId)
        // An empty list sends stop, subcommand 1.
        if (entries.isEmpty()) {
            sendFavoriteCommand(1, deviceId = targetId)
            return
        }
        val session = sessionFor(targetId) ?: return
        val g = session.gatt ?: return
        val c = session.commandChar ?: return
        if (!session.isReady || !session.linkConnected || OTAService.isActive) return
        val brakeKey = session.peripheralAddress
        // Only the first 20 entries are sent; the count byte reflects that.
        val snapshot = entries.take(20).map { it.copyOf() }
        // The guard starts its clock now; canSend stops every step once it expires or is replaced.
        val start = FavoriteStart(session, FavoritePlaybackStartGuard(SystemClock.elapsedRealtime()))
        favoriteStarts[brakeKey] = start
        saveFavPlaySource(source, session.connectedDeviceId ?: targetId)
        // True while this start is still the current one and its link is usable.
        fun canSend() = favoriteStarts[brakeKey] === start &&
            sessions[brakeKey] === session && session.gatt === g && session.isReady &&
            session.linkConnected && start.guard.isPending(SystemClock.elapsedRealtime())
        // A failed write ends the start and clears the source label.
        fun writeCurrent(payload: ByteArray) {
            if (!canSend()) return
            enqueueWrite(g, c, payload, onFinished = { ok ->
                if (!ok && favoriteStarts[brakeKey] === start) {
                    cancelFavoriteStart(brakeKey)
                    saveFavPlaySource("", session.connectedDeviceId ?: targetId)
                }
            }, canSend = ::canSend)
        }

        val count = snapshot.size
        // Header FB 07 with the entry count.
        val header = byteArrayOf(0xFB.toByte(), 0x07, count.toByte())
        val batch1 = snapshot.take(8).fold(byteArrayOf()) { acc, entry -> acc + entry }
        writeCurrent(byteArrayOf())
        writeCurrent(byteArrayOf())
        writeCurrent(header + batch1)
        // Batches: entries 8..15, then 16..19.
        val runnable = Runnable {
            if (!canSend()) return@Runnable
            if (count > 8) {
                val batch2 = snapshot.subList(8, minOf(16, count))
                    .fold(byteArrayOf()) { acc, entry -> acc + entry }
                writeCurrent(byteArrayOf() + batch2)
            }
            if (count > 16) {
                val batch3 = snapshot.subList(16, count).fold(byteArrayOf()) { acc, entry -> acc + entry }
                writeCurrent(byteArrayOf() + batch3)
            }
            val startRunnable = Runnable {
                if (!canSend()) return@Runnable
                pendingFavListRunnables.remove(brakeKey)
                // Start command FB 09 with the index clamped to the list. Example: five entries
                // with startIdx 9 sends index 4.
                enqueueWrite(g, c, byteArrayOf(0xFB.toByte(), 0x09, startIdx.coerceIn(0, count - 1).toByte()), onFinished = { ok ->
                    if (favoriteStarts[brakeKey] === start && sessions[brakeKey] === session && session.gatt === g) {
                        if (ok) {
                            // A successful start commits the guard and requests state.
                            start.guard.committed(SystemClock.elapsedRealtime())
                            readCurrentState(brakeKey)
                        } else {
                            cancelFavoriteStart(brakeKey)
                            saveFavPlaySource("", session.connectedDeviceId ?: targetId)
                        }
                    }
                }, canSend = ::canSend)
            }
            pendingFavListRunnables[brakeKey] = startRunnable
            mainHandler.postDelayed(startRunnable, if (count > 8) 150L else 0L)
        }
        // Stored so cancelFavoriteStart can remove the pending step.
        pendingFavListRunnables[brakeKey] = runnable
        mainHandler.postDelayed(runnable, 150L)
    }

    fun sendFavoriteJump(idx: Int, deviceId: String? = null) {
        // Jump command FB 03 with the index's low byte.
        val payload = byteArrayOf(0xFB.toByte(), 0x03, idx.toByte())
        if (deviceId != null) writeCommandToDevice(payload, deviceId) else writeCommand(payload)
    }

    // Only the low byte of value is sent; the remaining payload bytes are zero.
    fun sendFavoriteCommand(subcmd: Int, value: Int = 0, deviceId: String? = null) {
        // Goes to the given device, the active one, or the first ready session.
        val id = deviceId ?: activeDeviceId
            ?: sessions.values.firstOrNull { it.isReady }?.connectedDeviceId ?: return
        // Subcommands 1 and 2 also end any pending start and clear the source label.
        if (subcmd == 0x01 || subcmd == 0x02) {
            cancelFavoriteStart(id)
            saveFavPlaySource("", sessionFor(id)?.connectedDeviceId ?: id)
        }
        writeCommandToDevice(byteArrayOf(0xFB.toByte(), subcmd.toByte(),
            value.toByte(), 0, 0, 0, 0, 0), id)
    }

    // Subcommand 1 stops favourite playback, as the sheets' stop paths send it.
    fun bluFavoritesStop() = sendFavoriteCommand(1)

    // ── RSSI polling ─────────────────────────────────────────────
    fun startRSSITimer() {
        // Every three seconds it polls RSSI and requests state for each ready session. A failed
        // RSSI request marks the link down, and a second one in a row disconnects a non-active
        // device.
        stopRSSITimer()
        rssiFailCounts.clear()
        val runnable = object : Runnable {
            override fun run() {
                // Reposted before the work, so polling continues every three seconds.
                mainHandler.postDelayed(this, 3000)
                sessions.forEach { (id, session) ->
                    val g = session.gatt ?: return@forEach
                    if (g.readRemoteRssi()) {
                        rssiFailCounts[id] = 0
                        return@forEach
                    }
                    // A failed RSSI request marks the link down; a second consecutive
                    // failure disconnects a device that is not the active one.
                    session.linkConnected = false
                    // The link is marked down, RSSI and state cleared, and the OTA transport made
                    // unwritable.
                    session.currentRSSI = 0
                    session.currentDeviceState = null
                    session.otaTransport.markUnwritable()
                    rssiFailCounts[id] = (rssiFailCounts[id] ?: 0) + 1
                    // Disconnect only on exactly the second failure, and never for the active
                    // device or its session.
                    if (rssiFailCounts[id] == 2 && id != activeDeviceId &&
                        session !== activeDeviceId?.let { sessionFor(it) }
                    ) {
                        g.disconnect()
                        rssiFailCounts.remove(id)
                    }
                }
                sessions.forEach { (id, session) ->
                    if (session.isReady) readCurrentState(id)
                }
            }
        }
        mainHandler.postDelayed(runnable, 3000)
        rssiRunnable = runnable
        // The battery timer starts once and runs alongside.
        if (batteryRefreshRunnable == null) {
            startBatteryRefreshTimer()
        }
    }

    // Reads the state of every ready device shortly after start, then every 60 seconds.
    private fun startBatteryRefreshTimer() {
        // Requests state once after two seconds, then every 60 seconds; skipped during OTA.
        batteryRefreshRunnable?.let(mainHandler::removeCallbacks)
        mainHandler.postDelayed({
            if (!OTAService.isActive) {
                sessions.forEach { (id, session) -> if (session.isReady) readCurrentState(id) }
            }
        }, 2_000L)
        val batteryRunnable = object : Runnable {
            override fun run() {
                mainHandler.postDelayed(this, 60_000L)
                if (!OTAService.isActive) {
                    sessions.forEach { (id, session) -> if (session.isReady) readCurrentState(id) }
                }
            }
        }
        mainHandler.postDelayed(batteryRunnable, 60_000L)
        batteryRefreshRunnable = batteryRunnable
    }

    /**
     * Stops RSSI polling and the battery timer; the 2-second first read, if still pending, is not
     * removed.
     */
    fun stopRSSITimer() {
        rssiRunnable?.let { mainHandler.removeCallbacks(it) }
        rssiRunnable = null
        batteryRefreshRunnable?.let { mainHandler.removeCallbacks(it) }
        batteryRefreshRunnable = null
    }

    // ── Gyro / mount calibration ─────────────────────────────────
    fun setGyroConfig(threshold: Int, confirm: Int, holdMs: Int, deviceId: String? = null) {
        // F1 payload: big-endian threshold, confirm, big-endian hold time. Example: 1200, 3, 2000
        // gives F1 04 B0 03 07 D0.
        val payload = byteArrayOf(0xF1.toByte(), (threshold shr 8).toByte(), threshold.toByte(), confirm.toByte(), (holdMs shr 8).toByte(), holdMs.toByte())
        if (deviceId != null) writeCommandToDevice(payload, deviceId) else writeCommand(payload)
    }

    fun startGyroCalibration() {
        // A single F2 byte to the active device.
        writeCommand(byteArrayOf(0xF2.toByte()))
    }

    fun sendMountCalibration(dirCode: Int, calCmd: Int, deviceId: String? = null) {
        val s = if (deviceId != null) sessionFor(deviceId) else activeSession()
        // Without a session, defaults 1200, 3 and 2000 are used.
        val threshold = s?.deviceGyroThreshold ?: 1200
        val confirm = s?.deviceGyroConfirm ?: 3
        val holdMs = s?.deviceGyroHoldMs ?: 2000
        val payload = byteArrayOf(
            0xF1.toByte(),
            ((threshold shr 8) and 0xFF).toByte(),
            (threshold and 0xFF).toByte(),
            confirm.toByte(),
            ((holdMs shr 8) and 0xFF).toByte(),
            (holdMs and 0xFF).toByte(),
            dirCode.toByte(),
            calCmd.toByte(),
        )
        if (deviceId != null) writeCommandToDevice(payload, deviceId) else writeCommand(payload)
    }

    /**
     * Sends the F3 extended config. With bypassGuard, it becomes a tokened brake request that
     * retryBrake resends until acked. It fails at once when the session is not ready. Without the
     * guard it is a plain command.
     */
    fun setGyroExtConfig(sleepTimeoutMin: Int, fallDetect: Boolean, stillThreshold: Int, wakeThreshold: Int, wakeConfirmCnt: Int, autoOffMin: Int, deviceId: String? = null, brakeEnabled: Boolean? = null, bypassGuard: Boolean = false) {
        val target = deviceId ?: activeDeviceId
        val owner = target?.let(::sessionFor) ?: activeSession()
        val address = owner?.peripheralAddress
        // The last request counts only if it belongs to this session and gatt.
        val requestedBrake = address?.let { lastBrakeTargets[it]?.takeIf { request -> request.owner === owner && request.ownedGatt === owner?.gatt }?.desired }
        val pendingBrake = address?.let { pendingBrakeTargets[it] }
        // Pending request first, then the last owned request, the caller's value, the stored
        // per-device setting, and finally enabled.
        var brake = (pendingBrake ?: requestedBrake ?: brakeEnabled
            ?: target?.let { loadDeviceParams(it).brakeEnabled } ?: true).let { if (it) 1 else 0 }
        // Ten bytes: F3, sleep minutes, fall, still and wake thresholds big-endian, wake
        // confirmations, auto-off minutes, brake.
        val data = byteArrayOf(0xF3.toByte(), sleepTimeoutMin.toByte(), (if (fallDetect) 1 else 0).toByte(), (stillThreshold shr 8).toByte(), stillThreshold.toByte(), (wakeThreshold shr 8).toByte(), wakeThreshold.toByte(), wakeConfirmCnt.toByte(), autoOffMin.toByte(), brake.toByte())
        if (bypassGuard) {
            if (OTAService.isActive || owner == null || address == null || !owner.isReady || !owner.linkConnected || owner.gatt == null || owner.commandChar == null) {
                brakeCommandErrors[address ?: target.orEmpty()] = "brake_switch_failed"
                deviceStateTick++
                return
            }
            // Cycles 0x8001..0xFFFF. Example: 0 gives 0x8001, 0x8001 gives 0x8002, 0xFFFF wraps to
            // 0x8001.
            brakeRequestToken = ((brakeRequestToken and 0x7fff) % 0x7fff) + 1 or 0x8000
            // A guarded request uses the caller's explicit value rather than the pending one.
            if (brakeEnabled != null) brake = if (brakeEnabled) 1 else 0
            data[9] = brake.toByte()
            // Twelve bytes: the config plus the big-endian token the ack echoes.
            val commandData = data + byteArrayOf((brakeRequestToken shr 8).toByte(), brakeRequestToken.toByte())
            brakeRequests[address] = BrakeRequest(brakeRequestToken, brake != 0, owner, checkNotNull(owner.gatt), commandData)
            lastBrakeTargets[address] = checkNotNull(brakeRequests[address])
            brakeCommandErrors.remove(address)
            pendingBrakeTargets[address] = brake != 0
            target?.let { brakeCommandErrors.remove(it) }
            // The first send goes out now; later sends follow once a second until acked.
            retryBrake(address, brakeRequestToken)
        } else if (deviceId != null) {
            writeCommandToDevice(data, deviceId)
        } else {
            writeCommand(data)
        }
    }

    /**
     * Milliseconds become whole minutes; 300000 gives 5 and 59999 gives 0.
     */
    fun setGyroExt(deviceId: String?, stillThreshold: Int, wakeThreshold: Int, wakeConfirmCount: Int, sleepMs: Int, fallDetect: Boolean, autoOffMs: Int, brakeEnabled: Boolean) =
        setGyroExtConfig(sleepMs / 60_000, fallDetect, stillThreshold, wakeThreshold, wakeConfirmCount, autoOffMs / 60_000, deviceId, brakeEnabled)

    fun setHazard(enable: Boolean, deviceId: String? = null) {
        // F4 with 1 or 0.
        val data = byteArrayOf(0xF4.toByte(), if (enable) 1 else 0)
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    /**
     * Sends the F6 reboot and tracks the device as a control target waiting for reset. Once the
     * write is accepted, after 300 ms the session is invalidated, the target accepts
     * advertisements from after that point, and a scan and reconnect begin.
     */
    fun sendReboot(deviceId: String? = null) {
        if (OTAService.isActive || OTAService.state !is OTAState.Idle) return
        // Transport state is only touched from the main looper.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            mainHandler.post { sendReboot(deviceId) }
            return
        }
        val target = deviceId ?: activeDeviceId ?: return
        val state = appState ?: return
        val device = state.devices.firstOrNull { it.id == target || expectedSerial(it) == normalized(target) } ?: return
        val session = sessionFor(target) ?: return
        val gatt = session.gatt ?: return
        val command = session.commandChar ?: return
        if (!isDeviceReady(device)) return

        // afterNanos at its maximum while waiting for the reset.
        val rebootTarget = ControlReconnectTarget(
            device = device,
            generation = ++controlReconnectGeneration,
            afterNanos = Long.MAX_VALUE,
            waitingForReset = true,
        )
        controlReconnectTarget = rebootTarget
        // Queued targets for this device are dropped so none races the reboot.
        pendingConnectTargets.removeAll { controlMatches(rebootTarget, it.serial, it.device.address) }
        armControlReconnectTimeout(rebootTarget)

        var accepted = false
        val data = byteArrayOf(0xF6.toByte())
        // Runs when the write finishes. A write that failed and was never accepted releases the
        // target of the same generation.
        val onFinished: (Boolean) -> Unit = onFinished@{ status ->
            if (status || accepted) return@onFinished
            val pending = controlReconnectTarget ?: return@onFinished
            if (pending.generation != rebootTarget.generation) return@onFinished
            releaseControlReconnect(target)
        }
        val completed = {
            accepted = true
            val deadline = SystemClock.elapsedRealtimeNanos() + 300_000_000L
            Log.d(
                "",
                "[CONTROL_REBOOT] accepted serial=${expectedSerial(device)}; wait for fresh normal advertisement",
            )
            armControlReconnectTimeout(rebootTarget)
            // Reconnect from a later main-looper turn, not from inside the write callback.
            mainHandler.postDelayed(
                {
                    // Skipped if OTA took over or a newer target replaced this one.
                    if (OTAService.isActive || OTAService.state !is OTAState.Idle) return@postDelayed
                    val current = controlReconnectTarget ?: return@postDelayed
                    if (current.generation != rebootTarget.generation) return@postDelayed
                    // The session is invalidated only if it still holds the handle the reboot went
                    // through.
                    if (sessionFor(target)?.gatt === gatt) invalidateOtaTargetSession(target)
                    // The cut-off is the acceptance time plus 300 ms, now usable by
                    // freshAdvertisement.
                    controlReconnectTarget = rebootTarget.copy(afterNanos = deadline, waitingForReset = false)
                    normalAutoScanAllowed = true
                    startScan(false)
                    reconnectIfNeeded(device)
                },
                300L,
            )
            Unit
        }
        // Priority 90; onAccepted starts the reconnect plan.
        enqueueWrite(gatt, command, data, 90, onFinished = onFinished, onAccepted = completed)
    }

    fun sendPreviewCommand(mode: Int, speed: Int, brightness: Int, length: Int, r: Int, g: Int, b: Int, direction: Int, deviceId: String? = null) {
        // FC prefix and eight bytes, one per argument.
        val data = byteArrayOf(0xFC.toByte(), mode.toByte(), speed.toByte(), brightness.toByte(), length.toByte(), r.toByte(), g.toByte(), b.toByte(), direction.toByte())
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    fun setPppRole(role: Int, deviceId: String? = null) {
        val prefs = appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A zero id means none was stored yet.
        val appPairId = prefs?.getInt("appPairId", 0) ?: 0
        if (appPairId == 0) {
            // Stores a random id in 1..65534 when none exists.
            prefs?.edit()?.putInt("appPairId", (1..65534).random())?.apply()
        }
        val data = byteArrayOf()
        if (deviceId != null) {
            writeCommandToDevice(data, deviceId)
        } else {
            writeCommand(data)
        }
    }

    fun sendGroupSync(delayMs: Int) {
        writeCommand(byteArrayOf())
    }

    fun sendGroupSyncToAll(baseDelayMs: Int = 500) {
        sendGroupSync(baseDelayMs)
    }

    /**
     * Starts calibration on a ready, linked session when none is running. The current channel map,
     * from the session or stored settings, must be a permutation of 0, 1, 2; it is kept for
     * cancel.
     */
    fun startColorCalibration(deviceId: String? = null) {
        // Only one calibration at a time, and none while an OTA is running.
        if (OTAService.isActive || colorCalibrationDeviceId != null) return
        val session = if (deviceId != null) sessionFor(deviceId) else activeSession()
        if (session == null || !session.isReady || !session.linkConnected) return
        val id = session.connectedDeviceId ?: session.serialNumber ?: session.peripheralAddress
        val state = session.currentDeviceState
        val preserved = loadDeviceParams(id)
        val current = state?.let { intArrayOf(it.chMapR, it.chMapG, it.chMapB) }
            ?: intArrayOf(preserved.chMapR, preserved.chMapG, preserved.chMapB)
        // Example: 0,1,2 or 2,0,1 pass; 0,0,2 stops.
        if (current.toSet() != setOf(0, 1, 2)) return
        preCalibrationChannelMap = current
        colorCalibrationDeviceId = id
        colorCalibrationSession = session
        colorCalibrationGeneration += 1
        sendColorCalibrationCommand(byteArrayOf())
    }

    fun showCalibrationColor(colorValue: Int) {
        // FF, the color value and six zero bytes.
        sendColorCalibrationCommand(byteArrayOf(
            0xFF.toByte(), colorValue.toByte(), 0, 0, 0, 0, 0, 0))
    }

    fun saveCalibration(channelMap: IntArray) {
        // Accepts only a permutation of 0, 1, 2; otherwise it sends and saves nothing.
        if (channelMap.size != 3 || channelMap.toSet() != setOf(0, 1, 2)) return
        val data = byteArrayOf(0xFF.toByte(), 1.toByte(), channelMap[0].toByte(), channelMap[1].toByte(), channelMap[2].toByte(), 0, 0, 0)
        val id = colorCalibrationDeviceId
        val fromContext = id != null
        // During calibration it goes to the calibration session; otherwise to the active device.
        if (fromContext) sendColorCalibrationCommand(data) else writeCommand(data)
        (id ?: activeSession()?.connectedDeviceId ?: connectedDeviceId)?.let { resolvedId ->
            val params = loadDeviceParams(resolvedId)
            params.chMapR = channelMap[0]
            params.chMapG = channelMap[1]
            params.chMapB = channelMap[2]
            saveDeviceParams(resolvedId, params)
        }
        // The calibration context ends only when one was running.
        if (fromContext) clearColorCalibrationContext()
    }

    /**
     * Restores the map found at start, if one was saved, then ends the calibration.
     */
    fun cancelCalibration() {
        preCalibrationChannelMap?.let { map ->
            // Restore the map found at session start.
            sendColorCalibrationCommand(byteArrayOf(
                0xFF.toByte(), 1, map[0].toByte(), map[1].toByte(), map[2].toByte(), 0, 0, 0))
        }
        clearColorCalibrationContext()
    }

    /**
     * Ends a running calibration unless the OTA was for another device and the calibration session
     * is still live and registered for its device.
     */
    fun clearColorCalibrationAfterOTA(deviceId: String?) {
        val session = colorCalibrationSession ?: return
        // Keep the calibration only when the OTA concerns another device and the
        // calibration session is still live and still registered for its device.
        val unaffected = deviceId != colorCalibrationDeviceId &&
            deviceId?.let(::sessionFor) != session &&
            session.isReady && session.linkConnected &&
            sessionFor(colorCalibrationDeviceId.orEmpty()) == session
        if (!unaffected) clearColorCalibrationContext()
    }

    // Once the cleanup has completed for any identity of the device, the given (or stored)
    // mapping is reapplied; otherwise the mapping is reset to 1/0/2 and the cleanup is marked done.
    fun resetColorMappingAfterOTA(deviceId: String, savedChannelMap: IntArray? = null): IntArray? {
        // Returns null during OTA, without a ready linked session, or for an invalid map. On
        // success it sends the map and saves it under every id of the device.
        if (OTAService.isActive) return null
        clearColorCalibrationAfterOTA(deviceId)
        val session = sessionFor(deviceId) ?: return null
        if (!session.isReady || !session.linkConnected) return null
        val ids = listOfNotNull(deviceId, session.connectedDeviceId, session.serialNumber, session.peripheralAddress)
            .filter { it.isNotBlank() }
            .distinct()
        // Cleanup counts as done if any id of the device has it.
        val defaultApplied = ids.any { id -> loadDeviceParams(id).rgbCalibrationCleanupCompleted }
        val params = loadDeviceParams(deviceId)
        val finalMap = if (defaultApplied) {
            savedChannelMap ?: intArrayOf(params.chMapR, params.chMapG, params.chMapB)
        } else {
            // Without cleanup done, the map is 1, 0, 2.
            intArrayOf(1, 0, 2)
        }
        if (finalMap.size != 3 || finalMap.toSet() != setOf(0, 1, 2)) return null
        writeCommandToDevice(byteArrayOf(
            0xFF.toByte(), 1, finalMap[0].toByte(),
            finalMap[1].toByte(), finalMap[2].toByte(), 0, 0, 0), deviceId)
        // Saved under every id, with the cleanup mark, so later calls reapply the stored map.
        ids.forEach { id ->
            val params = loadDeviceParams(id)
            params.chMapR = finalMap[0]
            params.chMapG = finalMap[1]
            params.chMapB = finalMap[2]
            params.rgbCalibrationCleanupCompleted = true
            saveDeviceParams(id, params)
        }
        return finalMap.copyOf()
    }

    /** Device whose debug packets are currently handled, or `null` when debug mode is off. */
    var debugEnabledDeviceId: String? = null

    /**
     * Sends only while the calibration session is still the device's session and ready; otherwise
     * the command is dropped.
     */
    private fun sendColorCalibrationCommand(data: ByteArray) {
        val deviceId = colorCalibrationDeviceId ?: return
        val calibrationSession = colorCalibrationSession ?: return
        if (OTAService.isActive() || sessionFor(deviceId) !== calibrationSession || !calibrationSession.isReady || !calibrationSession.linkConnected) {
            return
        }
        writeCommandToDevice(data, deviceId)
    }

    /**
     * Ends the calibration and bumps the generation.
     */
    private fun clearColorCalibrationContext() {
        colorCalibrationDeviceId = null
        colorCalibrationSession = null
        preCalibrationChannelMap = null
        colorCalibrationGeneration += 1
    }

    /** Returns `true` when the service is ready and the connection state is [BleConnectionState.Connected]. */
    fun isConnected(): Boolean = isReady && connectionState is BleConnectionState.Connected

    /** Enable or disable Debug mode on the peripheral for [deviceId], and remember
     *  the device locally so packet parsing knows which device the debug stream belongs to. */
    fun sendDebugToggle(enabled: Boolean, deviceId: String) {
        // Byte -7 is 0xF9. The local debug device is remembered whatever the write does.
        writeCommandToDevice(byteArrayOf(-7, if (enabled) 1 else 0), deviceId)
        debugEnabledDeviceId = if (enabled) deviceId else null
        Log.d(TAG, "[Debug] sendDebugToggle enabled=$enabled deviceId=$deviceId debugEnabledDeviceId=$debugEnabledDeviceId")
    }

    /**
     * Parses debug packets by type byte 1. Type 2 is always accepted; other types only from the
     * device with debug mode on. Type 0 carries device info, 1 a record, 3 a brake diagnostic.
     */
    private fun handleDebugPacket(bytes: ByteArray, address: String) {
        if (bytes.size < 2) return
        val u = bytes.map { it.toInt() and 0xff }
        Log.d(TAG, "[Debug] packet received: count=${bytes.size} type=0x${u[1].toString(16)} address=$address")
        val packetSession = sessionForAddress(address)
        val packetDeviceId = packetSession.connectedDeviceId?.takeIf { it.isNotBlank() } ?: address
        // Type 2 packets are always handled; all others only for the device with debug mode enabled.
        if (u[1] != 2 && packetDeviceId != debugEnabledDeviceId && address != debugEnabledDeviceId) return
        // Tells the log store which device the stream belongs to.
        if (u[1] != 2) DebugLogStore.setDevice(packetDeviceId)
        when (u[1]) {
            // Device info needs 22 bytes. The text fields drop zero bytes before decoding.
            0 -> {
                // Device info
                if (bytes.size < 22) return
                val deviceId = bytes.drop(2).take(8)
                    .filter { it != 0.toByte() }
                    .toByteArray()
                    .toString(Charsets.US_ASCII)
                // MAC from bytes 10-15, e.g. "AA:BB:CC:DD:EE:FF".
                val macAddress = (10 until 16).joinToString(":") { "%02X".format(u[it]) }
                val zone1Firmware = bytes.drop(16).take(3)
                    .filter { it != 0.toByte() }
                    .toByteArray()
                    .toString(Charsets.US_ASCII)
                // Version from bytes 19-21; missing bytes become 0.
                val firmwareVersion = "${u[19]}.${if (bytes.size > 20) u[20] else 0}.${if (bytes.size > 21) u[21] else 0}"
                DebugLogStore.setDeviceInfo(
                    DebugDeviceInfo(deviceId, macAddress, zone1Firmware, firmwareVersion)
                )
            }
            1 -> {
                // Debug record
                if (bytes.size < 22) return
                // Big-endian unsigned from bytes 20-21.
                val chamberTemp = ((u[20] and 0xff).toLong() shl 8) or ((u[21] and 0xff).toLong())
                val record =
                    DebugRecord(
                        timestampMs = System.currentTimeMillis(),
                        btState = u[2],
                        btRssi = readI16(u, 3),
                        btVolt = u16(u, 5),
                        tempSet = readI16(u, 7),
                        tempCurrent = readI16(u, 9),
                        btCurrent = readI16(u, 11),
                        chamberRegulated = u[13] != 0,
                        detected = u[14] != 0,
                        cbVolt = u16(u, 15),
                        cbState = u[17],
                        backgroundLighting = u[18] != 0,
                        boostSeconds = u[19],
                        chamberTempUnit = chamberTemp,
                        chamberState =
                            if (bytes.size >= 23) u[22]
                            else 0, // absent in shorter packets
                        cbTempSet =
                            if (bytes.size >= 30) readI16(u, 23)
                            else 0, // absent in shorter packets
                        lsState =
                            if (bytes.size >= 30) readI16(u, 25)
                            else 0, // absent in shorter packets
                        mainControllerState =
                            if (bytes.size >= 30) readI16(u, 27)
                            else 0, // absent in shorter packets
                        mainControllerRssi =
                            if (bytes.size >= 30) u[29]
                            else 0, // absent in shorter packets
                        cbBoostCount =
                            if (bytes.size >= 32) u[30] and 0xff
                            else 0, // absent in shorter packets
                        cbPresetCount =
                            if (bytes.size >= 32) u[31] and 0xff
                            else 0, // absent in shorter packets
                        deviceId = packetDeviceId,
                    )
                DebugLogStore.append(record, packetSession)
            }
            3 -> {
                // Brake diagnostic: 20-byte packets, or 23+ byte packets that add
                // the fields from bytes 20..22.
                if (bytes.size != 20 && bytes.size < 23) return
                // Brake diagnostic fields; the two extras appear only in 23+ byte packets.
                DebugLogStore.attachBrakeDiagnostic(
                    BrakeDiagnostic(
                        deviceId = packetDeviceId,
                        boostTimerSeconds = if (bytes.size >= 23) u[20] else null,
                        cbOffTimerTicks = if (bytes.size >= 23) readU16Unmasked(u, 21).toLong() else null,
                        timerTicks = u[3],
                        activatePeakCurrentTicks = readU16Unmasked(u, 6),
                        activateMeanCurrentTicks = readU16Unmasked(u, 8),
                        releaseMeanCurrentTicks = readI16Unmasked(u, 10),
                        activateChargeTicks = readI16Unmasked(u, 12),
                        lightningCurrentAfterBrake = u[14],
                        rssi = u[2],
                        focStatus = u[4] and 3,
                        controllerTemp = u[5],
                        releaseChargeTicks = readU16Unmasked(u, 16),
                        releasePeakCurrentTicks = readI16Unmasked(u, 18),
                        controllerState = u[15],
                    ),
                    packetSession,
                )
            }
        }
    }

    /**
     * Big-endian unsigned; 0x01 0x2C gives 300.
     */
    private fun u16(u: List<Int>, index: Int) = ((u[index] and 0xff) shl 8) or (u[index + 1] and 0xff)

    /**
     * Big-endian signed; 0xFF 0xFE gives 65534, then -2.
     */
    private fun readI16(list: List<Int>, index: Int): Short {
        val u16 = ((list[index] and 0xff) shl 8) or (list[index + 1] and 0xff)
        return (if (u16 > Short.MAX_VALUE) u16 - 65536 else u16).toShort()
    }

    /**
     * Assumes each list value is 0..255, as the byte lists above hold.
     */
    private fun readU16Unmasked(list: List<Int>, index: Int) = (list[index] shl 8) or list[index + 1]

    /**
     * Same pair, read as a signed 16-bit value.
     */
    private fun readI16Unmasked(list: List<Int>, index: Int) = readU16Unmasked(list, index).toShort().toInt()

    /**
     * 201 is the status enqueueWrite maps to BUSY.
     */
    private fun isTransientWriteError(rc: Int) = rc == 201

    /**
     * Open guarded brake request: token, desired value, owning session and gatt, the payload sent
     * and attempts made.
     */
    internal data class BrakeRequest(
        val token: Int,
        val desired: Boolean,
        val owner: DeviceSession,
        val ownedGatt: BluetoothGatt,
        var payload: ByteArray,
        var attempts: Int = 0,
    )

    /**
     * Device the user asked to control: its generation, the cut-off for fresh advertisements, and
     * whether it is waiting for a reset.
     */
    internal data class ControlReconnectTarget(
        val device: DeviceModel,
        val generation: Int,
        val afterNanos: Long,
        val waitingForReset: Boolean = false,
    )

    /**
     * A pending favorite start: the session it began on and the guard that times it.
     */
    internal data class FavoriteStart(
        val session: DeviceSession,
        val guard: FavoritePlaybackStartGuard,
    )
}
