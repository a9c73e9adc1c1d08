package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.milerel.hiku.app.AppState
import kotlin.collections.ArrayDeque

/**
 * A single process-wide instance. Its public fields are Compose snapshot state, so composables
 * that read them recompose when they change, and `private set` lets only this object write them.
 */
object BleService {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    internal var commandChar: BluetoothGattCharacteristic? = null
    private var audioChar: BluetoothGattCharacteristic? = null

    /**
     * Runnables posted here run on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    var isScanning by mutableStateOf(false)
        private set
    /**
     * Starts as DISCONNECTED until a connection changes it.
     */
    var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
        private set
    var isReady by mutableStateOf(false)
        private set
    var isOTABootloaderMode by mutableStateOf(false)
        private set
    var currentDeviceState by mutableStateOf<DeviceState?>(null)
        private set
    var firmwareVersionTick by mutableStateOf(0)
        private set
    var deviceStateTick by mutableStateOf(0)
        private set
    var powerState by mutableStateOf<PowerState?>(null)
        private set
    var ledCount by mutableStateOf(0)
        private set
    var manufacturerName by mutableStateOf("")
        private set
    var serialNumber by mutableStateOf("")
        private set
    /**
     * These start as null rather than 0 or false, so readers can tell a value that has not been
     * set from a real zero or false.
     */
    var deviceGyroThreshold by mutableStateOf<Int?>(null)
        private set
    var deviceGyroConfirm by mutableStateOf<Int?>(null)
        private set
    var deviceGyroHoldMs by mutableStateOf<Int?>(null)
        private set
    var deviceSleepMin by mutableStateOf<Int?>(null)
        private set
    var deviceFallEnabled by mutableStateOf<Boolean?>(null)
        private set
    var deviceHazardEnabled by mutableStateOf<Boolean?>(null)
        private set
    var deviceBrakeEnabled by mutableStateOf<Boolean?>(null)
        private set
    var deviceStillThreshold by mutableStateOf<Int?>(null)
        private set
    var deviceWakeThreshold by mutableStateOf<Int?>(null)
        private set
    var deviceWakeConfirmCnt by mutableStateOf<Int?>(null)
        private set
    var modelNumber by mutableStateOf("")
        private set
    var connectedDeviceId by mutableStateOf<String?>(null)
        private set
    var connectedBleUuid by mutableStateOf<String?>(null)
        private set
    /**
     * Mutations to these lists are observable snapshot state, not just reassignments of the
     * variable.
     */
    private var discoveredDevices: SnapshotStateList<ScannedDevice> = mutableStateListOf()
    private var bootloaderDevices: SnapshotStateList<ScannedDevice> = mutableStateListOf()
    var proximityRSSI by mutableStateOf<Int?>(null)
        private set
    var deviceStateUpdatedAddress by mutableStateOf<String?>(null)
        private set
    var favCyclingClearedTick by mutableStateOf(0)
        private set

    private val pendingFavListRunnables: MutableMap<String, Runnable> = mutableMapOf()

    // Per-device runtime state
    private val sessions: SnapshotStateMap<String, DeviceSession> = mutableStateMapOf()

    /**
     * Low-latency mode scans at the highest duty cycle: results arrive fastest, at the highest
     * battery cost.
     */
    private val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    /**
     * This is Kotlin's ArrayDeque, not java.util's, so it is not synchronized. Each device gets
     * its own FIFO of raw command bytes.
     */
    private val pendingCommandsByDevice: MutableMap<String, ArrayDeque<ByteArray>> = mutableMapOf()
    internal var normalAutoScanAllowed = true
    internal val rssiFailCounts: MutableMap<String, Int> = mutableMapOf()
    private val pendingConnectTargets: ArrayDeque<ConnectTarget> = ArrayDeque()
    internal var connectBusy = false
    internal var connectRetryCount = 0
    internal var pendingScanConnect: PendingScanConnect? = null
    private var pendingConnectAddress: String? = null
    private var pendingConnectBleUuid: String? = null
    internal var pendingConnectSerial: String? = null
    // Current connect attempt
    internal var activeConnectTarget: ConnectTarget? = null
    private var timeoutRunnable: Runnable? = null

    private val lastConnectAttemptAt: MutableMap<String, Long> = mutableMapOf()
    private val reconnectPolicy: NormalReconnectPolicy = NormalReconnectPolicy()
    private val reconnectScanWindow: NormalReconnectScanWindow = NormalReconnectScanWindow()
    private var reconnectQueueWake: Runnable? = null
    private var lastReconnectSweepAt = 0L
    private var scanStartedAtMs = 0L
    private var lastScanResultAtMs = 0L
    private var scanStopRunnable: Runnable? = null
    // address alternatives

    internal val activeAddressAlternatives: ArrayDeque<ConnectTarget> = ArrayDeque()
    private val homeRefreshRequiredAfter: MutableMap<String, Long> = mutableMapOf()
    private val recentDevicesByAddress: MutableMap<String, BluetoothDevice> = mutableMapOf()
    private val recentScansByAddress: MutableMap<String, RecentScanDevice> = mutableMapOf()

    private val scanCallback: ScanCallback = object : ScanCallback() {
    }

    /**
     * This is a second handler on the same main looper. Calling removeCallbacksAndMessages on one
     * handler leaves anything queued on the other untouched.
     */
    internal val retryHandler = Handler(Looper.getMainLooper())
    /**
     * With retries 2000 ms apart, three retries take about 6 s in total.
     */
    private val RETRY_INTERVAL = 2000L
    private val MAX_RETRIES = 3

    internal val lastBrakeTargets: MutableMap<String, BrakeRequest> = mutableMapOf()

    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
    }

    private val favPlaySources: SnapshotStateMap<String, String> = mutableStateMapOf()

    private val favoriteStarts: MutableMap<String, FavoriteStart> = mutableMapOf()
    private var brakeRequestToken = 0
    private var controlReconnectExpiry: Runnable? = null
    private var controlReconnectGeneration = 0
    private var controlReconnectTarget: ControlReconnectTarget? = null
    internal val brakeRequests: MutableMap<String, BrakeRequest> = mutableMapOf()
    private val pendingBrakeTargets: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    private val brakeCommandErrors: SnapshotStateMap<String, String> = mutableStateMapOf()
    /**
     * These are compile-time constants in milliseconds: 5000 ms is 5 s and 1_000 ms is 1 s.
     */
    private const val ACK_TIMEOUT_MS = 5000L
    private const val AUDIO_STREAM_ACTIVE_MS = 1_000L
    private var rssiRunnable: Runnable? = null
    private var batteryRefreshRunnable: Runnable? = null

    private var activeDeviceId: String? = null

    private var appContext: Context? = null
    private var appState: AppState? = null

    /**
     * Only this field is volatile, so only its writes are guaranteed to be seen by other threads
     * without a lock.
     */
    @Volatile
    private var otaRefreshPendingSerial: String? = null
    private var postOTAWaitForAdvertisement = false
    private var postOTAReconnectSerial: String? = null
    private var colorCalibrationSession: DeviceSession? = null
    private var colorCalibrationDeviceId: String? = null
    private var colorCalibrationGeneration = 0L

    private var preCalibrationChannelMap: IntArray? = null
    private var debugEnabledDeviceId: String? = null
    private var controlSettleGeneration: Int? = null
}
