/*
 * Keeps process-wide Bluetooth LE state as Compose snapshot values: connection and scan flags,
 * device settings and a map of per-device sessions keyed by address. sessionFor resolves an id,
 * serial or address to a session through several fallbacks, and activeSession builds on it.
 * connectForControl either reads state from a ready device or starts a control reconnect. A
 * reconnect creates a generation-numbered target, arms a main-thread timeout, allows auto scan,
 * scans and reconnects. The timeout runnable and releaseControlReconnect clear the target, and the
 * generation check keeps an old runnable from acting on a newer target.
 */
package com.milerel.hiku.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel

/**
 * A singleton, so every field is shared by all callers for the life of the process; appContext
 * only ever receives an application context.
 */
@SuppressLint("MissingPermission", "StaticFieldLeak")
object BleService {
    /**
     * The control reconnect expiry is posted here, so its checks and the fields they touch run on
     * the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set from applicationContext in connectForControl, so it does not keep a short-lived
     * component alive.
     */
    private var appContext: Context? = null
    /**
     * When this is null, sessionFor finds no DeviceModel and matches only on the raw key.
     */
    private var appState: AppState? = null
    var gatt: BluetoothGatt? = null
    var audioChar: BluetoothGattCharacteristic? = null

    /**
     * Delay before the expiry runnable checks whether a control reconnect should be cancelled.
     */
    private const val CONTROL_RECONNECT_MAX_MS = 30_000L

    /**
     * May hold a device id, a serial or an address; when null, activeSession falls back to any
     * ready session.
     */
    var activeDeviceId: String? = null

    /**
     * Volatile so that a write on one thread is seen by reads on other threads without locking.
     */
    @Volatile
    var otaRefreshPendingSerial: String? = null

    /**
     * Set to true by connectForControl just before it starts a scan.
     */
    internal var normalAutoScanAllowed = false

    // MARK: - Reactive state delegates

    private val isScanningDelegate = mutableStateOf(false)
    /**
     * Each delegate is a Compose MutableState, and the properties below read and write its value,
     * so composables reading them recompose on change; writing an equal value does not trigger
     * recomposition under the default policy.
     */
    private val connectionStateDelegate = mutableStateOf<BleConnectionState>(BleConnectionState.Disconnected)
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

    var discoveredDevices = SnapshotStateList<ScannedDevice>()

    var bootloaderDevices = SnapshotStateList<ScannedDevice>()
    private val proximityRSSIDelegate = mutableStateOf(-999)
    // Address of the session whose device state was last updated.
    private val deviceStateUpdatedAddressDelegate = mutableStateOf("")

    private val favCyclingClearedTickDelegate = mutableStateOf(0)

    // MARK: - Multi-device sessions

    private val sessionMap = SnapshotStateMap<String, DeviceSession>()

    /**
     * Returns the backing map itself, so callers that add or remove entries change the shared
     * session set.
     */
    val sessions: SnapshotStateMap<String, DeviceSession>
        get() = sessionMap

    // Audio counts as streaming while the last write is at most one second old.
    internal fun isAudioStreamActive(sess: DeviceSession, now: Long = System.currentTimeMillis()): Boolean =
        sess.lastAudioWriteAt > 0L && now - sess.lastAudioWriteAt <= 1000L

    /**
     * STARTED or RESUMED counts as foreground, so the app is treated as foreground only while some
     * UI is at least started.
     */
    private fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    var isScanning: Boolean
        get() = isScanningDelegate.value
        set(value) { isScanningDelegate.value = value }

    var connectionState: BleConnectionState
        get() = connectionStateDelegate.value
        set(value) { connectionStateDelegate.value = value }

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
     * Never returns null: an unknown address gets a new empty session that stays in the map.
     */
    fun sessionForAddress(address: String): DeviceSession =
        sessions.getOrPut(address) { DeviceSession(address) }

    /**
     * Resolves in three passes over the same match rules: a ready session with a GATT, then any
     * session with a GATT, then a direct map lookup by BLE UUID.
     */
    fun sessionFor(deviceId: String): DeviceSession? {
        // An id for which normalized yields null resolves to no session.
        val key = normalized(deviceId) ?: return null
        // The DeviceModel may match on its id, its expected serial or its expected BLE UUID, so a
        // caller can pass any of the three.
        val model = appState?.devices?.firstOrNull {
            normalized(it.id) == key || expectedSerial(it) == key || expectedBleUuid(it) == key
        }
        // Without a model, the key itself serves as the expected serial only if it passes
        // isSerialLike.
        val expectedSerial = model?.let(::expectedSerial) ?: key.takeIf { isSerialLike(it) }
        // A session matches on its connected id, serial or peripheral address, or on the expected
        // serial; ready connections win over connecting ones.
        sessions.values
            .filter {
                normalized(it.connectedDeviceId) == key ||
                    normalized(it.serialNumber) == key ||
                    normalized(it.peripheralAddress) == key ||
                    (expectedSerial != null && normalized(it.serialNumber) == expectedSerial)
            }
            .firstOrNull { it.isReady && it.gatt != null }
            ?.let { return it }
        // Second pass: accepts a session that has a GATT but is not ready yet, such as one still
        // setting up.
        sessions.values
            .filter {
                normalized(it.connectedDeviceId) == key ||
                    normalized(it.serialNumber) == key ||
                    normalized(it.peripheralAddress) == key ||
                    (expectedSerial != null && normalized(it.serialNumber) == expectedSerial)
            }
            .firstOrNull { it.gatt != null }
            ?.let { return it }
        // Sessions are keyed by address, so the BLE UUID is used directly as the map key in this
        // pass.
        val uuid = model?.let(::expectedBleUuid) ?: normalizedBleUuid(key)
        if (uuid != null) {
            val byUuid = sessions[uuid]
            if (byUuid != null) {
                // A session at that key whose reported serial differs from the expected one yields
                // null rather than the wrong device; a session with no serial yet is still
                // returned.
                if (expectedSerial != null && normalized(byUuid.serialNumber) != null &&
                    normalized(byUuid.serialNumber) != expectedSerial
                ) {
                    return null
                }
                return byUuid
            }
        }
        return null
    }

    /**
     * Null whenever sessionFor cannot resolve the id.
     */
    fun addressFor(deviceId: String): String? = sessionFor(deviceId)?.peripheralAddress

    /**
     * With an active id, resolution is strict: the result is null rather than some other session.
     */
    private fun activeSession(): DeviceSession? {
        val deviceOrAddr = activeDeviceId
        if (deviceOrAddr != null) {
            sessionFor(deviceOrAddr)?.let { return it }
            // This fallback compares id and serial without normalization and treats a non-blank
            // bleUuid as a session key.
            val expectedUuid = appState?.devices
                ?.firstOrNull { it.id == deviceOrAddr || it.serialNumber == deviceOrAddr }
                ?.bleUuid
                ?.takeIf { it.isNotBlank() }
            if (expectedUuid != null) {
                sessions[expectedUuid]?.let { return it }
            }
            return null
        }
        // With no active id, the first ready session in map iteration order is used.
        return sessions.values.firstOrNull { it.isReady }
    }

    private var controlReconnectTarget: ControlReconnectTarget? = null
    /**
     * Incremented for each new target, so an expiry runnable armed for an earlier target sees a
     * mismatch and returns.
     */
    private var controlReconnectGeneration = 0
    private var controlReconnectExpiry: Runnable? = null

    /**
     * Compares the target's expected serial and BLE UUID with the given serial and address,
     * normalized, and leaves the decision to ControlReconnectRules.sameTarget.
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
     * Returns the current target only if it refers to the same device by id or by serial and UUID;
     * otherwise null.
     */
    private fun controlTargetFor(device: DeviceModel): ControlReconnectTarget? =
        controlReconnectTarget?.takeIf {
            it.device.id == device.id ||
                controlMatches(it, expectedSerial(device), expectedBleUuid(device))
        }

    private fun armControlReconnectTimeout(target: ControlReconnectTarget) {
        // Removes the previous expiry first, so at most one timeout is pending at a time.
        controlReconnectExpiry?.let(mainHandler::removeCallbacks)
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // expiry check measures real elapsed time.
        val startedAtElapsed = SystemClock.elapsedRealtime()
        val expiry = Runnable {
            val current = controlReconnectTarget ?: return@Runnable
            // This expiry belongs to a target that has since been replaced.
            if (current.generation != target.generation) return@Runnable
            // An OTA run owns the device now, so the target is only released, not cancelled.
            if (OTAService.isActive || OTAService.state !is OTAState.Idle) {
                releaseControlReconnect(target.device.id)
                return@Runnable
            }
            // Connected in time: the target is released and the connection kept.
            if (isDeviceReady(target.device)) {
                releaseControlReconnect(target.device.id)
                return@Runnable
            }
            // The two flag arguments are fixed to false here; when expired reports false, the
            // runnable does nothing and posts no further check.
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
        // The check on OTAService.state also blocks control while an OTA is not idle but no longer
        // active.
        if (OTAService.isActive || OTAService.state !is OTAState.Idle) return
        appContext = context.applicationContext
        // A ready device gets a state read only; no reconnect target is created.
        if (isDeviceReady(device)) {
            addressFor(device.id)?.let { readCurrentState(it) }
            return
        }

        val target = controlTargetFor(device)
        // A reconnect for this device is already under way: the existing target, generation and
        // timeout are kept, and only reconnectIfNeeded runs again.
        if (target != null && !retry) {
            reconnectIfNeeded(device)
            return
        }
        // On retry the old target is cancelled before a fresh one replaces it.
        if (target != null) cancelControlReconnect(device.id)

        // The generation is pre-incremented, so the first target gets 1. The third argument is
        // elapsedRealtimeNanos minus 5,000,000,000 ns, five seconds earlier than now.
        val renewed = ControlReconnectTarget(
            device,
            ++controlReconnectGeneration,
            SystemClock.elapsedRealtimeNanos() - 5_000_000_000L
        )
        controlReconnectTarget = renewed
        armControlReconnectTimeout(renewed)
        // Order matters: the target and timeout exist before scanning, so scan and connect
        // callbacks can find the target.
        normalAutoScanAllowed = true
        startScan(false)
        reconnectIfNeeded(device)
    }

    /** Clears the control reconnect target and its timeout if it belongs to [deviceId]. */
    fun releaseControlReconnect(deviceId: String) {
        val target = controlReconnectTarget ?: return
        // Matches on the device id or on the expected serial equal to the normalized id; the
        // target and timeout are cleared, but no connection is closed here.
        val matches = target.device.id == deviceId ||
            expectedSerial(target.device) == normalized(deviceId)
        if (!matches) return
        controlReconnectExpiry?.let(mainHandler::removeCallbacks)
        controlReconnectExpiry = null
        controlReconnectTarget = null
    }

}
