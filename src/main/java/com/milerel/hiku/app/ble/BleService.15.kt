/*
 * Builds byte command frames for connected devices and routes them either to a named device's
 * session or to the active one, keeping all of its state in this single object. Brake changes that
 * need confirmation get a token, are recorded per peripheral address, and are handed to
 * retryBrake. A reboot arms a generation-stamped reconnect target, waits for the write to be
 * accepted, and then restarts scanning and reconnecting from a later main-looper turn. Colour
 * calibration keeps a one-at-a-time context (session, device id, prior channel map) that save,
 * cancel and the post-OTA cleanup all consult and clear.
 */
package com.milerel.hiku.app.ble

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams

@SuppressLint("MissingPermission")
object BleService {
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    @SuppressLint("StaticFieldLeak")
    private var appState: AppState? = null

    /**
     * Fallback target whenever a method gets no deviceId.
     */
    private var activeDeviceId: String? = null

    /**
     * Set to true only after a reboot write has been accepted, just before scanning restarts.
     */
    private var normalAutoScanAllowed = false

    private val pendingConnectTargets = ArrayDeque<ConnectTarget>()

    private var controlReconnectTarget: ControlReconnectTarget? = null
    /**
     * Bumped on every reboot so callbacks from an older reboot can tell that they are stale.
     */
    private var controlReconnectGeneration = 0

    internal val brakeRequests = mutableMapOf<String, BrakeRequest>()
    internal val lastBrakeTargets = mutableMapOf<String, BrakeRequest>()
    /**
     * Compose state maps, so pending brake values and error codes can be observed as UI state.
     */
    private val pendingBrakeTargets = mutableStateMapOf<String, Boolean>()
    private val brakeCommandErrors = mutableStateMapOf<String, String>()
    private var brakeRequestToken = 0

    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Calibration context, which is set together in startColorCalibration and cleared together in
     * clearColorCalibrationContext.
     */
    private var preCalibrationChannelMap: IntArray? = null
    private var colorCalibrationDeviceId: String? = null
    private var colorCalibrationSession: DeviceSession? = null
    private var colorCalibrationGeneration = 0L

    fun setGyroExtConfig(sleepTimeoutMin: Int, fallEnable: Boolean, stillThreshold: Int, wakeThreshold: Int, wakeConfirmCnt: Int, autoOffMin: Int, deviceId: String?, brakeEnable: Boolean? = null, confirmBrakeChange: Boolean = false) {
        val target = deviceId ?: activeDeviceId
        val owner = target?.let(::sessionFor) ?: activeSession()
        val address = owner?.peripheralAddress
        // A remembered request counts only if it came from this exact session and GATT object, so
        // a reconnected session does not inherit an old target.
        val requestedBrake = address?.let { lastBrakeTargets[it]?.takeIf { request -> request.owner === owner && request.ownedGatt === owner?.gatt }?.desired }
        val pendingBrake = address?.let { pendingBrakeTargets[it] }
        // Pending request first, then the last owned request, the caller's value, the stored
        // per-device setting, and finally enabled.
        var brake = (pendingBrake ?: requestedBrake ?: brakeEnable
            ?: target?.let { loadDeviceParams(it).brakeEnabled } ?: true).let { if (it) 1 else 0 }
        // Thresholds are sent big-endian in two bytes each; the other values are cut to one byte,
        // and the brake flag sits at index 9.
        val data = byteArrayOf(0xF3.toByte(), sleepTimeoutMin.toByte(), (if (fallEnable) 1 else 0).toByte(), (stillThreshold shr 8).toByte(), stillThreshold.toByte(), (wakeThreshold shr 8).toByte(), wakeThreshold.toByte(), wakeConfirmCnt.toByte(), autoOffMin.toByte(), brake.toByte())
        if (confirmBrakeChange) {
            // A confirmed change needs a ready, linked session with a GATT and a command
            // characteristic, and no OTA may be running; otherwise an error is recorded and
            // nothing is sent.
            if (OTAService.isActive || owner == null || address == null || !owner.isReady || !owner.linkConnected || owner.gatt == null || owner.commandChar == null) {
                brakeCommandErrors[address ?: target.orEmpty()] = "brake_switch_failed"
                deviceStateTick++
                return
            }
            // Keeps the token in 0x8001..0xFFFF with the high bit always set: 0 becomes 0x8001,
            // 0x8001 becomes 0x8002, and 0xFFFF wraps back to 0x8001.
            brakeRequestToken = ((brakeRequestToken and 0x7fff) % 0x7fff) + 1 or 0x8000
            // In confirm mode an explicit caller value overrides any pending or remembered value
            // chosen above.
            if (brakeEnable != null) brake = if (brakeEnable) 1 else 0
            data[9] = brake.toByte()
            // The token is appended big-endian after the ten frame bytes, giving twelve bytes in
            // all.
            val commandData = data + byteArrayOf((brakeRequestToken shr 8).toByte(), brakeRequestToken.toByte())
            brakeRequests[address] = BrakeRequest(brakeRequestToken, brake != 0, owner, checkNotNull(owner.gatt), commandData)
            lastBrakeTargets[address] = checkNotNull(brakeRequests[address])
            brakeCommandErrors.remove(address)
            pendingBrakeTargets[address] = brake != 0
            // The failure path may have keyed its error by device id rather than by address, so
            // both keys are cleared.
            target?.let { brakeCommandErrors.remove(it) }
            retryBrake(address, brakeRequestToken)
        } else if (deviceId != null) {
            writeCommandToDevice(data, deviceId)
        } else {
            writeCommand(data)
        }
    }

    fun setHazard(enable: Boolean, deviceId: String? = null) {
        val data = byteArrayOf(0xF4.toByte(), if (enable) 1 else 0)
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    fun sendReboot(deviceId: String? = null) {
        if (OTAService.isActive || OTAService.state !is OTAState.Idle) return
        // Transport state is only touched from the main looper.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            mainHandler.post { sendReboot(deviceId) }
            return
        }
        val target = deviceId ?: activeDeviceId ?: return
        val state = appState ?: return
        // A device matches either by its id or by its expected serial compared with the normalized
        // target.
        val device = state.devices.firstOrNull { it.id == target || expectedSerial(it) == normalized(target) } ?: return
        val session = sessionFor(target) ?: return
        val gatt = session.gatt ?: return
        val command = session.commandChar ?: return
        if (!isDeviceReady(device)) return

        // The deadline stays unbounded while the reboot is pending; a real deadline is only set
        // once the write has been accepted.
        val target0 = ControlReconnectTarget(
            device = device,
            generation = ++controlReconnectGeneration,
            deadlineNanos = Long.MAX_VALUE,
            rebootPending = true,
        )
        controlReconnectTarget = target0
        // Queued connects for the same device are dropped so they cannot race the reboot
        // reconnect.
        pendingConnectTargets.removeAll { controlMatches(target0, it.serial, it.device.address) }
        armControlReconnectTimeout(target0)

        var accepted = false
        val data = byteArrayOf(0xF6.toByte())
        // A failed write that was never accepted releases the reconnect, but only if this reboot's
        // generation is still the current one.
        val onFinished: (Boolean) -> Unit = onFinished@{ status ->
            if (status || accepted) return@onFinished
            val pending = controlReconnectTarget ?: return@onFinished
            if (pending.generation != target0.generation) return@onFinished
            releaseControlReconnect(target)
        }
        // The 300 ms deadline is measured from acceptance, not from when the call was made.
        val completed = {
            accepted = true
            val deadline = SystemClock.elapsedRealtimeNanos() + 300_000_000L
            Log.d(
                "",
                "[CONTROL_REBOOT] accepted serial=${expectedSerial(device)}; wait for fresh normal advertisement",
            )
            armControlReconnectTimeout(target0)
            // Reconnect from a later main-looper turn, not from inside the write callback.
            mainHandler.postDelayed(
                {
                    if (OTAService.isActive || OTAService.state !is OTAState.Idle) return@postDelayed
                    val current = controlReconnectTarget ?: return@postDelayed
                    if (current.generation != target0.generation) return@postDelayed
                    // The old session is invalidated only if it still holds the GATT the reboot
                    // was written on.
                    if (sessionFor(target)?.gatt === gatt) invalidateOtaTargetSession(target)
                    controlReconnectTarget = target0.copy(deadlineNanos = deadline, rebootPending = false)
                    normalAutoScanAllowed = true
                    startScan(false)
                    reconnectIfNeeded(device)
                },
                300L,
            )
            Unit
        }
        // The reconnect state is fully armed before the write is queued, so both callbacks find it
        // in place.
        enqueueWrite(gatt, command, data, 90, onFinished = onFinished, onAccepted = completed)
    }

    fun sendPreviewCommand(mode: Int, speed: Int, brightness: Int, length: Int, r: Int, g: Int, b: Int, direction: Int, deviceId: String? = null) {
        val data = byteArrayOf(0xFC.toByte(), mode.toByte(), speed.toByte(), brightness.toByte(), length.toByte(), r.toByte(), g.toByte(), b.toByte(), direction.toByte())
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    fun setPppRole(role: Int, deviceId: String? = null) {
        // A pairing id in 1..65534 is created and stored, with apply persisting it asynchronously,
        // only when none is saved yet.
        val prefs = appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val appPairId = prefs?.getInt("appPairId", 0) ?: 0
        if (appPairId == 0) {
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
        // Forwards baseDelayMs as the delay for sendGroupSync.
        sendGroupSync(baseDelayMs)
    }

    fun startColorCalibration(deviceId: String? = null) {
        // Only one calibration at a time, and none while an OTA is running.
        if (OTAService.isActive || colorCalibrationDeviceId != null) return
        val session = if (deviceId != null) sessionFor(deviceId) else activeSession()
        if (session == null || !session.isReady || !session.linkConnected) return
        // The calibration id falls back from the connected device id to the serial number and then
        // to the peripheral address.
        val id = session.connectedDeviceId ?: session.serialNumber ?: session.peripheralAddress
        val state = session.currentDeviceState
        val preserved = loadDeviceParams(id)
        // Live device state wins over the stored params.
        val current = state?.let { intArrayOf(it.chMapR, it.chMapG, it.chMapB) }
            ?: intArrayOf(preserved.chMapR, preserved.chMapG, preserved.chMapB)
        // The map must be a permutation of 0, 1 and 2: [1,0,2] passes, while [0,0,2] ends the call
        // without starting calibration.
        if (current.toSet() != setOf(0, 1, 2)) return
        preCalibrationChannelMap = current
        colorCalibrationDeviceId = id
        colorCalibrationSession = session
        // Bumping the generation lets work tied to an earlier calibration recognise that it is
        // stale.
        colorCalibrationGeneration += 1
        sendColorCalibrationCommand(byteArrayOf())
    }

    fun showCalibrationColor(colorValue: Int) {
        // colorValue is cut to one byte and sent to the calibrating session in an eight-byte
        // frame.
        sendColorCalibrationCommand(byteArrayOf(
            0xFF.toByte(), colorValue.toByte(), 0, 0, 0, 0, 0, 0))
    }

    fun saveCalibration(channelMap: IntArray) {
        if (channelMap.size != 3 || channelMap.toSet() != setOf(0, 1, 2)) return
        val data = byteArrayOf(0xFF.toByte(), 1.toByte(), channelMap[0].toByte(), channelMap[1].toByte(), channelMap[2].toByte(), 0, 0, 0)
        val id = colorCalibrationDeviceId
        // With a calibration context the frame goes to the calibrating session; without one it
        // goes to the active device.
        val fromContext = id != null
        if (fromContext) sendColorCalibrationCommand(data) else writeCommand(data)
        (id ?: activeSession()?.connectedDeviceId ?: connectedDeviceId)?.let { resolvedId ->
            val params = loadDeviceParams(resolvedId)
            params.chMapR = channelMap[0]
            params.chMapG = channelMap[1]
            params.chMapB = channelMap[2]
            saveDeviceParams(resolvedId, params)
        }
        // The context is cleared only when this save came from a calibration session.
        if (fromContext) clearColorCalibrationContext()
    }

    fun cancelCalibration() {
        // Without a stored map nothing is sent, but the context is still cleared.
        preCalibrationChannelMap?.let { map ->
            // Restore the map found at session start.
            sendColorCalibrationCommand(byteArrayOf(
                0xFF.toByte(), 1, map[0].toByte(), map[1].toByte(), map[2].toByte(), 0, 0, 0))
        }
        clearColorCalibrationContext()
    }

    fun clearColorCalibrationAfterOTA(deviceId: String?) {
        // No calibration session means there is nothing to protect or clear.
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
        if (OTAService.isActive) return null
        clearColorCalibrationAfterOTA(deviceId)
        val session = sessionFor(deviceId) ?: return null
        if (!session.isReady || !session.linkConnected) return null
        // Every known identity of the device, with blanks and duplicates removed, so a cleanup
        // recorded under any of them counts.
        val ids = listOfNotNull(deviceId, session.connectedDeviceId, session.serialNumber, session.peripheralAddress)
            .filter { it.isNotBlank() }
            .distinct()
        val defaultApplied = ids.any { id -> loadDeviceParams(id).rgbCalibrationCleanupCompleted }
        val params = loadDeviceParams(deviceId)
        val finalMap = if (defaultApplied) {
            // A caller-supplied map wins over the params stored for deviceId.
            savedChannelMap ?: intArrayOf(params.chMapR, params.chMapG, params.chMapB)
        } else {
            intArrayOf(1, 0, 2)
        }
        // An invalid map, such as a saved one of size 2, returns null before any write or save.
        if (finalMap.size != 3 || finalMap.toSet() != setOf(0, 1, 2)) return null
        writeCommandToDevice(byteArrayOf(
            0xFF.toByte(), 1, finalMap[0].toByte(),
            finalMap[1].toByte(), finalMap[2].toByte(), 0, 0, 0), deviceId)
        // The map and the cleanup flag are written under every identity, so that later lookups by
        // any id agree.
        ids.forEach { id ->
            val params = loadDeviceParams(id)
            params.chMapR = finalMap[0]
            params.chMapG = finalMap[1]
            params.chMapB = finalMap[2]
            params.rgbCalibrationCleanupCompleted = true
            saveDeviceParams(id, params)
        }
        // Returns a new array, so the caller never shares storage with savedChannelMap.
        return finalMap.copyOf()
    }

}
