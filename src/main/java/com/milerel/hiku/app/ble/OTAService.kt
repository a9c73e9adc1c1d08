/*
 * Runs a two-phase Bluetooth LE firmware update from one process-wide object whose fields hold the
 * update's progress. GATT callbacks and runnables posted to a main-looper handler move it forward.
 * Phase 1 connects to the running device, writes a start command and takes the disconnect that
 * follows as the device rebooting into its bootloader. Phase 2 scans for the bootloader, connects,
 * negotiates MTU and subscribes to responses. It then sends each partition as an address, size and
 * CRC header followed by MTU-sized chunks, paced by responses and flow-control bytes. After the
 * reboot command it reconnects to the device and replays the device's saved settings.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.milerel.hiku.app.t
import com.milerel.hiku.app.device.ColorPreset
import com.milerel.hiku.app.device.DeviceAllParams
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.brakeEffects
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.musicEffects
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.network.ApiService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * OTA GATT identifiers:
 *   - OTA data service: 5833FF01
 *   - OTA command char: 5833FF02
 *   - OTA response char: 5833FF03
 *   - OTA data char: 5833FF04
 */

internal val OTA_SVC_UUID: UUID = UUID.fromString("5833FF01-9B8B-5191-6142-22A4536EF123")
internal val OTA_CMD_UUID: UUID = UUID.fromString("5833FF02-9B8B-5191-6142-22A4536EF123")
internal val OTA_RESP_UUID: UUID = UUID.fromString("5833FF03-9B8B-5191-6142-22A4536EF123")
internal val OTA_DATA_UUID: UUID = UUID.fromString("5833FF04-9B8B-5191-6142-22A4536EF123")
/**
 * Standard client characteristic configuration descriptor. Writing the enable-notification value
 * to it makes the response characteristic push notifications; both phases do this before they
 * expect responses.
 */
private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

// OTA commands
internal const val OTA_CMD_START_OTA: Byte = 0x01
/**
 * Phase 2 opcodes go in the first byte of a command packet: START opens the session,
 * PARTITION_INFO announces one partition and REBOOT ends it. writeWithResponse records that first
 * byte, so the confirmation of the REBOOT write can be recognised as the success signal.
 */
private const val OTA_CMD_PARTITION_INFO: Byte = 0x02
private const val OTA_CMD_REBOOT: Byte = 0x04

// Response commands
private const val OTA_RSP_START_OTA: Byte = 0x81.toByte()
/**
 * Response opcodes are read from the second byte of a notification, after a status byte.
 * handlePhase2Response masks them with 0xFF before comparing, because Kotlin bytes are signed:
 * 0x81 stored as a Byte is -127, while the masked notification byte is 129.
 */
private const val OTA_RSP_PARTITION_INFO: Byte = 0x84.toByte()
private const val OTA_RSP_BLOCK_BURST: Byte = 0x87.toByte()
private const val OTA_RSP_BLOCK_COMPLETE: Byte = 0x88.toByte()
private const val OTA_RSP_PARTITION_COMPLETE: Byte = 0x85.toByte()
private const val OTA_RSP_OTA_COMPLETE: Byte = 0x83.toByte()

// App-layer OTA protocol ops
private const val OTAAPP_CMD_START_OTA: Byte = 0x01
/**
 * Phase 1 start packet is exactly these two bytes, [OTAAPP_CMD_START_OTA, OTA_MODE_OTA], written
 * to the running firmware's command characteristic rather than to the bootloader.
 */
private const val OTA_MODE_OTA: Byte = 0x02

/** Minimum time between consecutive OTA data writes (ms). */
private const val DATA_WRITE_INTERVAL_MS: Long = 10

/** Maximum number of Phase 2 connection retry attempts. */
private const val MAX_PHASE2_CONNECT_ATTEMPTS: Int = 3

/**
 * Single shared instance, so every field below is global update state and only one update can run
 * at a time; startOTA ignores a second call while isActive is true. Callbacks and handler
 * runnables read and write these fields without locks.
 */
object OTAService {

    /**
     * One contiguous firmware slice. flashAddr is where the bootloader stores it and runAddr where
     * it runs; app slices use the same value for both, while OTP slices from parseHexData get
     * flashAddr packed upward from zero and keep their real address in runAddr.
     */
    private data class Partition(val flashAddr: Int, val runAddr: Int, val data: ByteArray) {
        /**
         * Hand-written equality compares the byte contents; a data class with a ByteArray field
         * would otherwise compare array identity, so two partitions with equal bytes would differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Partition) return false
            return flashAddr == other.flashAddr && runAddr == other.runAddr && data.contentEquals(other.data)
        }

        override fun hashCode(): Int = flashAddr + runAddr + data.contentHashCode()
    }

    /**
     * Version, beta sequence and channel are set by the caller before startOTA and carried
     * unchanged through the transfer. commitPendingFirmware records them once the device is back,
     * then resets them to null, -1 and PRODUCTION.
     */
    private var pendingFirmwareVersion: String? = null
    private var pendingFirmwareBetaSeq: Int = -1
    /**
     * Drops only the reference to the raw image; partitions built from it stay in place until
     * cancel empties them.
     */
    fun clearBinData() { binData = null }
    // Channel of the firmware being installed.
    private var pendingFirmwareChannel: ApiService.FirmwareChannel = ApiService.FirmwareChannel.PRODUCTION
    fun setPendingFirmwareVersion(version: String?) { pendingFirmwareVersion = version }
    fun setPendingFirmwareBetaSeq(betaSeq: Int) { pendingFirmwareBetaSeq = betaSeq }
    fun setPendingFirmwareChannel(channel: ApiService.FirmwareChannel) { pendingFirmwareChannel = channel }

    // ─── State ───────────────────────────────────────────────────────────────────

    var state by mutableStateOf<OTAState>(OTAState.Idle)

    /**
     * Observable results published by commitPendingFirmware once the restore finishes. The version
     * is reset to null at each startOTA, while channel and beta sequence keep their last values
     * until the next commit.
     */
    var completedFirmwareVersion by mutableStateOf<String?>(null)
        private set
    var completedFirmwareChannel by mutableStateOf(ApiService.FirmwareChannel.PRODUCTION)
        private set
    var completedFirmwareBetaSeq by mutableStateOf(-1)
        private set
    /**
     * IO scope for the install report sent after commit. SupervisorJob keeps one failed report
     * from cancelling later launches, and each launch also catches its own failure.
     */
    private val reportScope = CoroutineScope(
        Dispatchers.IO + SupervisorJob()
    )

    // Firmware binary split into partitions
    private var partitions: List<Partition> = emptyList()
    private var binData: ByteArray? = null

    // Phase2 transfer parameters
    internal var mtu: Int = 20                 // negotiated MTU
    internal var burstSize: Int = 8            // packets per block
    /**
     * Reset to 8 × 247 = 1976 on each bootloader connect and recomputed from the negotiated MTU in
     * onMtuChanged and sendBlockData. The block offsets in handlePhase2Response use their own (mtu
     * − 3) × burstSize figure instead.
     */
    internal var blockSize: Int = 0            // bytes per block (burstSize * mtu)
    /**
     * Index of the partition being sent. Reaching partitions.size means every partition is done,
     * and drainPendingSend, sendBlockData and sendPartitionInfo return early in that case.
     */
    private var currentPartitionIdx: Int = 0
    /**
     * Running byte count across the whole image, used for progress as sentBytes / totalBytes.
     * Minus the sizes of earlier partitions it also gives the offset inside the current partition
     * where the last block started.
     */
    private var sentBytes: Int = 0
    private var totalBytes: Int = 0
    internal var pendingSendOffset: Int? = null      // next byte offset to write in the current partition
    internal var dataWriteInFlight: Int = 0           // bytes written but unconfirmed
    internal var dataWriteInFlightOffset: Int? = null // offset where in-flight write started
    private var flowPaused: Boolean = false           // firmware flow control (0x41 pause / 0x40 resume)
    private var dataRetryScheduled: Boolean = false   // dedup guard — prevents parallel retry chains
    private var dataSendGeneration: Int = 0            // incremented on reset — stale callbacks check this
    /**
     * Wall-clock time of the last accepted data write or block restart; stallWatchdog logs the
     * idle time measured from it.
     */
    internal var lastDataWriteAt: Long = 0L

    /**
     * deviceId is the id the caller passed. savedDeviceId is resolved from that id's session or
     * from BleService's connected device, and it is the id used for bootloader serial matching,
     * the settings restore and the firmware commit.
     */
    private var deviceId: String? = null
    private var savedDeviceId: String? = null
    /**
     * Main-looper handler for the delays and timeouts in this object, so posted runnables run one
     * after another on the main thread. cancel and the recovery path remove them by reference,
     * which is why several are kept in fields.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    // GATT + characteristics
    private var phase1Gatt: BluetoothGatt? = null
    /**
     * Current bootloader connection. Callbacks compare their gatt to it by identity to drop events
     * from a connection that was closed or replaced during recovery.
     */
    internal var phase2Gatt: BluetoothGatt? = null
    private var cmdChar: BluetoothGattCharacteristic? = null
    private var rspChar: BluetoothGattCharacteristic? = null
    private var dataChar: BluetoothGattCharacteristic? = null
    /**
     * Bootloader characteristics found by Phase 2 service discovery. They are cleared on recovery
     * and looked up again after every reconnect, because a new connection has new objects.
     */
    internal var bootloaderCmdChar: BluetoothGattCharacteristic? = null
    internal var bootloaderRspChar: BluetoothGattCharacteristic? = null
    internal var bootloaderDataChar: BluetoothGattCharacteristic? = null

    private var bluetoothAdapter: BluetoothAdapter? = null
    internal var bluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * Partial wake lock held from startOTA until the update ends, fails or is cancelled.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var appContext: Context? = null
    /**
     * True from an accepted startOTA until the update fails, is cancelled or reaches
     * finishSuccess. Most callbacks return as soon as it is false, which is how a finished or
     * failed run stops reacting to late events.
     */
    var isActive = false
        private set
    /**
     * Function form of isActive. The JvmName keeps it apart from the property getter, which
     * already has the JVM name isActive().
     */
    @JvmName("isActiveNow") fun isActive(): Boolean = isActive
    /**
     * Phase 2 progress flags, all reset by startPhase2 and completePhase2Recovery. They stop the
     * MTU request, service discovery, CCCD write and START from happening twice when both a
     * callback and its fallback timer fire.
     */
    internal var phase2NotifySubscribed = false
    internal var phase2StartSent = false
    internal var phase2ServicesDiscovered = false
    internal var phase2MtuRequested = false
    internal var phase2MtuDone = false
    private var phase2ScanTimeout: Runnable? = null
    /**
     * Set by the first shared-scanner result seen in Phase2Scanning. startPhase2 reuses the shared
     * scanner only when this is true, and otherwise starts its own scan.
     */
    private var sharedScanObserved = false
    private var phase2ThrottleRetry: Runnable? = null
    private var scanResultCount = 0
    /**
     * Allows two reconnects before START. The check runs before the increment, so requests one and
     * two proceed and the third fails the update.
     */
    private const val MAX_PRE_START_RECONNECTS = 2
    private var preStartReconnectCount = 0
    /**
     * True between requestPhase2ReconnectBeforeStart and completePhase2Recovery. While it is set,
     * Phase 2 callbacks for the current connection are ignored and a disconnect callback routes
     * into completePhase2Recovery.
     */
    internal var phase2RecoveryPending = false
    private var phase2RecoveryFallback: Runnable? = null
    private var partitionResendCount = 0  // retry counter for 68 87 timeout
    internal var connectTimeout: Runnable? = null
    private var flowResumeTimeout: Runnable? = null
    private var commandResponseTimeout: Runnable? = null
    /**
     * Response opcode that the armed command timeout is waiting for. A successful response with
     * this opcode clears the timeout, and any other opcode leaves it running.
     */
    private var expectedCommandResponse: Int? = null
    /**
     * Per-partition write count and start time, used only in the partition-complete and stall log
     * lines.
     */
    private var partitionWriteCount = 0
    private var partitionStartAt: Long = 0L

    // Connect retry counter
    internal var phase2ConnectAttempts = 0

    // Pre-OTA params saved for post-update restore
    private var preOTAParams: DeviceAllParams? = null

    // ─── Shared scan result handler ──────────────────────────────────────────────
    /** Called by BleService when the shared scanner reports a result during Phase2Scanning. */
    fun onSharedScanResult(result: android.bluetooth.le.ScanResult) {
        // Results are forwarded only while this update is scanning for the bootloader; at any
        // other time the shared scanner's results belong to BleService.
        if (!isActive) return
        if (state !is OTAState.Phase2Scanning) return
        // The first forwarded result proves the shared scan is delivering results, which
        // startPhase2 needs before it relies on that scanner instead of starting its own.
        if (!sharedScanObserved) {
            sharedScanObserved = true
            Log.d("OTA2", "shared scanner liveness confirmed by first Phase2 callback")
        }
        // Passes the result through the same matching as the dedicated scanner, so both scan
        // sources choose the bootloader by the same rules.
        scanCallback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    /** Called by BleService when shared BLE scan fails */
    fun onSharedScanFailed(errorCode: Int) {
        if (!isActive) return
        if (state !is OTAState.Phase2Scanning) return
        Log.e("OTA2", "shared BLE scan failed with errorCode=$errorCode")
        // Retry with the dedicated scanner after a delay
        mainHandler.postDelayed({
            if (isActive && state is OTAState.Phase2Scanning
                && !com.milerel.hiku.app.ble.BleService.isScanning) {
                val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                bluetoothLeScanner?.startScan(null, settings, scanCallback)
            }
        }, 5000)
    }

    // ─── Setup ───────────────────────────────────────────────────────────────────

    fun init(context: Context) {
        // Keeps the application context, which outlives any caller's Activity. It is used for the
        // GATT connects, the wake lock and the shared preferences.
        appContext = context.applicationContext
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = bm?.adapter
        // The scanner can be null here, for example with Bluetooth off; startPhase2 fetches it
        // again before it scans.
        bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
    }

    /**
     * Entry point. Records the image and target, snapshots settings for the later restore, parses
     * the image, detaches the device from BleService and starts the Phase 1 connect 500 ms later.
     * A failure before the connect sets Failed, clears isActive and releases the wake lock; a call
     * while already active is ignored.
     */
    fun startOTA(data: ByteArray, deviceId: String?) {
        if (isActive) {
            Log.w("OTA", "startOTA: already active (dev=${this.deviceId}), ignoring duplicate start for new=$deviceId")
            return
        }
        binData = data
        this.deviceId = deviceId
        val targetSession = if (deviceId != null) BleService.sessionFor(deviceId) else null
        // Resolves the OTA id in this order: the connected id of the caller's session, then the
        // caller's id. When no id is given, BleService's connected id is used. For example,
        // deviceId "A" whose session reports connected id "B" gives "B".
        val otaDeviceId = targetSession?.connectedDeviceId ?: if (deviceId == null) BleService.connectedDeviceId else deviceId
        savedDeviceId = otaDeviceId
        completedFirmwareVersion = null
        isActive = true
        preStartReconnectCount = 0
        phase2RecoveryPending = false

        // Acquires the wake lock with a 10-minute cap (10 × 60 × 1000 ms), so it lapses by itself
        // even if no release is reached. A lock still held from an earlier run is kept rather than
        // taken twice.
        if (wakeLock?.isHeld != true) {
            wakeLock = (appContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hiku:ota")
            wakeLock?.acquire(10 * 60 * 1000L)
            Log.d("OTA", "WakeLock acquired")
        }

        state = OTAState.Phase1Connecting

        // Save pre-OTA params from disk for restore after update
        otaDeviceId?.let { devId ->
            loadDeviceParams(devId)?.let { p ->
                p.gyroThreshold = BleService.deviceGyroThreshold
                p.gyroConfirm = BleService.deviceGyroConfirm
                p.gyroHoldMs = BleService.deviceGyroHoldMs
                p.sleepTimeoutMin = BleService.deviceSleepMin
                p.fallDetectEnabled = BleService.deviceFallEnabled
                p.hazardEnabled = BleService.deviceHazardEnabled
                p.brakeEnabled = BleService.deviceBrakeEnabled
                p.stillThreshold = BleService.deviceStillThreshold
                p.wakeThreshold = BleService.deviceWakeThreshold
                // Keeps a copy in memory and also saves the merged values to disk, so the restore
                // has the live values whichever source it later reads.
                preOTAParams = p.copy()
                saveDeviceParams(devId, p)  // persist to disk too
                Log.d("OTA", "saved params before OTA for $devId")
            }
        }

        // Parsing fills partitions and totalBytes. It runs before the device is detached from
        // BleService, so a bad image fails without dropping the existing connection.
        if (!parseBinData(data)) {
            state = OTAState.Failed(t("firmware_format_error"))
            isActive = false
            releaseWakeLock()
            return
        }

        // For a given id, the target device is found in this order: that session's GATT, then any
        // session with the id's recorded address, then the legacy single GATT if its address
        // matches the id. With no id, the legacy GATT is used as it is.
        val targetDevice = if (deviceId != null) {
            BleService.sessionFor(deviceId)?.gatt?.device
                ?: BleService.addressFor(deviceId)?.let { address ->
                    BleService.sessions.values.firstOrNull { it.peripheralAddress == address }?.gatt?.device
                }
                // Fall back to the legacy GATT only when its address belongs to this device.
                ?: BleService.gatt?.device?.takeIf {
                    BleService.sessionFor(deviceId)?.peripheralAddress == it.address ||
                        BleService.addressFor(deviceId) == it.address
                }
        } else {
            BleService.gatt?.device
        }
        if (targetDevice == null) {
            state = OTAState.Failed(t("device_not_connected"))
            isActive = false
            releaseWakeLock()
            return
        }

        // Hand the target over to OTA and invalidate its regular session.
        BleService.pauseForOTA()
        // The owning session is found by id or by GATT device and invalidated under its connected
        // id, else its serial, else the given id. Without an owning session, the legacy GATT is
        // disconnected and closed here, so that Phase 1 opens its own connection.
        val ownerSession = deviceId?.let { BleService.sessionFor(it) }
            ?: BleService.sessions.values.firstOrNull { it.gatt?.device == targetDevice }
        if (ownerSession != null) {
            val semanticOwnerId = ownerSession.connectedDeviceId
                ?: ownerSession.serialNumber
                ?: deviceId
            BleService.invalidateOtaTargetSession(semanticOwnerId)
        } else {
            BleService.invalidateOtaTargetSession(deviceId)
            BleService.markCurrentDeviceDisconnected()
            try { BleService.gatt?.disconnect() } catch (_: Throwable) {}
            try { BleService.gatt?.close() } catch (_: Throwable) {}
        }

        // Delay before Phase1 GATT connect
        mainHandler.postDelayed({
            // autoConnect false makes a direct connect attempt, and TRANSPORT_LE keeps it on
            // Bluetooth LE. Phase 1 events then go to phase1Callback.
            targetDevice.connectGatt(appContext, false, phase1Callback, BluetoothDevice.TRANSPORT_LE)
        }, 500)
    }

    /**
     * Stops everything: timers, the dedicated scan, both GATT connections and all Phase 2 flags,
     * then sets Idle. Phase 1 failure paths call it before setting Failed, because cancel sets
     * Idle itself and would otherwise overwrite the error.
     */
    fun cancel() {
        isActive = false
        releaseWakeLock()
        phase2ScanTimeout?.let { mainHandler.removeCallbacks(it) }
        phase2ThrottleRetry?.let { mainHandler.removeCallbacks(it) }
        bootloaderSelectWork?.let { mainHandler.removeCallbacks(it) }
        connectTimeout?.let { mainHandler.removeCallbacks(it) }
        phase2RecoveryFallback?.let { mainHandler.removeCallbacks(it) }
        flowResumeTimeout?.let { mainHandler.removeCallbacks(it) }
        commandResponseTimeout?.let { mainHandler.removeCallbacks(it) }
        bootloaderCandidates.clear()
        bluetoothLeScanner?.stopScan(scanCallback)
        try { phase1Gatt?.disconnect() } catch (_: Exception) {}
        try { phase1Gatt?.close() } catch (_: Exception) {}
        try { phase2Gatt?.disconnect() } catch (_: Exception) {}
        try { phase2Gatt?.close() } catch (_: Exception) {}
        phase1Gatt = null; phase2Gatt = null
        cmdChar = null; rspChar = null; dataChar = null
        bootloaderCmdChar = null; bootloaderRspChar = null; bootloaderDataChar = null
        phase2NotifySubscribed = false; phase2StartSent = false; phase2ServicesDiscovered = false
        phase2MtuRequested = false; phase2MtuDone = false
        sharedScanObserved = false
        phase2ThrottleRetry?.let { mainHandler.removeCallbacks(it) }
        phase2ThrottleRetry = null
        phase2RecoveryFallback = null
        flowResumeTimeout = null
        commandResponseTimeout = null
        expectedCommandResponse = null
        activeCmdCode = null
        phase2RecoveryPending = false
        pendingSendOffset = null; dataWriteInFlight = 0; dataWriteInFlightOffset = null
        partitions = emptyList()
        state = OTAState.Idle
    }

    /**
     * Releases only a lock that is held and then nulls the field, so repeated calls after the
     * first do nothing.
     */
    private fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            Log.d("OTA", "WakeLock released")
        }
        wakeLock = null
    }

    /**
     * Recovers a Phase 2 link that stalled before START by dropping it and rescanning; after
     * START, or after two earlier recoveries, it fails the update instead. It stops the data
     * timers, makes queued drains stale, resets the transfer position, disconnects, and lets the
     * disconnect callback or a 2.5 s fallback call completePhase2Recovery.
     */
    internal fun requestPhase2ReconnectBeforeStart(reason: String) {
        // Returns while a recovery is pending, so a timeout and a disconnect that arrive together
        // start only one recovery.
        if (!isActive || phase2RecoveryPending) return
        // Requests made during the transfer, such as the flow resume timeout or a partition
        // timeout, end in this branch, because phase2StartSent is already true by then.
        if (phase2StartSent) {
            // Once START was sent, the link is not re-established; the OTA fails instead.
            Log.e("OTA2", "single-bank OTA stalled after START; failing: $reason")
            state = OTAState.Failed(t("transport_disconnected"))
            isActive = false; releaseWakeLock()
            return
        }
        if (preStartReconnectCount >= MAX_PRE_START_RECONNECTS) {
            Log.e("OTA2", "pre-START reconnect exhausted: $reason")
            state = OTAState.Failed(t("transport_disconnected"))
            isActive = false; releaseWakeLock()
            return
        }

        preStartReconnectCount += 1
        phase2RecoveryPending = true
        Log.w("OTA2", "pre-START reconnect attempt=$preStartReconnectCount reason=$reason")
        mainHandler.removeCallbacks(stallWatchdog)
        mainHandler.removeCallbacks(dataPump)
        mainHandler.removeCallbacks(partitionConfirmWatchdog)
        flowResumeTimeout?.let { mainHandler.removeCallbacks(it) }
        flowResumeTimeout = null
        clearExpectedCommandResponse()
        // Any scheduleDataDrain runnable already posted compares its captured generation against
        // this value and drops itself once it has changed.
        dataSendGeneration++
        dataRetryScheduled = false
        pendingSendOffset = null
        dataWriteInFlight = 0
        dataWriteInFlightOffset = null
        flowPaused = false
        currentPartitionIdx = 0
        sentBytes = 0
        state = OTAState.Phase2Connecting

        val oldGatt = phase2Gatt
        // With no connection to drop, there is no disconnect callback to wait for, so recovery
        // completes at once.
        if (oldGatt == null) {
            completePhase2Recovery(null)
            return
        }
        try { oldGatt.disconnect() } catch (_: Throwable) {}
        // Fallback for a disconnect callback that never arrives. completePhase2Recovery closes
        // oldGatt itself, and it does nothing if the callback already ran.
        val fallback = Runnable {
            if (phase2RecoveryPending) {
                Log.w("OTA2", "recovery disconnect callback timeout; force close and rescan")
                completePhase2Recovery(oldGatt)
            }
        }
        phase2RecoveryFallback = fallback
        mainHandler.postDelayed(fallback, 2500)
    }

    /**
     * Completes a recovery at most once per request: the pending flag makes a second caller,
     * callback or fallback, return. It closes the old connection, clears the Phase 2
     * characteristics, flags and command slot, and starts a fresh bootloader scan.
     */
    internal fun completePhase2Recovery(oldGatt: BluetoothGatt?) {
        if (!phase2RecoveryPending) return
        phase2RecoveryPending = false
        phase2RecoveryFallback?.let { mainHandler.removeCallbacks(it) }
        phase2RecoveryFallback = null
        try { oldGatt?.close() } catch (_: Throwable) {}
        // Clears phase2Gatt only if it still points at the dropped connection, so a newer
        // connection set in the meantime is kept.
        if (phase2Gatt === oldGatt || oldGatt == null) phase2Gatt = null
        bootloaderCmdChar = null
        bootloaderRspChar = null
        bootloaderDataChar = null
        phase2NotifySubscribed = false
        phase2StartSent = false
        phase2ServicesDiscovered = false
        phase2MtuRequested = false
        phase2MtuDone = false
        cmdWritePending = false
        pendingCmdWrite = null
        activeCmdCode = null
        startPhase2()
    }

    /**
     * Starts a timeout for one expected response and replaces any earlier one. If that opcode is
     * still unacknowledged when the timeout fires, it requests a pre-START reconnect, which after
     * START fails the update. For example, sendPartitionInfo arms 0x84 for 4 s.
     */
    private fun armCommandResponseTimeout(
        expected: Int,
        context: String,
        timeoutMs: Long
    ) {
        clearExpectedCommandResponse()
        expectedCommandResponse = expected
        val timeout = Runnable {
            if (!isActive || phase2RecoveryPending) return@Runnable
            if (expectedCommandResponse == expected) {
                Log.e(
                    "OTA2",
                    "command response timeout context=$context expected=0x${expected.toString(16)}"
                )
                commandResponseTimeout = null
                requestPhase2ReconnectBeforeStart("$context response timeout")
            }
        }
        commandResponseTimeout = timeout
        mainHandler.postDelayed(timeout, timeoutMs)
    }

    /**
     * Only the opcode being waited for clears the timeout; other successful responses leave it
     * armed.
     */
    private fun acknowledgeCommandResponse(response: Int) {
        if (expectedCommandResponse != response) return
        clearExpectedCommandResponse()
    }

    private fun clearExpectedCommandResponse() {
        commandResponseTimeout?.let { mainHandler.removeCallbacks(it) }
        commandResponseTimeout = null
        expectedCommandResponse = null
    }

    /**
     * Called when the REBOOT write is confirmed, or by sendReboot's 3 s fallback. It acts only in
     * Phase2Completing and clears isActive, so whichever caller comes second does nothing. It
     * closes the bootloader link and, after 200 ms, switches to Reconnecting and asks BleService
     * to reconnect.
     */
    internal fun finishSuccess() {
        if (!isActive) return
        if (state !is OTAState.Phase2Completing) return
        state = OTAState.Rebooting
        val resetGatt = phase2Gatt
        phase2Gatt = null
        try { resetGatt?.disconnect() } catch (_: Throwable) {}
        try { resetGatt?.close() } catch (_: Throwable) {}
        isActive = false
        BleService.clearColorCalibrationAfterOTA(savedDeviceId)
        releaseWakeLock()
        connectTimeout?.let { mainHandler.removeCallbacks(it) }
        phase2NotifySubscribed = false; phase2StartSent = false; pendingSendOffset = null
        val devId = savedDeviceId
        // Serial found in appState by id or serial, or the id itself when there is no record. It
        // is stored in BleService.otaRefreshPendingSerial when reconnecting starts.
        val expectedSerial = devId?.let { otaDevId ->
            BleService.appState?.devices?.firstOrNull { it.id == otaDevId || it.serialNumber == otaDevId }?.serialNumber
                ?: otaDevId
        }
        // Reconnect after a short delay.
        mainHandler.postDelayed({
            // Skips the reconnect if a new start or a cancel changed the state or isActive within
            // the 200 ms.
            if (state is OTAState.Rebooting && !isActive) {
                state = OTAState.Reconnecting
                BleService.otaRefreshPendingSerial = expectedSerial
                val otaDev = devId
                if (otaDev != null) {
                    BleService.reconnectAfterOTA(otaDev, true)
                } else {
                    BleService.reconnectKnownDevices()
                }
                startPostOTAReconnectWatch(otaDev)
            }
        }, 200)
    }

    /**
     * Polls every second until BleService reports a connected id for the device, waits one more
     * poll, then runs performPostOTARestore once. A poll that finds it disconnected resets the
     * wait, and polling stops if the state leaves Reconnecting. For example, connected at the
     * third poll means the restore starts at the fourth, about 4 s in.
     */
    private fun startPostOTAReconnectWatch(devId: String?) {
        val startedAt = SystemClock.elapsedRealtime()
        val expectedSerial = devId?.let { otaDevId ->
            BleService.appState?.devices?.firstOrNull { it.id == otaDevId || it.serialNumber == otaDevId }?.serialNumber
                ?: otaDevId
        }
        var checks = 0
        var restoreStarted = false
        var connectedAt = 0L
        // Poll every second until the device is back, then restore its settings.
        val runnable = object : Runnable {
            override fun run() {
                if (restoreStarted || state !is OTAState.Reconnecting) return
                checks++
                val connected = if (devId != null) {
                    BleService.sessionFor(devId)?.connectedDeviceId != null
                } else {
                    BleService.connectedDeviceId != null
                }
                if (!connected) {
                    connectedAt = 0L
                    mainHandler.postDelayed(this, 1000)
                    return
                }
                if (connectedAt == 0L) {
                    // Give the reconnected session one more tick before writing to it.
                    connectedAt = SystemClock.elapsedRealtime()
                    mainHandler.postDelayed(this, 1000)
                    return
                }
                restoreStarted = true
                Log.d("OTA", "post-OTA reconnected serial=$expectedSerial checks=$checks after ${connectedAt - startedAt}ms")
                performPostOTARestore(devId)
            }
        }
        mainHandler.postDelayed(runnable, 1000)
    }

    /**
     * Replays the saved settings to the reconnected device as a timed series of commands 20 to 500
     * ms apart, persists them at 500 ms, and commits the firmware record and sets Done at 6 s.
     * With no device id, or no params in memory or on disk, it commits straight away and finishes.
     */
    internal fun performPostOTARestore(devId: String?) {
        state = OTAState.Calibrating
        if (devId == null) {
            commitPendingFirmware(savedDeviceId)
            state = OTAState.Done
            return
        }
        val params = preOTAParams ?: loadDeviceParams(devId) ?: run {
            commitPendingFirmware(devId)
            state = OTAState.Done
            return
        }
        Log.d("OTA", "[OTA_RESTORE] devId=$devId preOTAParams=${if (preOTAParams == null) "nil" else "ok"} lastDynId=${params.lastDynamicId} ledCount=${params.ledCount}")
        // Set for the duration of the restore and cleared when the 6 s step sets Done.
        BleService.activeDeviceId = devId
        val dynamicId = params.lastDynamicId
        // Filled by the 20 ms step and read by the 500 ms persist step. Both run on the main
        // handler in time order, so the map is in place by then unless resetColorMappingAfterOTA
        // returned null.
        var restoredChannelMap: IntArray? = null

        // LED count first, then the channel mapping
        BleService.writeCommand(byteArrayOf(0xFE.toByte(), (params.ledCount shr 8).toByte(), (params.ledCount and 0xFF).toByte(), 0, 0, 0, 0, 0))
        // The LED count write just above is big-endian followed by six zero bytes: ledCount 300
        // gives FE 01 2C 00 00 00 00 00. The channel map reset follows 20 ms later.
        mainHandler.postDelayed({
            restoredChannelMap = BleService.resetColorMappingAfterOTA(devId, intArrayOf(params.chMapR, params.chMapG, params.chMapB))
        }, 20)

        // Colors of the last dynamic effect
        val meta = dynamicEffects.firstOrNull { it.id == dynamicId }
        val modeParams = params.dynamicModes[dynamicId]
        // Colour group selects which preset set the effect uses, clamped to 0–4; a missing mode
        // counts as group 0.
        val colorGroup = (modeParams?.colorGroup ?: 0).coerceIn(0, 4)
        // Colours come from, in order: the user's edited colours for this effect and group, where
        // group 0 is never taken from edits, then the effect's built-in preset for the group, then
        // the global default preset, then plain red.
        val groupColors = if (meta != null) {
            (if (colorGroup > 0) params.effectPresetColors[meta.id.toString()]
                ?.takeIf { colorGroup < it.size && it[colorGroup].isNotEmpty() }?.get(colorGroup) else null)
                ?: meta.presets?.getOrNull(colorGroup)
        } else null
        val baseColors = groupColors
            ?: ColorPreset.defaults.getOrNull(colorGroup)?.colors
            ?: listOf(Triple(255, 0, 0))
        val colorCount = meta?.colorType?.colorCount ?: 1
        // Penta effects take 5 of the 7 preset colours, at indexes 0, 1, 3, 5 and 6. Other types
        // take the first colorCount colours, and an unknown effect takes one.
        val effectColors = if (meta?.colorType == EffectColorType.PENTA && baseColors.size >= 7) {
            listOf(0, 1, 3, 5, 6).map { baseColors[it] }
        } else {
            baseColors.take(colorCount)
        }
        // Disabled slots are keyed "<effectId>_<group>" and refer to indexes in effectColors. With
        // slot 1 disabled in [A, B, C], the colours sent are [A, C].
        val disabledSlots = (params.presetDisabledBySlot["${dynamicId}_$colorGroup"] ?: emptyList<Int>()).toSet()
        val activeColors = effectColors.filterIndexed { i, _ -> i !in disabledSlots }

        // Single-colour effects split the mode's selected hex colour into bytes, for example
        // 0x12AB34 → 18, 171, 52. Other types use the first active colour, with red as the
        // default.
        val (red, green, blue) = if (meta?.colorType == EffectColorType.SINGLE) {
            val hex = modeParams?.let { mp -> mp.colorHexes?.getOrNull(mp.selectedColorIndex) }
                ?: modeParams?.colorHexes?.firstOrNull()
                ?: 0xFF0000
            Triple((hex shr 16) and 0xFF, (hex shr 8) and 0xFF, hex and 0xFF)
        } else {
            activeColors.firstOrNull() ?: Triple(255, 0, 0)
        }

        mainHandler.postDelayed({
            // Effect 239 does not get a colour list here; it is restored by its own 0xEF command
            // at 100 ms.
            if (dynamicId != 239 && activeColors.isNotEmpty()) {
                BleService.setColors(activeColors)
            }
        }, 50)
        mainHandler.postDelayed({
            // Restored only when mode type 0 was active. Brightness percent maps to 0–255 (50 →
            // 127) and ratio to hundredths clamped to 1–255 (0.5 → 50).
            if (params.currentModeType == 0 && modeParams != null) {
                if (dynamicId == 239) {
                    BleService.writeCommandToDevice(byteArrayOf(
                        0xEF.toByte(),
                        modeParams.allRepeat.coerceIn(1, 20).toByte(),
                        (modeParams.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255).toByte(),
                        (modeParams.ratio * 100.0).toInt().coerceIn(1, 255).toByte(),
                        (modeParams.direction and 0xFF).toByte(),
                        modeParams.speed.toInt().coerceIn(1, 20).toByte()
                    ), devId)
                    return@postDelayed
                }
                BleService.sendCommand(
                    dynamicId,
                    modeParams.speed.toInt().coerceIn(1, 20),
                    (modeParams.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255),
                    (modeParams.ratio * 100.0).toInt().coerceIn(1, 255),
                    red, green, blue,
                    modeParams.direction.coerceIn(0, 5)
                )
            }
        }, 100)
        // Gyro, extended sensor and hazard settings follow at 200, 250 and 300 ms. They come from
        // the startOTA snapshot when one exists, so they match what the device last ran with.
        mainHandler.postDelayed({
            BleService.setGyroConfig(params.gyroThreshold, params.gyroConfirm, params.gyroHoldMs)
        }, 200)
        mainHandler.postDelayed({
            BleService.setGyroExtConfig(
                params.sleepTimeoutMin, params.fallDetectEnabled, params.stillThreshold,
                params.wakeThreshold, params.wakeConfirmCnt, params.autoOffMin, devId,
                brakeEnabled = params.brakeEnabled
            )
        }, 250)
        mainHandler.postDelayed({
            BleService.setHazard(params.hazardEnabled)
        }, 300)
        mainHandler.postDelayed({
            // Resends the LED command with the total count when it differs from ledCount: ledCount
            // 60 and totalLeds 120 give FE 00 3C 00 78 00 00 00.
            if (params.totalLeds != params.ledCount && params.totalLeds > 0) {
                BleService.writeCommand(byteArrayOf(
                    0xFE.toByte(),
                    (params.ledCount shr 8).toByte(), (params.ledCount and 0xFF).toByte(),
                    (params.totalLeds shr 8).toByte(), (params.totalLeds and 0xFF).toByte(),
                    0, 0, 0
                ))
            }
        }, 350)
        // Brake effect
        mainHandler.postDelayed({
            // The brake slot index is clamped into the brake effect list. If no list entry exists
            // at that index, the id falls back to index + 100.
            val brakeIdx = params.lastBrakeIndex.coerceIn(0, brakeEffects.size - 1)
            val brakeMode = params.brakeModes.getOrNull(brakeIdx) ?: ModeParams()
            val brakeId = brakeEffects.getOrNull(brakeIdx)?.id ?: (brakeIdx + 100)
            val speed = brakeMode.speed.toInt().coerceIn(1, 20)
            val brightness = (brakeMode.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255)
            val ratio = (brakeMode.ratio * 100.0).toInt().coerceIn(1, 255)
            // Raw 8-byte brake command: id, speed, brightness, ratio, R, G, B, 0, using the same
            // scaling as the dynamic effect.
            val hex = brakeMode.colorHexes.getOrNull(brakeMode.selectedColorIndex) ?: 0xFF0000
            BleService.writeCommand(byteArrayOf(
                brakeId.toByte(), speed.toByte(), brightness.toByte(), ratio.toByte(),
                ((hex shr 16) and 0xFF).toByte(), ((hex shr 8) and 0xFF).toByte(), (hex and 0xFF).toByte(), 0
            ))
        }, 400)
        mainHandler.postDelayed({
            // Role 0 is not written.
            if (params.pppRole != 0) {
                BleService.setPppRole(params.pppRole)
            }
        }, 450)
        // Music effect, only when music mode was active
        mainHandler.postDelayed({
            // Music mode (type 2) only. Its colours follow the same edited, preset, default order
            // as the dynamic effect, and sensitivity (1–10) is passed in the position where the
            // dynamic call passes ratio.
            if (params.currentModeType != 2) return@postDelayed
            val musicId = params.lastMusicId
            val musicMode = params.musicModes[musicId] ?: ModeParams()
            val musicMeta = musicEffects.firstOrNull { it.id == musicId }
            val speed = musicMode.speed.toInt().coerceIn(1, 20)
            val brightness = (musicMode.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255)
            val sensitivity = musicMode.sensitivity.coerceIn(1, 10)
            val direction = musicMode.direction.coerceIn(0, 5)
            val musicRed: Int
            val musicGreen: Int
            val musicBlue: Int
            if (musicMeta?.colorType == EffectColorType.SINGLE) {
                val hex = musicMode.colorHexes.getOrNull(musicMode.selectedColorIndex) ?: 0xFF0000
                musicRed = (hex shr 16) and 0xFF
                musicGreen = (hex shr 8) and 0xFF
                musicBlue = hex and 0xFF
            } else {
                val musicColorCount = musicMeta?.colorType?.colorCount ?: 1
                val musicGroup = musicMode.colorGroup.coerceIn(0, 4)
                val musicGroupColors = if (musicMeta != null) {
                    (if (musicGroup > 0) params.effectPresetColors[musicMeta.id.toString()]
                        ?.takeIf { musicGroup < it.size && it[musicGroup].isNotEmpty() }?.get(musicGroup) else null)
                        ?: musicMeta.presets?.getOrNull(musicGroup)
                } else null
                val musicBaseColors = musicGroupColors
                    ?: ColorPreset.defaults.getOrNull(musicGroup)?.colors
                    ?: listOf(Triple(255, 0, 0))
                val musicColors = if (musicMeta?.colorType == EffectColorType.PENTA && musicBaseColors.size >= 7) {
                    listOf(0, 1, 3, 5, 6).map { musicBaseColors[it] }
                } else {
                    musicBaseColors.take(musicColorCount)
                }
                if (musicColors.isNotEmpty()) {
                    BleService.setColors(musicColors)
                }
                val first = musicColors.firstOrNull() ?: Triple(255, 0, 0)
                musicRed = first.first
                musicGreen = first.second
                musicBlue = first.third
            }
            BleService.sendCommand(musicId, speed, brightness, sensitivity, musicRed, musicGreen, musicBlue, direction)
        }, 500)
        // Persist the restored params under every known key of the device
        mainHandler.postDelayed({
            // The persisted copy combines the channel map returned at 20 ms and the new firmware
            // version. It is saved as its own copy under each distinct key the device is known by:
            // id, serial and BLE UUID.
            val restored = params.copy()
            restoredChannelMap?.let { map ->
                restored.chMapR = map[0]
                restored.chMapG = map[1]
                restored.chMapB = map[2]
                restored.rgbCalibrationCleanupCompleted = true
            }
            pendingFirmwareVersion?.let { restored.firmwareVersion = it }
            val model = BleService.appState?.devices?.firstOrNull {
                it.id == devId || it.serialNumber == devId || it.bleUuid == devId
            }
            for (key in listOfNotNull(devId, model?.serialNumber, model?.bleUuid).distinct()) {
                saveDeviceParams(key, restored.copy())
            }
            // Puts BleService's cached sensor values back to the restored ones, so its later
            // writes start from the same settings.
            BleService.deviceGyroThreshold = params.gyroThreshold
            BleService.deviceGyroConfirm = params.gyroConfirm
            BleService.deviceGyroHoldMs = params.gyroHoldMs
            BleService.deviceSleepMin = params.sleepTimeoutMin
            BleService.deviceFallEnabled = params.fallDetectEnabled
            BleService.deviceHazardEnabled = params.hazardEnabled
            BleService.deviceStillThreshold = params.stillThreshold
            BleService.deviceWakeThreshold = params.wakeThreshold
            BleService.deviceWakeConfirmCnt = params.wakeConfirmCnt
        }, 500)
        // Runs last, well after the 500 ms steps, so Done is reached only after every restore
        // command above has been issued.
        mainHandler.postDelayed({
            commitPendingFirmware(devId)
            state = OTAState.Done
            BleService.activeDeviceId = null
            Log.d("OTA", "post-OTA restore complete")
        }, 6000)
    }

    /**
     * Records the pending firmware, then clears it. It updates appState's install record and
     * device timestamps, the completed values, a per-serial-and-version preference flag, and sends
     * an async server report. Without a pending version or device id it does nothing, so a second
     * call after clearing has no effect.
     */
    private fun commitPendingFirmware(devId: String?) {
        val version = pendingFirmwareVersion
        if (version == null || devId == null) return
        val channel = pendingFirmwareChannel
        val betaSeq = pendingFirmwareBetaSeq
        // ISO 8601 local time with zone offset; Locale.US keeps the digits and separators from
        // being localised.
        val installedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
        // One random id per install, shared by the appState record and the server report so both
        // refer to the same operation.
        val installId = UUID.randomUUID().toString()
        BleService.appState?.let { appState ->
            appState.recordInstalledFirmware(devId, channel, betaSeq)
            val idx = appState.devices.indexOfFirst {
                it.id == devId || it.serialNumber == devId || it.bleUuid == devId
            }
            if (idx >= 0) {
                appState.devices[idx] = appState.devices[idx].copy(
                    firmwareUpdatedAt = installedAt,
                    firmwareUpdateOperationId = installId
                )
                appState.save()
            }
        }
        completedFirmwareVersion = version
        completedFirmwareChannel = channel
        completedFirmwareBetaSeq = betaSeq
        val serial = BleService.appState?.devices?.firstOrNull {
            it.id == devId || it.serialNumber == devId || it.bleUuid == devId
        }?.serialNumber ?: devId
        // The preference key joins serial and version, for example ota_forced_<serial>_<version>.
        appContext?.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)?.edit()
            ?.putBoolean("ota_forced_${serial}_$version", true)
            ?.apply()
        BleService.appState?.hasFirmwareUpdate = false
        // The report runs off the main thread; a failure is only logged and does not hold back
        // Done.
        reportScope.launch {
            runCatching {
                ApiService.reportFirmwareState(devId, version, channel, betaSeq, installedAt, installId)
            }.onFailure { Log.w("OTA", "firmware install report failed: ${it.javaClass.simpleName}") }
        }
        pendingFirmwareVersion = null
        pendingFirmwareChannel = ApiService.FirmwareChannel.PRODUCTION
        pendingFirmwareBetaSeq = -1
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Phase 1: Connect to the running device and send START_OTA
    // ═══════════════════════════════════════════════════════════════════════════════

    private val phase1Callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            Log.d("OTA", "phase1 onConnectionStateChange status=$status newState=$newState addr=${g.device.address} isActive=$isActive")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    phase1Gatt = g
                    Log.d("OTA", "phase1 connected → discoverServices in 500ms")
                    // Service discovery starts 500 ms after the connect.
                    mainHandler.postDelayed({ g.discoverServices() }, 500)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d("OTA", "phase1 disconnected (status=$status) → checking if reboot detected")
                    // Device rebooted into bootloader (detected by disconnect)
                    if (isActive && (state is OTAState.Phase1Connecting || state is OTAState.Phase1Starting)) {
                        // A drop in Phase1Connecting or Phase1Starting is taken as the reboot into
                        // the bootloader, including a drop before the start command was written,
                        // so either way the run moves on to the Phase 2 scan.
                        Log.d("OTA", "phase1 disconnect during $state → starting Phase2 scan")
                        mainHandler.post { startPhase2() }
                    } else {
                        Log.d("OTA", "phase1 disconnect ignored: isActive=$isActive state=$state")
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svcCount = g.services?.size
            Log.d("OTA", "phase1 onServicesDiscovered status=$status svcCount=$svcCount")
            // cancel runs before Failed is set, because cancel sets Idle itself.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                cancel()
                state = OTAState.Failed(t("service_discovery_failed"))
                return
            }
            phase1Gatt = g
            for (svc in g.services) {
                if (svc.uuid == OTA_SVC_UUID) {
                    Log.d("OTA", "phase1 found OTA service with ${svc.characteristics.size} chars")
                    for (ch in svc.characteristics) {
                        when (ch.uuid) {
                            OTA_CMD_UUID -> cmdChar = ch
                            OTA_RESP_UUID -> {
                                rspChar = ch
                                // Enables notifications on the running firmware's response
                                // characteristic, although phase1Callback ignores their contents.
                                g.setCharacteristicNotification(ch, true)
                                ch.getDescriptor(CCCD_UUID)?.let {
                                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    g.writeDescriptor(it)
                                }
                            }
                            OTA_DATA_UUID -> dataChar = ch
                        }
                    }
                }
            }
            // Sends the start command 300 ms after discovery, which leaves room for the CCCD write
            // issued above. Without both characteristics the run fails.
            if (cmdChar != null && rspChar != null) {
                Log.d("OTA", "phase1 chars found (cmd/rsp) → sendPhase1Start in 300ms")
                mainHandler.postDelayed({ sendPhase1Start() }, 300)
            } else {
                Log.w("OTA", "phase1 chars NOT found: cmdChar=${cmdChar != null} rspChar=${rspChar != null}")
                cancel()
                state = OTAState.Failed(t("ota_characteristics_not_found"))
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            // Phase1 does not process notifications
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {}
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {}
    }

    /**
     * Serialises command writes. A command issued while another is unconfirmed goes into the
     * single pendingCmdWrite slot, and a later one replaces it; activeCmdCode holds the opcode in
     * flight so its confirmation can be matched.
     */
    internal var cmdWritePending = false  // serialize OTA command writes for cmd
    internal var pendingCmdWrite: ByteArray? = null
    internal var activeCmdCode: Int? = null  // cmd byte pending confirmation

    /**
     * Writes the two-byte start packet. Success is not read from a response but taken from the
     * disconnect that follows.
     */
    private fun sendPhase1Start() {
        val g = phase1Gatt ?: return
        val c = cmdChar ?: return
        state = OTAState.Phase1Starting
        val pkt = byteArrayOf(
            OTAAPP_CMD_START_OTA,
            OTA_MODE_OTA,
        )
        Log.d("OTA", "sendPhase1Start: writing START_OTA(0x01,0x02) to CMD char")
        writeWithResponse(g, c, pkt)
        // Don't disconnect — just wait for STATE_DISCONNECTED (reboot detected) → startPhase2()
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // Phase 2: Scan for bootloader → connect → negotiate MTU → block OTA
    // ═══════════════════════════════════════════════════════════════════════════════

    private fun startPhase2() {
        // Begins the bootloader scan from a clean slate: releases Phase 1, clears every Phase 2
        // flag and candidate, scans after 1.5 s and fails after 15 s without a match. It is
        // entered from the Phase 1 disconnect and from completePhase2Recovery.
        state = OTAState.Phase2Scanning
        scanResultCount = 0
        sharedScanObserved = false
        phase2ThrottleRetry?.let { mainHandler.removeCallbacks(it) }
        phase2ThrottleRetry = null
        bootloaderCandidates.clear()
        bootloaderSelectWork?.let { mainHandler.removeCallbacks(it) }
        bootloaderSelectWork = null

        // Release the Phase1 connection
        phase1Gatt?.close(); phase1Gatt = null
        cmdChar = null; rspChar = null; dataChar = null
        phase2ServicesDiscovered = false; phase2NotifySubscribed = false
        phase2StartSent = false; phase2MtuRequested = false; phase2MtuDone = false
        cmdWritePending = false; pendingCmdWrite = null

        if (bluetoothLeScanner == null) {
            bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
            Log.d("OTA2", "startPhase2: re-fetched bluetoothLeScanner = ${bluetoothLeScanner != null}")
        }
        Log.d("OTA2", "startPhase2: scanner=${bluetoothLeScanner != null} sharedScanner=${com.milerel.hiku.app.ble.BleService.isScanning} adapter=${bluetoothAdapter?.isEnabled} isActive=$isActive savedDeviceId=$savedDeviceId")

        // Start scanning after short delay to allow shared scanner to settle
        mainHandler.postDelayed({
            // Aborts if the run ended or moved past scanning during the 1.5 s delay.
            if (!isActive || state !is OTAState.Phase2Scanning) { Log.d("OTA2", "startPhase2: scan start aborted (isActive=$isActive state=$state)"); return@postDelayed }

            // Reuse the shared scanner only when it has delivered at least one
            // Phase 2 result; otherwise replace it with the dedicated scanner.
            if (com.milerel.hiku.app.ble.BleService.isScanning && sharedScanObserved) {
                // The shared scanner already forwards through onSharedScanResult, so reusing it
                // needs no second scan.
                Log.d("OTA2", "startPhase2: reusing verified-live BleService scanner for bootloader")
                return@postDelayed
            } else if (com.milerel.hiku.app.ble.BleService.isScanning) {
                Log.w("OTA2", "startPhase2: BleService scanner flag is true but no callbacks arrived; replacing stale scanner")
                // A shared scan flagged as running but silent is stopped, so the dedicated scan
                // below starts without competing with it.
                com.milerel.hiku.app.ble.BleService.stopScan()
            }

            if (bluetoothLeScanner == null) {
                bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
                Log.d("OTA2", "startPhase2: re-fetched scanner in postDelayed = ${bluetoothLeScanner != null}")
            }
            // Use SCAN_MODE_LOW_LATENCY (not OPPORTUNISTIC) since we need actual results
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            Log.d("OTA2", "startPhase2: starting scan for bootloader...")
            bluetoothLeScanner?.startScan(null, settings, scanCallback)  // no filter; matching happens in scanCallback
            if (bluetoothLeScanner == null) {
                Log.e("OTA2", "startPhase2: bluetoothLeScanner is NULL — scan cannot start!")
            }
        }, 1500)

        // Fail if no bootloader is found within 15s
        val timeout = Runnable {
            if (state is OTAState.Phase2Scanning) {
                Log.e("OTA2", "startPhase2: SCAN TIMEOUT after 15s — bootloader not found, failing")
                bluetoothLeScanner?.stopScan(scanCallback)
                state = OTAState.Failed(t("bootloader_no_response"))
                isActive = false; releaseWakeLock()
            }
        }
        // connectToBootloader cancels this deadline and retryScanTimeout replaces it; the state
        // check keeps a late run from acting once a connect has begun.
        phase2ScanTimeout = timeout
        mainHandler.postDelayed(timeout, 15_000)
    }

    /**
     * Restarts the 15 s scan deadline after a rescan, removing the earlier one so only one
     * deadline is pending.
     */
    internal fun retryScanTimeout() {
        phase2ScanTimeout?.let { mainHandler.removeCallbacks(it) }
        val timeout = Runnable {
            if (state is OTAState.Phase2Scanning) {
                bluetoothLeScanner?.stopScan(scanCallback)
                state = OTAState.Failed(t("bootloader_no_response"))
                isActive = false; releaseWakeLock()
            }
        }
        phase2ScanTimeout = timeout
        mainHandler.postDelayed(timeout, 15_000)
    }

    // Collect candidate devices, pick strongest RSSI after 2s window
    private val bootloaderCandidates = mutableListOf<Pair<android.bluetooth.BluetoothDevice, Int>>()
    /**
     * Name-only candidates are kept with their RSSI. The 2 s selection runnable is posted once per
     * window, and this field stays non-null until it runs.
     */
    private var bootloaderSelectWork: Runnable? = null

    /**
     * Matches bootloader advertisements by name or by serial. A serial match with the saved device
     * connects at once and drops the name-only candidates; name-only matches are collected for 2 s
     * and the strongest one is chosen.
     */
    internal val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            scanResultCount++
            val device = result.device ?: return
            val record = result.scanRecord
            val name = device.name ?: ""
            val localName = record?.deviceName ?: ""

            // Only OTA candidates are logged; every 100th result confirms the scan is alive.
            val nameLower = name.trimEnd('\u0000').lowercase()
            val localNameLower = localName.trimEnd('\u0000').lowercase()
            // The name match ignores case and checks both the device name and the advertised local
            // name, after trailing NUL characters are removed.
            val isOTADevice = nameLower.contains("myhome-ota") || localNameLower.contains("myhome-ota")
            // Logs on results 1, 101, 201 and so on, showing the scan is still delivering without
            // logging every result.
            if (scanResultCount % 100 == 1) Log.d("OTA2", "scan alive: total=$scanResultCount state=$state")
            if (isOTADevice) {
                Log.d("OTA2", "scan hit: name='$name' localName='$localName' addr='${device.address}' rssi=${result.rssi} conn=${result.isConnectable}")
            }

            // Bootloader advertises its serial in manufacturer data (0x0504, "X0...")
            val mfgBytes = record?.getManufacturerSpecificData(0x0504)
            // Reads the first 8 bytes of manufacturer data for that company id as UTF-8, and keeps
            // them as a serial only if they start with "X0".
            val serial = if (mfgBytes != null && mfgBytes.size >= 8)
                String(mfgBytes, 0, 8, Charsets.UTF_8).takeIf { it.startsWith("X0") } else null

            val savedDeviceId = savedDeviceId
            // Target serial: the app's device record for the saved id, else the id with its last
            // underscore suffix removed (ABC_2 → ABC), else the id as is.
            val targetSerial = savedDeviceId?.let { id ->
                BleService.appState?.devices?.firstOrNull { it.id == id }?.serialNumber
                    ?: (if ('_' in id) id.substringBeforeLast("_") else id)
            }
            val serialMatches = targetSerial != null && serial != null && serial == targetSerial
            val isMYHOME = isOTADevice || serialMatches

            if (isMYHOME) {
                Log.d("OTA2", "Phase2 match: name='$name' addr='${device.address}' conn=${result.isConnectable} serial='$serial' targetSerial='$targetSerial' serialMatches=$serialMatches")
                if (serialMatches) {
                    // Serial matched → connect immediately
                    bootloaderSelectWork?.let { mainHandler.removeCallbacks(it) }
                    bootloaderCandidates.clear()
                    connectToBootloader(device, serial)
                } else {
                    // Name match only → collect candidate, select best after 2s window
                    val rssi = result.rssi
                    // Repeated results for one address update its RSSI in place instead of adding
                    // a duplicate.
                    val existIdx = bootloaderCandidates.indexOfFirst { it.first.address == device.address }
                    if (existIdx >= 0) bootloaderCandidates[existIdx] = device to rssi
                    else bootloaderCandidates.add(device to rssi)
                    // Only the first name match in a window posts the selection;
                    // selectBestBootloader nulls the field so the next window can start.
                    if (bootloaderSelectWork == null) {
                        bootloaderSelectWork = Runnable { selectBestBootloader() }
                        mainHandler.postDelayed(bootloaderSelectWork!!, 2000)
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e("OTA2", "SCAN FAILED with errorCode=$errorCode")
            // Android 6 = scan too frequent; OTA can wait out the rolling window.
            if (errorCode == 6 && isActive && state is OTAState.Phase2Scanning) {
                // Code 6 gets a delayed retry 30 s later with a fresh 15 s deadline, and the
                // current deadline is removed so the wait itself does not fail the update. Any
                // other code fails at once.
                phase2ScanTimeout?.let { mainHandler.removeCallbacks(it) }
                phase2ThrottleRetry?.let { mainHandler.removeCallbacks(it) }
                val throttleRetry = Runnable {
                    if (isActive && state is OTAState.Phase2Scanning) {
                        Log.w("OTA2", "scan throttle window elapsed; retrying dedicated bootloader scan once")
                        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                        bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
                        // Inside the lambda, this is the enclosing ScanCallback object, so results
                        // keep arriving at scanCallback.
                        bluetoothLeScanner?.startScan(null, settings, this)
                        retryScanTimeout()
                    }
                }
                phase2ThrottleRetry = throttleRetry
                mainHandler.postDelayed(throttleRetry, 30_000)
                return
            }
            state = OTAState.Failed("BLE scan failed (code=$errorCode)")
            isActive = false; releaseWakeLock()
        }
    }

    /**
     * Picks the highest RSSI, for example −70 over −85, and connects without a serial. With no
     * candidates it returns and the scan keeps running.
     */
    private fun selectBestBootloader() {
        bootloaderSelectWork = null
        if (!isActive || state !is OTAState.Phase2Scanning) return
        val best = bootloaderCandidates.maxByOrNull { it.second } ?: return
        bootloaderCandidates.clear()
        connectToBootloader(best.first, null)
    }

    /**
     * Stops both scanners and the scan deadline, then connects from a posted task with a 10 s
     * deadline that drops the connection and rescans. A repeat call for the address already being
     * connected is ignored.
     */
    private fun connectToBootloader(device: BluetoothDevice, serial: String?) {
        if (state is OTAState.Phase2Connecting && phase2Gatt?.device?.address == device.address) {
            Log.d("OTA2", "connectToBootloader: already connecting to ${device.address}, ignore duplicate")
            return
        }
        bluetoothLeScanner?.stopScan(scanCallback)
        com.milerel.hiku.app.ble.BleService.stopScan()
        phase2ScanTimeout?.let { mainHandler.removeCallbacks(it) }
        if (state !is OTAState.Phase2Connecting) phase2ConnectAttempts = 0
        Log.d("OTA2", "Found bootloader: name='${device.name}' addr='${device.address}' serial='$serial' → connecting")
        mainHandler.post {
            state = OTAState.Phase2Connecting
            // Use TRANSPORT_LE — the bootloader is BLE-only.
            Log.d("OTA2", "connectGatt(TRANSPORT_LE) addr=${device.address} autoConnect=false")
            val gatt = device.connectGatt(appContext, false, phase2Callback, BluetoothDevice.TRANSPORT_LE)
            phase2Gatt = gatt
            Log.d("OTA2", "connectGatt returned: ${gatt != null} phase2Gatt=$gatt")
        }
        // Retry via a new scan if not connected within 10s.
        connectTimeout?.let { mainHandler.removeCallbacks(it) }
        val timeout = Runnable {
            if (!isActive || state !is OTAState.Phase2Connecting) return@Runnable
            Log.w("OTA2", "Phase2 connect timeout, retrying once")
            try { phase2Gatt?.disconnect(); phase2Gatt?.close(); phase2Gatt = null } catch (_: Throwable) {}
            state = OTAState.Phase2Scanning
            bluetoothLeScanner?.stopScan(scanCallback)
            val sc = bluetoothLeScanner
            sc?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
            // If 15s more passes without finding, fail.
            mainHandler.postDelayed({
                if (state is OTAState.Phase2Scanning) {
                    state = OTAState.Failed(t("bootloader_connect_timeout"))
                    isActive = false; releaseWakeLock()
                }
            }, 15_000)
        }
        connectTimeout = timeout
        mainHandler.postDelayed(timeout, 10_000)
    }

    /**
     * Drives Phase 2 on the bootloader connection, in the order connect, MTU, services, CCCD,
     * START, and then routes write confirmations and response notifications. Handlers compare
     * their gatt with phase2Gatt to ignore events from replaced connections.
     */
    private val phase2Callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Events still pass when isActive is false if a recovery is pending and they come from
            // a connection other than phase2Gatt, so that connection's disconnect can complete the
            // recovery.
            val recoveringAfterFault = phase2RecoveryPending && g !== phase2Gatt
            if (!isActive && !recoveringAfterFault) return
            val addrOk = g.device?.address == phase2Gatt?.device?.address || g === phase2Gatt
            Log.d("OTA", "phase2Connection: status=$status newState=$newState addrOk=$addrOk device=${g.device?.address}")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    phase2Gatt = g
                    // cancel timeout on successful connect
                    connectTimeout?.let { mainHandler.removeCallbacks(it) }
                    phase2ConnectAttempts = 0  // reset on success
                    phase2ServicesDiscovered = false
                    phase2MtuRequested = false
                    phase2MtuDone = false
                    Log.d("OTA2", "connected to bootloader addr=${g.device.address} → requestMtu(247)")
                    // Requests MTU 247. Until a result arrives, blockSize assumes it: 8 × 247 =
                    // 1976.
                    mtu = 247
                    burstSize = 8
                    blockSize = burstSize * mtu
                    phase2MtuRequested = true
                    g.requestMtu(247)
                    // Start discovery ourselves if the MTU callback does not arrive.
                    mainHandler.postDelayed({
                        // onMtuChanged acts only in Phase2Negotiating, so an MTU result that
                        // arrives while still Phase2Connecting changes nothing, and discovery then
                        // starts from this timer.
                        if (!isActive || phase2Gatt !== g) return@postDelayed
                        if (!phase2ServicesDiscovered && state is OTAState.Phase2Connecting) {
                            phase2ServicesDiscovered = true
                            Log.w("OTA2", "no MTU + no services after 1500ms, starting discovery with MTU=$mtu")
                            g.discoverServices()
                        }
                    }, 1500)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d("OTA", "phase2Disconnect: state=$state status=$status")
                    // Handles the disconnect by state: a pending recovery completes, Negotiating
                    // reconnects before START, a drop during transfer fails the run, and a failed
                    // connect retries through a rescan.
                    if (phase2RecoveryPending) {
                        completePhase2Recovery(g)
                    } else if (state is OTAState.Phase2Negotiating) {
                        // Before START the link can be re-established.
                        requestPhase2ReconnectBeforeStart("disconnect before notify subscription")
                    } else if (state is OTAState.Phase2Transferring) {
                        state = OTAState.Failed(t("transport_disconnected"))
                        isActive = false; releaseWakeLock()
                    } else if (state is OTAState.Phase2Connecting) {
                        // Connect failed or bootloader dropped during GATT bring-up.
                        try { g.close() } catch (_: Throwable) {}
                        if (phase2Gatt === g) phase2Gatt = null
                        // The first failed connect retries through a fresh scan after 3 s; the
                        // attempt counter decides whether the run fails instead.
                        phase2ConnectAttempts++
                        if (phase2ConnectAttempts <= 1) {
                            Log.w("OTA2", "phase2 connect failed (status=$status) attempt=$phase2ConnectAttempts, retry via BLE scan (no addr fallback to prevent BR/EDR SDP crash)")
                            mainHandler.postDelayed({
                                if (!isActive || state !is OTAState.Phase2Connecting) return@postDelayed
                                bluetoothLeScanner?.stopScan(scanCallback)
                                state = OTAState.Phase2Scanning
                                val sc = bluetoothLeScanner
                                sc?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
                                retryScanTimeout()
                            }, 3000)
                        } else {
                            state = OTAState.Failed(t("bootloader_connect_failed"))
                            isActive = false; releaseWakeLock()
                        }
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            Log.d("OTA2", "onServicesDiscovered status=$status state=$state")
            // Ignores results from a closed or replaced connection, during recovery, and after the
            // update stopped.
            if (!isActive || phase2Gatt !== g || phase2RecoveryPending) return
            if (state !is OTAState.Phase2Connecting) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                state = OTAState.Failed(t("service_discovery_failed"))
                isActive = false; releaseWakeLock()
                return
            }
            // Subscribe to responses as soon as service discovery completes, before START_OTA.
            g.getService(OTA_SVC_UUID)?.let { svc ->
                for (ch in svc.characteristics) {
                    when (ch.uuid) {
                        OTA_CMD_UUID -> bootloaderCmdChar = ch
                        OTA_RESP_UUID -> bootloaderRspChar = ch
                        OTA_DATA_UUID -> bootloaderDataChar = ch
                    }
                }
            }
            // All three bootloader characteristics are required: command, response for
            // notifications, and data for the chunks.
            if (bootloaderCmdChar == null || bootloaderRspChar == null || bootloaderDataChar == null) {
                state = OTAState.Failed(t("ota_characteristics_not_found"))
                isActive = false; releaseWakeLock()
                return
            }

            // MTU is requested again on entering Negotiating. If the stack refuses the request, no
            // callback will follow, so the subscription goes ahead at once.
            state = OTAState.Phase2Negotiating
            // Notifications are subscribed once the MTU exchange completes, or after 1500 ms
            // without its callback.
            if (!g.requestMtu(247)) subscribeRspNotify()
            else mainHandler.postDelayed({
                if (!isActive || phase2Gatt !== g || phase2RecoveryPending) return@postDelayed
                if (state is OTAState.Phase2Negotiating && !phase2NotifySubscribed && !phase2StartSent) subscribeRspNotify()
            }, 1500)
        }

        // MTU negotiated
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Log.d("OTA2", "onMtuChanged mtu=$mtu status=$status serviceReady=${phase2ServicesDiscovered}")
            if (!isActive || phase2Gatt !== g || phase2RecoveryPending) return
            // With services known, the new MTU sets blockSize (247 → 8 × 247 = 1976; values under
            // 20 count as 20) and starts the CCCD write if it has not yet been written.
            if (state is OTAState.Phase2Negotiating && phase2ServicesDiscovered) {
                phase2MtuDone = true; this@OTAService.mtu = mtu
                this@OTAService.blockSize = this@OTAService.burstSize * maxOf(mtu, 20)
                if (!phase2NotifySubscribed && !phase2StartSent) subscribeRspNotify()
            } else if (state is OTAState.Phase2Negotiating && !phase2ServicesDiscovered
                && phase2MtuRequested && !phase2MtuDone) {
                // Service discovery hasn't started yet — start now
                phase2MtuDone = true; this@OTAService.mtu = mtu
                this@OTAService.blockSize = this@OTAService.burstSize * maxOf(mtu, 20)
                Log.d("OTA2", "MTU negotiated: $mtu → starting service discovery")
                g.discoverServices()
            }
        }

        // Handles write confirmations. Errors from stale connections are ignored; statuses 147 and
        // 257 on the current connection end or recover the run; other results go on to the data or
        // command handling below.
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val stale = g !== phase2Gatt
            when (status) {
                // Success, and the not-permitted, authentication and encryption statuses on the
                // current connection, fall through to the normal handling below.
                BluetoothGatt.GATT_SUCCESS -> { }
                BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> {
                    if (stale) {
                        Log.d("OTA2", "ignore stale write rejection ts=${System.currentTimeMillis()} char=${ch.uuid} dev=${g.device.address} expected=${phase2Gatt?.device?.address}")
                        return
                    }
                }
                BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION,
                BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> {
                    if (stale) {
                        Log.d("OTA2", "ignore stale write encryption status=$status ts=${System.currentTimeMillis()} char=${ch.uuid} dev=${g.device.address} expected=${phase2Gatt?.device?.address}")
                        return
                    }
                }
                147 -> {
                    if (stale) {
                        Log.d("OTA2", "ignore stale write GATT_ERROR ts=${System.currentTimeMillis()} char=${ch.uuid} dev=${g.device.address} expected=${phase2Gatt?.device?.address}")
                        return
                    }
                    Log.e("OTA2", "write GATT_ERROR \u2192 fail")
                    cmdWritePending = false; activeCmdCode = null
                    if (isActive) {
                        state = OTAState.Failed(t("service_discovery_failed"))
                        isActive = false; releaseWakeLock()
                    }
                    return
                }
                257 /* GATT_FAILURE */ -> {
                    if (stale) {
                        Log.d("OTA2", "ignore stale write status=$status ts=${System.currentTimeMillis()} char=${ch.uuid} dev=${g.device.address} expected=${phase2Gatt?.device?.address}")
                        return
                    }
                    Log.e("OTA2", "write timeout/GATT_FAILURE status=$status char=${ch.uuid} -> recover before START if possible")
                    cmdWritePending = false; activeCmdCode = null
                    pendingCmdWrite = null
                    // A failed data write fails the run outright, while a failed command write
                    // tries the pre-START reconnect.
                    if (ch.uuid == OTA_DATA_UUID) {
                        dataWriteInFlight = 0
                        dataWriteInFlightOffset = null
                        flowPaused = false
                        state = OTAState.Failed(t("transport_disconnected"))
                        isActive = false
                        releaseWakeLock()
                    } else {
                        requestPhase2ReconnectBeforeStart("write failure status=$status")
                    }
                    return
                }
            }
            if (stale) {
                Log.d("OTA2", "ignore stale write completion ts=${System.currentTimeMillis()} char=${ch.uuid} dev=${g.device.address} expected=${phase2Gatt?.device?.address} pending=$pendingSendOffset inflight=$dataWriteInFlight")
                return
            }
            when (ch.uuid) {
                OTA_DATA_UUID -> {
                    if (!isActive || phase2RecoveryPending) return
                    if (state !is OTAState.Phase2Transferring) return
                    if (currentPartitionIdx >= partitions.size) return
                    // A confirmed data chunk sends the next pending chunk straight away, alongside
                    // the timed drain chain and the pump.
                    lastDataWriteAt = System.currentTimeMillis()
                    if (pendingSendOffset != null) drainPendingSend()
                }
                else -> {  // OTA_CMD_UUID and others
                    // Frees the command slot; a queued packet goes out next on this same
                    // characteristic.
                    cmdWritePending = false
                    val issuedCmd = activeCmdCode
                    activeCmdCode = null
                    if (phase2RecoveryPending || !isActive) return
                    // Send a command that was queued while this one was in flight.
                    pendingCmdWrite?.let { queued ->
                        pendingCmdWrite = null
                        writeWithResponse(g, ch, queued)
                    }
                    // Confirmation of the REBOOT write is the success signal. finishSuccess checks
                    // the state, so a confirmation that arrives after its 3 s fallback does
                    // nothing.
                    if (issuedCmd == (OTA_CMD_REBOOT.toInt() and 0xFF)) finishSuccess()
                }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (!isActive || phase2Gatt !== g || phase2RecoveryPending) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                phase2NotifySubscribed = false
                if (!phase2StartSent && state is OTAState.Phase2Negotiating) {
                    requestPhase2ReconnectBeforeStart("CCCD write failure status=$status")
                }
                return
            }
            // The first successful CCCD write sends START, and the flag makes later confirmations
            // do nothing.
            if (d.uuid == CCCD_UUID && !phase2NotifySubscribed) {
                phase2NotifySubscribed = true
                Log.d("OTA2", "CCCD subscribed -> sending START_OTA")
                sendPhase2Start()
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, char: BluetoothGattCharacteristic, value: ByteArray) {
            if (!isActive || phase2Gatt !== g || phase2RecoveryPending) return
            // Only response notifications are handled; other characteristics are ignored.
            if (char.uuid == OTA_RESP_UUID) {
                handlePhase2Response(value)
            }
        }
    }

    /**
     * Parses bootloader notifications. A single byte is flow control; anything longer is [status,
     * opcode]. A non-zero status fails the run, except a block timeout, which resends the
     * partition up to 3 times. Zero-status opcodes move the sequence along: START, PARTITION_INFO,
     * blocks, partition complete, then the next partition or REBOOT.
     */
    internal fun handlePhase2Response(value: ByteArray) {
        Log.d("OTA2", "handlePhase2Response: size=${value.size} bytes=${value.joinToString(" ") { "%02x".format(it) }}")
        // 0x40/0x41 flow control ack packets (single byte)
        if (value.size == 1) {
            val flowByte = value[0].toInt() and 0xFF
            when (flowByte) {
                0x41 -> {
                    // 0x41 = pause; reconnect if no resume arrives within 4s.
                    Log.d("OTA2", "0x41 flow control → pause")
                    // While paused, drainPendingSend writes nothing, although the pump keeps
                    // calling it.
                    flowPaused = true
                    flowResumeTimeout?.let { mainHandler.removeCallbacks(it) }
                    val resumeTimeout = Runnable {
                        if (isActive && flowPaused) {
                            requestPhase2ReconnectBeforeStart("flow resume timeout")
                        }
                    }
                    flowResumeTimeout = resumeTimeout
                    mainHandler.postDelayed(resumeTimeout, 4_000)
                    return
                }
                0x40 -> {
                    // 0x40 = resume
                    flowResumeTimeout?.let { mainHandler.removeCallbacks(it) }
                    flowResumeTimeout = null
                    if (flowPaused) {
                        Log.d("OTA2", "0x40 flow control → resume")
                        flowPaused = false
                    }
                    // Resume restarts sending at once instead of waiting for the next pump tick.
                    drainPendingSend()
                    return
                }
                else -> {
                    // Other single-byte statuses during transfer are not final;
                    // wait for the real response.
                    if (state is OTAState.Phase2Transferring) {
                        Log.w("OTA2", "single-byte device status 0x%02x; wait for authoritative response".format(flowByte))
                        return
                    }
                }
            }
        }

        // Single bytes seen outside the transfer also end here because of the size check; so do
        // responses after the run has ended.
        if (value.size < 2 || phase2RecoveryPending || !isActive || state is OTAState.Rebooting
            || state is OTAState.Reconnecting || state is OTAState.Done || state is OTAState.Failed) return
        val status = value[0].toInt() and 0xFF
        val cmd = value[1].toInt() and 0xFF

        if (status != 0) {
            clearExpectedCommandResponse()
            // 0x68 on BLOCK_BURST = block timeout; resend the current partition from offset 0
            if (cmd == (OTA_RSP_BLOCK_BURST.toInt() and 0xFF) && status == 0x68) {
                // The counter is reset only by the PARTITION_INFO response, so it limits resends
                // per partition: the fourth timeout fails with code 68.
                partitionResendCount++
                if (partitionResendCount > 3) {
                    Log.e("OTA2", "68 87 timeout ×$partitionResendCount → fail")
                    state = OTAState.Failed(String.format(t("ota_error_code"), "68"))
                    isActive = false; releaseWakeLock()
                    return
                }
                Log.d("OTA2", "68 87 timeout → resend block data idx=$currentPartitionIdx (attempt $partitionResendCount)")
                // sentBytes is rewound to the start of the current partition before the partition
                // is resent from offset 0.
                sentBytes = partitions.take(currentPartitionIdx).sumOf { it.data.size }
                sendBlockData(0)
                return
            }
            // Any other error shows its status in hex, for example status 0x6A appears as "6a".
            state = OTAState.Failed(String.format(t("ota_error_code"), status.toString(16)))
            isActive = false; releaseWakeLock()
            return
        }
        // Clear the pending timeout for the expected response.
        acknowledgeCommandResponse(cmd)
        when (cmd) {
            (OTA_RSP_START_OTA.toInt() and 0xFF) -> {
                // The START response sets the index and byte count back to 0, so a repeated START
                // response restarts from the first partition.
                currentPartitionIdx = 0; sentBytes = 0; sendPartitionInfo()
            }
            (OTA_RSP_PARTITION_INFO.toInt() and 0xFF) -> {
                partitionResendCount = 0; sendBlockData(0)
            }
            (OTA_RSP_BLOCK_BURST.toInt() and 0xFF) -> {
                // Next block starts one full block after the previous one.
                val fullBlockSize = (OTAService.mtu - 3).coerceAtLeast(20) * OTAService.burstSize
                // The next offset in the partition is sentBytes minus the earlier partitions plus
                // one block of (mtu − 3) × burstSize. With MTU 247 that is 244 × 8 = 1952, so
                // blocks start at 0, 1952, 3904 and so on. Nothing is sent once the offset passes
                // the partition size; the completion response then moves on.
                val partOffset = partitions.take(currentPartitionIdx).sumOf { it.data.size }
                val blockOff = sentBytes - partOffset + fullBlockSize
                val partSize = partitions.getOrNull(currentPartitionIdx)?.data?.size ?: 0
                Log.d("OTA2", "BLOCK_BURST: sentBytes=$sentBytes partOffset=$partOffset nextOffset=$blockOff partSize=$partSize blockSize=$fullBlockSize")
                if (currentPartitionIdx < partitions.size && blockOff < partSize) {
                    sentBytes += fullBlockSize
                    sendBlockData(blockOff)
                } else {
                    Log.d("OTA2", "BLOCK_BURST: last block sent, waiting for 0x85/0x88")
                }
            }
            (OTA_RSP_PARTITION_COMPLETE.toInt() and 0xFF) -> {
                // Progress is set to the exact end of this partition; after partition 0 of 4096
                // bytes in a 10000-byte image it is 0.4096.
                val part = partitions.getOrNull(currentPartitionIdx) ?: return
                mainHandler.removeCallbacks(stallWatchdog)
                mainHandler.removeCallbacks(dataPump)
                mainHandler.removeCallbacks(partitionConfirmWatchdog)
                val elapsed = System.currentTimeMillis() - partitionStartAt
                Log.d("OTA2", "PARTITION $currentPartitionIdx COMPLETE size=${part.data.size} writes=$partitionWriteCount elapsed=${elapsed}ms progress=${(sentBytes+part.data.size)*100/totalBytes}%")
                sentBytes = partitions.take(currentPartitionIdx).sumOf { it.data.size } + part.data.size
                state = OTAState.Phase2Transferring(sentBytes.toDouble() / totalBytes)
                currentPartitionIdx++
                if (currentPartitionIdx < partitions.size) sendPartitionInfo()
                else { state = OTAState.Phase2Completing; sendReboot() }
            }
            // BLOCK_COMPLETE — same handling as PARTITION_COMPLETE, without the log
            (OTA_RSP_BLOCK_COMPLETE.toInt() and 0xFF) -> {
                val part = partitions.getOrNull(currentPartitionIdx) ?: return
                mainHandler.removeCallbacks(stallWatchdog)
                mainHandler.removeCallbacks(dataPump)
                mainHandler.removeCallbacks(partitionConfirmWatchdog)
                sentBytes = partitions.take(currentPartitionIdx).sumOf { it.data.size } + part.data.size
                state = OTAState.Phase2Transferring(sentBytes.toDouble() / totalBytes)
                currentPartitionIdx++
                if (currentPartitionIdx < partitions.size) sendPartitionInfo()
                else { state = OTAState.Phase2Completing; sendReboot() }
            }
            // OTA_COMPLETE — all partitions done
            (OTA_RSP_OTA_COMPLETE.toInt() and 0xFF) -> {
                mainHandler.removeCallbacks(stallWatchdog)
                mainHandler.removeCallbacks(dataPump)
                mainHandler.removeCallbacks(partitionConfirmWatchdog)
                // Stops all data activity, marks every partition as sent and goes to REBOOT,
                // whatever index the transfer had reached.
                dataSendGeneration++
                dataRetryScheduled = false
                pendingSendOffset = null; dataWriteInFlight = 0; dataWriteInFlightOffset = null
                currentPartitionIdx = partitions.size; sentBytes = totalBytes
                state = OTAState.Phase2Completing; sendReboot()
            }
            // Opcode 0x8A makes the app drop the connection; the resulting disconnect is then
            // handled by phase2Callback according to the state.
            0x8A -> phase2Gatt?.disconnect()
        }
    }

    /**
     * Writes the enable-notification value to the response CCCD and gives onDescriptorWrite 2 s to
     * confirm it before requesting a pre-START reconnect. A missing CCCD requests the reconnect at
     * once.
     */
    internal fun subscribeRspNotify() {
        val g = phase2Gatt ?: run { Log.e("OTA2", "subscribeRspNotify: gatt null"); return }
        val ch = bootloaderRspChar ?: run { Log.e("OTA2", "subscribeRspNotify: rspChar null"); return }
        // Looks the descriptor up directly and, if that fails or throws, searches the descriptor
        // list.
        val d = try { ch.getDescriptor(CCCD_UUID) } catch (_: Throwable) { null }
            ?: ch.descriptors?.firstOrNull { it.uuid == CCCD_UUID }
        if (d != null) {
            Log.d("OTA2", "subscribeRspNotify: writing CCCD ${d.uuid}")
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(d)
            // Reconnect if the CCCD write is not confirmed within 2s.
            mainHandler.postDelayed({
                if (!isActive || state !is OTAState.Phase2Negotiating) return@postDelayed
                if (!phase2StartSent && !phase2NotifySubscribed) {
                    Log.w("OTA", "Phase2 CCCD confirmation timeout; reconnect before START_OTA")
                    requestPhase2ReconnectBeforeStart("CCCD confirmation timeout")
                }
            }, 2000)
        } else {
            Log.w("OTA", "Phase2 no CCCD found; reconnect before START_OTA")
            requestPhase2ReconnectBeforeStart("CCCD missing")
        }
    }

    /**
     * START carries the partition count, capped at 255, and a 0xFF byte; its response must arrive
     * within 6 s. phase2StartSent makes a second call do nothing.
     */
    internal fun sendPhase2Start() {
        if (phase2StartSent) return
        val g = phase2Gatt ?: run { Log.e("OTA2", "sendPhase2Start: phase2Gatt null"); return }
        val ch = bootloaderCmdChar ?: run { Log.e("OTA2", "sendPhase2Start: bootloaderCmdChar null"); return }
        burstSize = 8
        blockSize = burstSize * maxOf(mtu, 20)
        Log.d("OTA2", "sendPhase2Start: cmdChar=${ch.uuid} mtu=$mtu blockSize=$blockSize partitions=${partitions.size}")

        // For 3 partitions the packet is 01 03 FF; 300 partitions would also send FF as the count.
        val pkt = byteArrayOf(OTA_CMD_START_OTA, minOf(partitions.size, 255).toByte(), 0xFF.toByte())
        armCommandResponseTimeout(OTA_RSP_START_OTA.toInt() and 0xFF, "START", 6_000)
        writeWithResponse(g, ch, pkt)
        // The START response is handled in handlePhase2Response.
    }

    /** Intel HEX input is parsed into partitions; anything else is sent as one raw partition. */
    private fun parseBinData(data: ByteArray): Boolean {
        // Input starting with ':' is treated as Intel HEX.
        if (data.isNotEmpty() && (data[0].toInt() and 0xFF) == ':'.code) {
            return parseHexData(data)
        }

        // A raw image goes out as one partition with both addresses set to this fixed value; an
        // empty image fails.
        partitions = listOf(Partition(0x1FFF1838, 0x1FFF1838, data))
        totalBytes = data.size
        return data.isNotEmpty()
    }

    /** CRC16 over the partition data, computed a nibble at a time. */
    private fun crc16(data: ByteArray): Int {
        // The table has 16 entries applied per nibble: each byte updates the CRC with its low
        // nibble and then its high nibble, starting from 0, and the result stays within 16 bits.
        val crc16Table = intArrayOf(0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400)
        var crc = 0
        for (b in data) {
            val v = b.toInt() and 0xFF
            val i = ((crc shr 4) and 0xFFF) xor crc16Table[crc and 0xF] xor crc16Table[v and 0xF]
            crc = ((i shr 4) and 0xFFF) xor crc16Table[i and 0xF] xor crc16Table[(v shr 4) and 0xF]
        }
        return crc
    }

    /** Parse Intel HEX into flash partitions. Detects APP vs OTP by address. */
    private fun parseHexData(hexData: ByteArray): Boolean {
        // Reads each record into a map from absolute address to byte, groups the addresses into
        // segments, builds app and OTP partitions padded with 0xFF, and splits any that are too
        // large. A malformed line, an out-of-range address or a missing end record returns false.
        val text = String(hexData, Charsets.UTF_8)
        var extendedSegment = 0
        var sawEof = false
        val bytesByAddress = linkedMapOf<Int, Int>()

        try {
            text.lineSequence().forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@forEach
                // The minimum length of 11 is the colon plus 5 bytes (length, two address bytes,
                // type, checksum) as hex. An odd number of hex digits, or any line after the end
                // record, is rejected.
                if (sawEof || !line.startsWith(":") || line.length < 11 || (line.length - 1) % 2 != 0) return false

                val record = ArrayList<Int>((line.length - 1) / 2)
                var idx = 1
                while (idx < line.length) {
                    record.add(line.substring(idx, idx + 2).toInt(16))
                    idx += 2
                }
                if (record.size < 5) return false
                val recordLength = record[0]
                // The byte count must equal the data length plus 5, and all bytes including the
                // checksum must sum to 0 mod 256. For example, data AB at address 0000 has
                // checksum 0x54: 0x01 + 0xAB + 0x54 = 0x100.
                if (record.size != recordLength + 5) return false
                if (record.sum() and 0xFF != 0) return false

                val address = (record[1] shl 8) or record[2]
                val type = record[3]
                val payload = record.subList(4, 4 + recordLength)
                when (type) {
                    0 -> {
                        payload.forEachIndexed { i, value ->
                            val absolute = extendedSegment + address + i
                            // Each data byte's absolute address is the extended base plus the
                            // record address plus its index, and it must fall in the app or OTP
                            // window. A later record overwrites an earlier byte at the same
                            // address.
                            val inApp = absolute in 0x11000000 until 0x12000000
                            val inOtp = absolute in 0x1FFF0000 until 0x20000000
                            if (!inApp && !inOtp) return false
                            bytesByAddress[absolute] = value
                        }
                    }
                    1 -> {
                        if (recordLength != 0) return false
                        sawEof = true
                    }
                    4 -> {
                        if (payload.size != 2) return false
                        // Type 4 sets the upper 16 address bits: payload 11 00 gives base
                        // 0x11000000.
                        extendedSegment = ((payload[0] shl 8) or payload[1]) shl 16
                    }
                    // Start-address records (types 3 and 5) are only checked for length and
                    // otherwise ignored.
                    3, 5 -> if (payload.size != 4) return false
                    else -> return false
                }
            }
        } catch (_: RuntimeException) {
            return false
        }
        if (!sawEof || bytesByAddress.isEmpty()) return false

        // Sorted addresses start a new segment when the gap to the previous one exceeds 256;
        // smaller gaps stay in one segment and are filled with 0xFF. Bytes ending at 0x11000FFF
        // and resuming at 0x11001080, a gap of 129, stay together.
        val sortedAddresses = bytesByAddress.keys.sorted()
        val segments = mutableListOf<Pair<Int, Int>>()
        var current = sortedAddresses[0]
        var last = sortedAddresses[0]
        for (address in sortedAddresses.drop(1)) {
            if (address > last + 256) {
                segments.add(current to last)
                current = address
            }
            last = address
        }
        segments.add(current to last)

        val appSegments = segments.filter { it.first in 0x11000000 until 0x12000000 }
        val otpSegments = segments.filter { it.first in 0x1FFF0000 until 0x20000000 }
        val newPartitions = mutableListOf<Partition>()
        for ((addr, endAddr) in appSegments) {
            val size = endAddr - addr + 1
            val bytes = ByteArray(size) { 0xFF.toByte() }
            for (i in 0 until size) bytesByAddress[addr + i]?.let { bytes[i] = it.toByte() }
            newPartitions.add(Partition(addr, addr, bytes))
        }
        var otpFlashOffset = 0
        // OTP segments, largest first, get flash offsets packed from 0 and rounded up to 4 bytes:
        // sizes 10 then 6 get offsets 0 and 12.
        for ((addr, endAddr) in otpSegments.sortedByDescending { it.second - it.first }) {
            val size = endAddr - addr + 1
            val bytes = ByteArray(size) { 0xFF.toByte() }
            for (i in 0 until size) bytesByAddress[addr + i]?.let { bytes[i] = it.toByte() }
            newPartitions.add(Partition(otpFlashOffset, addr, bytes))
            otpFlashOffset += (size + 3) and 3.inv()
        }

        val final = mutableListOf<Partition>()
        for (partition in newPartitions) {
            // App slices are capped at 4096 bytes and all others, including OTP slices with low
            // flash offsets, at 14000. A 10000-byte app segment becomes 4096, 4096 and 1808 bytes
            // at +0, +4096 and +8192.
            val maxPartitionSize = if (partition.flashAddr in 0x11000000 until 0x12000000) 4096 else 14000
            if (partition.data.size <= maxPartitionSize) {
                final.add(partition)
            } else {
                var offset = 0
                while (offset < partition.data.size) {
                    val sliceSize = minOf(maxPartitionSize, partition.data.size - offset)
                    final.add(
                        Partition(
                            partition.flashAddr + offset,
                            partition.runAddr + offset,
                            partition.data.copyOfRange(offset, offset + sliceSize)
                        )
                    )
                    offset += sliceSize
                }
            }
        }
        partitions = final
        totalBytes = final.sumOf { it.data.size }
        return partitions.isNotEmpty()
    }

    private fun sendPartitionInfo() {
        val g = phase2Gatt ?: return
        val ch = bootloaderCmdChar ?: return
        if (currentPartitionIdx >= partitions.size) return
        val part = partitions[currentPartitionIdx]
        Log.d("OTA2", "sendPartitionInfo: idx=$currentPartitionIdx size=${part.data.size}")

        // PARTITION_INFO = [cmd][idx: u8][flashAddr: u32 LE][runAddr: u32 LE][size: u32 LE][crc16: u32 LE]
        val crc = crc16(part.data)
        val sizeBytes = part.data.size
        // 18 bytes in all; size 4096 is written as 00 10 00 00. The 16-bit CRC fills the low two
        // bytes of its u32 field.
        val pkt = ByteArray(2 + 4 + 4 + 4 + 4).also { buf ->
            buf[0] = OTA_CMD_PARTITION_INFO
            buf[1] = currentPartitionIdx.toByte()
            writeU32LE(buf, part.flashAddr, 2)
            writeU32LE(buf, part.runAddr, 6)
            writeU32LE(buf, sizeBytes, 10)
            writeU32LE(buf, crc, 14)
        }
        Log.d("OTA2", "sendPartitionInfo pkt=${pkt.joinToString(" ") { "%02x".format(it) }} flashAddr=0x${part.flashAddr.toString(16)} runAddr=0x${part.runAddr.toString(16)} size=${part.data.size} crc=0x${crc.toString(16)}")
        // PARTITION_INFO must be answered within 4 s.
        armCommandResponseTimeout(
            OTA_RSP_PARTITION_INFO.toInt() and 0xFF,
            "PARTITION idx=$currentPartitionIdx",
            4_000
        )
        writeWithResponse(g, ch, pkt)
    }

    // Start streaming the current partition from offset.
    private fun sendBlockData(offset: Int) {
        // Restarts streaming of the current partition at offset. It clears in-flight and flow
        // state, bumps the generation so older drains stop, arms the 500 ms stall logger and the
        // 30 ms pump, then writes the first chunk.
        if (phase2Gatt == null || bootloaderDataChar == null || currentPartitionIdx >= partitions.size) return

        val part = partitions[currentPartitionIdx]
        val effectiveMtu = OTAService.mtu.coerceAtLeast(20)
        blockSize = burstSize * effectiveMtu
        val remaining = part.data.size - offset
        Log.d("OTA2", "sendBlockData: offset=$offset remaining=$remaining partIdx=$currentPartitionIdx mtu=$effectiveMtu blockSize=$blockSize")

        // reset byte-level state for new partition
        dataWriteInFlight = 0; dataWriteInFlightOffset = null
        flowPaused = false
        flowResumeTimeout?.let { mainHandler.removeCallbacks(it) }
        flowResumeTimeout = null
        dataRetryScheduled = false
        dataSendGeneration++
        partitionWriteCount = 0; lastDataWriteAt = System.currentTimeMillis()
        partitionStartAt = lastDataWriteAt

        pendingSendOffset = offset
        mainHandler.removeCallbacks(stallWatchdog)
        mainHandler.postDelayed(stallWatchdog, 500)
        mainHandler.removeCallbacks(dataPump)
        mainHandler.removeCallbacks(partitionConfirmWatchdog)
        mainHandler.postDelayed(dataPump, 30)
        var partOffset = 0
        for (i in 0 until currentPartitionIdx) partOffset += partitions[i].data.size
        // Progress stays at the partition's start while it is sent, for example 0.4096 for
        // partition 1 of the earlier 10000-byte example.
        state = OTAState.Phase2Transferring(partOffset.toDouble() / totalBytes.coerceAtLeast(1))

        drainPendingSend()
    }

    // Writes one MTU-sized chunk at pendingSendOffset and schedules the next one.
    internal fun drainPendingSend() {
        // Writes one chunk per call. It returns without writing while paused, with no connection
        // or data characteristic, after the last partition, with nothing pending, or while a
        // delayed drain is already queued.
        if (flowPaused) {
            Log.d("OTA2", "drain: skipped (flowPaused)")
            return
        }
        val dataChar = bootloaderDataChar ?: return
        val gatt = phase2Gatt ?: return
        if (currentPartitionIdx >= partitions.size) return

        // Chunk size is the MTU minus the 3-byte ATT header, at least 20: MTU 247 gives 244-byte
        // chunks, so a 4096-byte partition takes 17 writes (16 × 244 + 192).
        val effectiveMtu = (OTAService.mtu - 3).coerceAtLeast(20)
        val part = partitions[currentPartitionIdx]
        val offset = pendingSendOffset ?: return
        if (dataRetryScheduled) return

        val chunkEnd = minOf(offset + effectiveMtu, part.data.size)
        val chunk = part.data.copyOfRange(offset, chunkEnd)

        val ok = writeWithoutResponse(gatt, dataChar, chunk)
        // A rejected write keeps the same offset and retries in 30 ms.
        if (!ok) {
            Log.d("OTA2", "drain: write rejected offset=$offset → retry 30ms")
            scheduleDataDrain(30)
            return
        }

        partitionWriteCount++
        lastDataWriteAt = System.currentTimeMillis()
        var partOffset = 0
        for (i in 0 until currentPartitionIdx) partOffset += partitions[i].data.size
        state = OTAState.Phase2Transferring(partOffset.toDouble() / totalBytes.coerceAtLeast(1))

        // With more data, the next chunk follows in 10 ms. After the last chunk, the run waits for
        // the bootloader's completion response, with an 8 s watchdog that only logs.
        if (chunkEnd < part.data.size) {
            pendingSendOffset = chunkEnd
            scheduleDataDrain(10)
        } else {
            pendingSendOffset = null
            // Last chunk written; wait for the partition confirmation.
            mainHandler.removeCallbacks(partitionConfirmWatchdog)
            mainHandler.postDelayed(partitionConfirmWatchdog, 8_000)
        }
    }

    /**
     * Keeps at most one delayed drain queued. The drain is dropped if the generation changed, and
     * it re-checks activity, pause, pending data and state before writing.
     */
    private fun scheduleDataDrain(delayMs: Long) {
        if (dataRetryScheduled) return  // de-dup: ONE chain only, no parallel
        val gen = dataSendGeneration
        dataRetryScheduled = true
        mainHandler.postDelayed({
            if (gen != dataSendGeneration) return@postDelayed  // stale from old partition
            dataRetryScheduled = false
            if (isActive && !flowPaused && pendingSendOffset != null && state is OTAState.Phase2Transferring) {
                drainPendingSend()
            }
        }, delayMs)
    }

    /**
     * Sends REBOOT [0x04, 0x01]. finishSuccess runs on the write confirmation or after 3 s,
     * whichever comes first.
     */
    private fun sendReboot() {
        val g = phase2Gatt ?: return
        val ch = bootloaderCmdChar ?: return
        state = OTAState.Phase2Completing
        Log.d("OTA2", "sendReboot")
        writeWithResponse(g, ch, byteArrayOf(OTA_CMD_REBOOT, 0x01))
        // Finish after 3s if nothing else has moved the state on.
        mainHandler.postDelayed({
            if (!isActive || state is OTAState.Rebooting || state is OTAState.Reconnecting
                || state is OTAState.Done || state is OTAState.Failed) return@postDelayed
            finishSuccess()
        }, 3000)
    }

    /** Write With Response for command packets.
     *  While a command write is in flight, the new packet is kept in a single slot
     *  (pendingCmdWrite) instead of being written.
     */
    internal fun writeWithResponse(g: BluetoothGatt, ch: BluetoothGattCharacteristic, data: ByteArray) {
        // On API 33 and later, the status code from writeCharacteristic must be 0 for the write to
        // count as accepted. Older APIs set the characteristic value and use the Boolean result.
        try {
            if (cmdWritePending) {
                // Another write in flight — queue it (single slot, later writes overwrite)
                pendingCmdWrite = data
                Log.d("OTA2", "writeWithResponse: queued (cmd write in flight)")
                return
            }
            cmdWritePending = true
            val ok = if (Build.VERSION.SDK_INT >= 33) {
                val code = g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                code == 0
            } else {
                @Suppress("DEPRECATION")
                ch.value = data
                @Suppress("DEPRECATION")
                g.writeCharacteristic(ch)
            }
            // A rejected write frees the slot. On the bootloader connection it requests a
            // pre-START reconnect, which after START fails the run; on any other connection it
            // fails the run.
            if (!ok) {
                cmdWritePending = false
                if (g === phase2Gatt) {
                    requestPhase2ReconnectBeforeStart("command write rejected by Android BLE stack")
                } else {
                    state = OTAState.Failed(t("transport_disconnected"))
                    isActive = false; releaseWakeLock()
                }
            } else if (g === phase2Gatt && data.firstOrNull()?.toInt()?.and(0xFF) == (OTA_CMD_START_OTA.toInt() and 0xFF)) {
                // Mark before ACK; a fast device notification can arrive before
                // onCharacteristicWrite() and otherwise still see phase2StartSent=false.
                phase2StartSent = true
            }
            if (ok) {
                // Stores the opcode for onCharacteristicWrite, which uses it to recognise the
                // REBOOT confirmation.
                activeCmdCode = data.firstOrNull()?.toInt()?.and(0xFF)
            }
        } catch (_: Exception) { cmdWritePending = false }
    }

    /** Write Without Response for data chunks.
     *  Returns true when the stack accepted the write. */
    private fun writeWithoutResponse(g: BluetoothGatt, ch: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        // Returns false on a non-success code or an exception, so drainPendingSend retries the
        // same chunk.
        return try {
            if (Build.VERSION.SDK_INT >= 33) {
                val code = g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                if (code != BluetoothGatt.GATT_SUCCESS) {
                    Log.d("OTA2", "writeWithoutResponse: code=$code (non-SUCCESS) size=${data.size}")
                }
                code == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                ch.value = data
                @Suppress("DEPRECATION")
                g.writeCharacteristic(ch)
            }
        } catch (e: Exception) {
            Log.w("OTA2", "writeWithoutResponse: exception ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Little-endian: 0x12345678 is written as 78 56 34 12.
     */
    private fun writeU32LE(dst: ByteArray, value: Int, offset: Int) {
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = ((value shr 8) and 0xFF).toByte()
        dst[offset + 2] = ((value shr 16) and 0xFF).toByte()
        dst[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }

    // Logs the transfer state every 500ms while a partition is being sent.
    internal val stallWatchdog: Runnable = Runnable {
        // Reposts itself every 500 ms while a partition is being sent, and only logs. It stops
        // once the last chunk is written or the state leaves Phase2Transferring.
        if (!isActive || state !is OTAState.Phase2Transferring) return@Runnable
        if (pendingSendOffset == null) return@Runnable  // not currently mid-partition
        val elapsed = System.currentTimeMillis() - lastDataWriteAt
        Log.e("OTA2", "STALL WATCHDOG: idle=${elapsed}ms pend=$pendingSendOffset inflight=$dataWriteInFlight flowPaused=$flowPaused retryPending=$dataRetryScheduled partIdx=$currentPartitionIdx wrote=$partitionWriteCount mtu=$mtu")
        mainHandler.postDelayed(stallWatchdog, 500)
    }

    // Drives drainPendingSend every 30ms while data is pending.
    internal val dataPump: Runnable = Runnable {
        // Every 30 ms it calls drainPendingSend unless a delayed drain is queued, so sending
        // continues even when no write callback or scheduled drain moves it on.
        if (!isActive || state !is OTAState.Phase2Transferring) return@Runnable
        if (pendingSendOffset == null) return@Runnable
        if (!dataRetryScheduled) {
            drainPendingSend()
        }
        mainHandler.postDelayed(dataPump, 30)
    }

    // Logs when the partition confirmation has not arrived after the last chunk.
    internal val partitionConfirmWatchdog: Runnable = Runnable {
        // Runs once, 8 s after the last chunk, and only logs; the transfer keeps waiting for the
        // response.
        if (!isActive || state !is OTAState.Phase2Transferring) return@Runnable
        if (pendingSendOffset != null) return@Runnable
        Log.e("OTA2", "partition confirmation still pending: idx=$currentPartitionIdx; preserve connection/FSM")
    }
}
