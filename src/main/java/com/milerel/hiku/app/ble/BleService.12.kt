/*
 * Decodes state notifications from a connected device and routes them by shape. A 5-byte brake
 * acknowledgement is handed to receiveBrakeAck on the main thread, and 0xFB packets go to
 * handleDebugPacket. Every other packet that passes isNormalDeviceStatePacket is split into fields
 * according to its length. The 22-byte form also carries firmware version and battery, and the
 * 49-byte long form carries motion and sleep settings. Stored device params are updated at once
 * for every id the device is known by, while session, device-list and service-level fields are
 * changed in blocks posted to mainHandler. Those blocks drop the packet if the address's session
 * has been replaced in the meantime.
 */
package com.milerel.hiku.app.ble

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.AppSound
import com.milerel.hiku.app.audio.AppSoundPlayer
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t

object BleService {
    /**
     * Id of the device whose state is mirrored into the service-level fields; packets from any
     * other address only bump deviceStateTick.
     */
    private var activeDeviceId: String? = null
    private var appContext: Context? = null
    private var appState: AppState? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Sessions keyed by peripheral address; being a Compose state map, reads in composables
     * recompose when entries change. Posted blocks compare entries by identity to detect a
     * reconnect.
     */
    private val sessions = mutableStateMapOf<String, DeviceSession>()
    /**
     * Keyed by homeRefreshKey(model), holding an elapsedRealtime stamp; an entry is removed and
     * logged with its elapsed time once a state packet is published for that device.
     */
    private val homeRefreshRequiredAfter = mutableMapOf<String, Long>()
    /**
     * Favorite playback source per device id; an empty string means none, and it is cleared when
     * the device reports that cycling has stopped.
     */
    private val favPlaySources = mutableStateMapOf<String, String>()
    /**
     * Pending favorite starts keyed by address; an entry is used only while its session is still
     * the live one for that address.
     */
    private val favoriteStarts = mutableMapOf<String, FavoriteStart>()
    /**
     * Brake requests keyed by address; while one is present, stored brakeEnabled is not
     * overwritten from incoming packets.
     */
    internal val brakeRequests = mutableMapOf<String, BrakeRequest>()

    /**
     * Takes the raw notification bytes and the sender's address. Packets under 2 bytes, or from an
     * address whose session has no gatt or a dropped link, are ignored.
     */
    internal fun parseDeviceState(bytes: ByteArray?, address: String) {
        val now = SystemClock.elapsedRealtime()
        if (bytes == null || bytes.size < 2) return
        // Skip notifications from sessions that have already disconnected.
        val preSession = sessions[address] ?: return
        if (preSession.gatt == null || !preSession.linkConnected) return
        // Bytes are masked to unsigned 0..255 so they can be compared with hex constants; the
        // signed byte -13 becomes 243 (0xF3).
        val s = bytes.map { it.toInt() and 0xFF }

        // 0xF3 0xAC (5 bytes) — brake ack.
        if (s.size == 5 && s[0] == 0xF3 && s[1] == 0xAC) {
            val session = preSession
            mainHandler.post {
                receiveBrakeAck(s, address, session)
            }
            return
        }

        if (s[0] == 0xFB) {
            val session = sessionForAddress(address)
            // Mark that the device responded.
            session.lastStatePacketAt = System.currentTimeMillis()
            session.stateProbeStartedAt = 0L
            handleDebugPacket(bytes, address)
            return
        }

        // Absent trailing bytes fall back to defaults: power 1, the current ledCount, and channel
        // map R=0, G=1, B=2.
        if (isNormalDeviceStatePacket(bytes)) {
            val packetSession = sessionForAddress(address)
            packetSession.lastStatePacketAt = System.currentTimeMillis()
            packetSession.stateProbeStartedAt = 0L

            val power     = if (bytes.size >= 9)  s[8] else 1
            // LED count is big-endian over bytes 9–10; 0x01 then 0x2C gives 256 + 44 = 300.
            val lCount    = if (bytes.size >= 11) (s[9] shl 8) or s[10] else ledCount
            val chMapR    = if (bytes.size >= 12) s[11] else 0
            val chMapG    = if (bytes.size >= 13) s[12] else 1
            val chMapB    = if (bytes.size >= 14) s[13] else 2
            // 49B (long format): bytes 14-15 carry settings, not favorites —
            // fall back to the session's current state.
            val rawFavIdx  = when {
                bytes.size == 49 -> preSession.currentDeviceState?.favIdx ?: 0
                bytes.size >= 15 -> s[14]
                else             -> 0
            }
            val cycRaw = when {
                bytes.size == 49 -> preSession.currentDeviceState?.favCycling ?: 0
                bytes.size >= 16 -> s[15]
                else             -> 0
            }
            // The flag byte is split into bits: bit 1 is fall detection, bit 2 is flagBit2, bits
            // 3–4 are lpTS_HW and bits 5–6 are lpState. For example 0x6A gives fallBit 1, flagBit2
            // 0, lpTS_HW 1 and lpState 3.
            val flags  = when {
                bytes.size >= 17 -> s[16]
                else             -> 0
            }
            val fallBit   = (flags shr 1) and 1
            val flagBit2  = (flags shr 2) and 1
            val lpTS_HW   = (flags shr 3) and 3
            val lpState   = (flags shr 5) and 3

            // Starting brake value: the stored params for the connected id, or true when no id is
            // known yet. The session's last decoded state overrides it on the next line.
            val prevBrakeEnabled: Boolean = run {
                val connectedDeviceId = this@BleService.sessionForAddress(address).connectedDeviceId
                if (connectedDeviceId != null)
                    loadDeviceParams(connectedDeviceId).brakeEnabled
                else true
            }
            var newBrakeEnabled: Boolean =
                this@BleService.sessionForAddress(address).currentDeviceState?.brakeEnabled ?: prevBrakeEnabled

            // Only the 22-byte form carries version (bytes 17–19), battery (20) and charging (21).
            if (bytes.size == 22) {
                val major    = s[17]
                val minor    = s[18]
                val patch    = s[19]
                // The patch number is dropped when it is zero: 26,0,0 gives "26.0", while 26,1,3
                // gives "26.1.3".
                val deviceVersion = if (patch == 0) "$major.$minor" else "$major.$minor.$patch"
                // Firmware up to 26.0.2 counts as brake enabled; later firmware reports it in bit 7.
                newBrakeEnabled = major <= 26 && (major != 26 || minor <= 0 && (minor != 0 || patch < 3)) ||
                    ((flags shr 7) and 1) != 0
                val battery  = s[20]
                val charging = s[21] != 0
                Log.d("BleService", "[CHAR7] 22B: ver=$deviceVersion bat=$battery% charging=$charging addr=$address")

                val infoSession = sessionForAddress(address)
                // Stored params are kept under every id the device is known by.
                val hwId = buildList<String> {
                    infoSession.connectedDeviceId?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    infoSession.serialNumber?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    if (!contains(address)) add(address)
                }.distinct()
                // Each id is loaded and saved only if something differs, so a repeated identical
                // packet causes no writes.
                for (id in hwId) {
                    val params = loadDeviceParams(id)
                    var changed = false
                    if (params.firmwareVersion != deviceVersion) {
                        params.firmwareVersion = deviceVersion
                        changed = true
                    }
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
                    if (changed) saveDeviceParams(id, params)
                }

                // The mode byte picks what gets stored: 239 is its own dynamic mode, values below
                // 100 are dynamic modes, and 100–199 are brake entries.
                val mode = s[0]
                // Mode 239 is rewritten on every packet. Speed and the byte-14 repeat count are
                // clamped to 1..20, and brightness is scaled from 0..255 to a percent (255 →
                // 100.0, 128 → about 50.2).
                if (mode == 239) {
                    val brightness = s[2] * 100.0 / 255.0
                    val ratio = s[3] / 100.0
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
                        // The tolerances absorb rounding from the byte scaling. A stored
                        // brightness of 50.0 against a decoded 50.2 is not rewritten, and a ratio
                        // only counts as changed past 0.01.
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
                    // The brake index is the offset from 100, so mode 105 stores lastBrakeIndex 5.
                    val brakeIndex = mode - 100
                    for (id in hwId) {
                        val params = loadDeviceParams(id)
                        if (params.lastBrakeIndex != brakeIndex) {
                            params.lastBrakeIndex = brakeIndex
                            saveDeviceParams(id, params)
                        }
                    }
                }

                // Ticks forward on the main thread so observers re-read the freshly saved firmware
                // version.
                mainHandler.post { firmwareVersionTick += 1 }
                mainHandler.post {
                    // Battery results are dropped if the session for this address was replaced
                    // after the packet arrived.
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
                    infoSession.chargeSeen = true
                    if (!charging) {
                        val id = devices[index].id
                        val name = devices[index].name
                        val alertParams = loadDeviceParams(id)
                        var alertAdded = false
                        // Each threshold fires once per device, recorded in batteryAlertSent. A
                        // first report of 8% while not charging adds both the 20% and 10% alerts,
                        // and the params are saved once.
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

            // The long form carries settings at fixed offsets. Shorter packets keep the current
            // service-level values, except fall detection, which comes from flag bit 1.
            val isLongFormat = bytes.size == 49
            val sleepMin = if (isLongFormat) s[14] else deviceSleepMin
            val fallEnabled = if (isLongFormat) s[15] != 0 else fallBit != 0
            // Hazard is bit 0 of byte 16 for any packet of at least 17 bytes other than the
            // 20-byte form; otherwise the current value is kept.
            val hazardEnabled = if (bytes.size >= 17 && bytes.size != 20) (s[16] and 1) != 0 else deviceHazardEnabled
            val gyroThreshold = if (isLongFormat) (s[17] shl 8) or s[18] else deviceGyroThreshold
            val gyroConfirm = if (isLongFormat) s[19] else deviceGyroConfirm
            val gyroHoldMs = if (isLongFormat) (s[20] shl 8) or s[21] else deviceGyroHoldMs
            val stillThreshold = if (isLongFormat) (s[44] shl 8) or s[45] else deviceStillThreshold
            val wakeThreshold = if (isLongFormat) (s[46] shl 8) or s[47] else deviceWakeThreshold
            val wakeConfirmCnt = if (isLongFormat) s[48] else deviceWakeConfirmCnt

            // The snapshot is built off the main thread but published only inside the posted block
            // below.
            val newState = DeviceState(
                s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7],
                power, lCount, chMapR, chMapG, chMapB, rawFavIdx, cycRaw,
                flagBit2, lpTS_HW, lpState, newBrakeEnabled
            )
            // Session and UI state are only written on the main thread,
            // and only while the session is still the current one.
            val sessionSnapshot = preSession
            mainHandler.post {
                val currentSession = sessions[address] ?: return@post
                if (currentSession !== sessionSnapshot) return@post

                val storedState = currentSession.currentDeviceState
                // In the long form bytes 14–15 are settings, so favorite index and cycling are
                // carried over from the stored state rather than read from the packet.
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
                // Power 0..2 records when a home state was last seen, using the elapsedRealtime
                // taken as the packet arrived rather than when this block runs.
                if (power in 0..2) currentSession.lastHomeStateAtMs = now

                // A zero LED count is treated as not reported and leaves the stored count alone.
                if (bytes.size >= 11 && lCount > 0) {
                    currentSession.ledCount = lCount
                    val ctx2 = appState
                    if (ctx2 != null) {
                        val stableId2 = currentSession.serialNumber
                            ?: currentSession.connectedDeviceId
                            ?: address
                        // The string count is synced only on the first report for each gatt
                        // connection; the gatt is remembered afterwards, so later packets record
                        // the count without that sync.
                        val shouldSyncStringCount = currentSession.ledCountReportedGatt !== currentSession.gatt
                        SyncService.recordLedCount(ctx2, stableId2, lCount, shouldSyncStringCount)
                        currentSession.ledCountReportedGatt = currentSession.gatt
                    }
                }

                val deviceId = currentSession.connectedDeviceId ?: address
                // A pending favorite start observes whether cycling is on, with both arrival and
                // processing times. Long packets are skipped because their cycling byte is not
                // real.
                val start = favoriteStarts[address]?.takeIf { it.session === currentSession }
                if (start != null && !isLongFormat) {
                    start.guard.observe(cycRaw == 1, now, SystemClock.elapsedRealtime())
                }
                // Favorite cycling stopped on the device: forget the playback source.
                if (!isLongFormat && cycRaw == 0 && !isFavoritePlaybackStarting(deviceId)) {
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
                // Motion thresholds outside these ranges are treated as invalid and leave the
                // previous value.
                if (stillThreshold in 100..2000) currentSession.deviceStillThreshold = stillThreshold
                if (wakeThreshold in 200..5000) currentSession.deviceWakeThreshold = wakeThreshold
                if (wakeConfirmCnt in 2..50) currentSession.deviceWakeConfirmCnt = wakeConfirmCnt

                // The serial is preferred as the stable id, then the connected id, then the
                // address.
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
                    // The device entry is updated only when a matching entry exists and
                    // canPublishHomeState allows it for this session; otherwise the packet only
                    // logs a warning.
                    if (index >= 0 && canPublishHomeState(devices[index], currentSession)) {
                        val model = devices[index]
                        // Receiving state confirms a pending home refresh for this device, so its
                        // entry is removed.
                        homeRefreshRequiredAfter.remove(homeRefreshKey(model))?.let { requiredAfter ->
                            Log.d("BleService", "[HOME_REFRESH] confirmed id=${model.id} elapsed=${now - requiredAfter}ms")
                        }
                        // A normal state packet shows the device is out of the OTA bootloader, so
                        // that flag is reset together with the connection flags.
                        val updatedModel = if (model.isOTABootloader) {
                            Log.d("BleService", "CHAR7 clears isOTABootloader: id=${model.id} addr=$address")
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
                // When an active device is set and this address is not its peripheral, only the
                // update address and tick change, leaving the service-level fields on the active
                // device.
                if (activeId != null && sessionFor(activeId)?.peripheralAddress != address) {
                    deviceStateUpdatedAddress = address
                    deviceStateTick += 1
                    return@post
                }
                // With no active device set, or for the active device's own packets, the decoded
                // values are copied into the service-level fields; ledCount and the thresholds
                // keep the same guards as the session copy.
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
}
