/*
 * Plays shared lighting modes over BLE. sendItem pushes one mode to the device as a live command,
 * while startPlay packs up to 20 modes into fixed 30-byte entries, uploads them as a favorite list
 * to every ready session, and then starts a polling job. stopPlay cancels that job and sends
 * favorite command 1 to the same set of targets. The playing flag, repeat count and job handle
 * live in Compose state holders owned by the caller and are read and written through the small
 * private accessors.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.network.SharedMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun isPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun setPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun repeatCount(state: MutableIntState): Int = state.intValue

private fun currentJob(state: MutableState<Job?>): Job? = state.value

private fun setCurrentJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

/**
 * When a callback is given, the mode is handed to it and nothing is sent over BLE.
 */
private fun sendItem(function: ((SharedMode) -> Unit)?, mode: SharedMode) {
    if (function != null) {
        function(mode)
        return
    }
    // The index is clamped to 0..4 whatever the palette size, and getOrElse falls back to a
    // default colour when the palette is shorter than that.
    val paletteIdx = mode.paletteColorIndex.coerceIn(0, 4)
    val hexes = mode.paletteHexes
    val singleHex = hexes.getOrElse(paletteIdx) { 0x6366F1 }

    val effect = dynamicEffects.find { it.id == mode.modeIndex }
    // The ratio becomes a length byte, so 0.5 gives 50, and 0 or a negative ratio is clamped to 1.
    val colorLen = ((mode.ratio * 100.0).toInt().coerceIn(1, 255))
    val dirByte = (mode.direction and 0xFF)
    
    android.util.Log.d("AIWANY_BLE", "sendItem mode=${mode.modeIndex} spd=${mode.speed} len=$colorLen dir=$dirByte hexCount=${mode.paletteHexes.size} activeDeviceId=${BleService.activeDeviceId}")

    // Multi-colour effects upload their palette as RGB triples, trimmed to the effect's colour
    // count, before the command below is sent.
    if (effect != null && effect.colorType != EffectColorType.SINGLE) {
        val colors = mode.paletteHexes.map { hex ->
            Triple((hex shr 16) and 0xFF, (hex shr 8) and 0xFF, hex and 0xFF)
        }.take(effect.colorType.colorCount)
        BleService.setColors(colors)
    }

    // Brightness is converted from percent to 0..255, so 50 gives 127 because 127.5 is truncated.
    BleService.sendCommand(
        mode.modeIndex,
        mode.speed.coerceIn(1, 20),
        (mode.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255),
        colorLen,
        (singleHex shr 16) and 0xFF,
        (singleHex shr 8) and 0xFF,
        singleHex and 0xFF,
        dirByte
    )
}

// 30-byte favorite entry: mode, speed, brightness, length, RGB, direction, color count, then extra RGB colors
private fun buildSharedEntry(mode: SharedMode): ByteArray {
    // The layout is a 9-byte header plus up to 6 extra colours of 3 bytes each, 27 bytes at most,
    // so the trailing bytes stay zero.
    val entry = ByteArray(30)
    var off = 0
    entry[off++] = mode.modeIndex.toByte()
    entry[off++] = mode.speed.coerceIn(1, 20).toByte()
    entry[off++] = (mode.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255).toByte()
    entry[off++] = (mode.ratio * 100.0).toInt().coerceIn(1, 255).toByte()
    // Unlike sendItem, this clamps to the palette's last index, so an empty palette gives index 0
    // and the default colour.
    val paletteIdx = mode.paletteColorIndex.coerceIn(0, mode.paletteHexes.lastIndex.coerceAtLeast(0))
    val hexes = mode.paletteHexes
    val hex = hexes.getOrElse(paletteIdx) { 0x6366F1 }
    entry[off++] = ((hex shr 16) and 0xFF).toByte()
    entry[off++] = ((hex shr 8) and 0xFF).toByte()
    entry[off++] = (hex and 0xFF).toByte()
    // The direction is clamped to 0..5 here, whereas sendItem only masks it to its low byte.
    entry[off++] = mode.direction.coerceIn(0, 5).toByte()

    val effect = dynamicEffects.find { it.id == mode.modeIndex }
    // The count is capped at 7 so the extra colours fit the buffer, and the loop below writes
    // palette entries 1 onward. For example, a 3-colour palette writes entries 1 and 2.
    val totalColors = if (effect != null && effect.colorType != EffectColorType.SINGLE) {
        minOf(7, mode.paletteHexes.size)
    } else {
        1
    }
    entry[off++] = totalColors.toByte()

    for (c in 1 until totalColors) {
        val cHex = mode.paletteHexes.getOrElse(c) { 0 }
        entry[off++] = ((cHex shr 16) and 0xFF).toByte()
        entry[off++] = ((cHex shr 8) and 0xFF).toByte()
        entry[off++] = (cHex and 0xFF).toByte()
    }
    return entry
}

/**
 * An empty list returns at once and leaves the playing flag unchanged.
 */
internal fun startPlay(list: List<SharedMode>, scope: CoroutineScope, playingState: MutableState<Boolean>, repeatCountState: MutableIntState, jobState: MutableState<Job?>) {
    if (list.isEmpty()) return
    setPlaying(playingState, true)

    val readySessions = BleService.sessions.values.filter { it.isReady }
    // This is null when no ready session has a device id, in which case the list goes out through
    // the overload without a device id.
    val targetIds = readySessions.mapNotNull { it.connectedDeviceId }.let { if (it.isNotEmpty()) it else null }
    android.util.Log.d("AIWANY_PLAY", "startPlay repeatCount=${repeatCount(repeatCountState)} itemCount=${list.size} targetIds=$targetIds")

    // Only the first 20 modes are uploaded.
    val entries = list.take(20).map { item ->
        buildSharedEntry(item)
    }

    android.util.Log.d("AIWANY_PLAY", "sendFavoriteList entries=${entries.size} repeatCount=${repeatCount(repeatCountState)} targetIds=$targetIds")
    if (targetIds != null) {
        for (deviceId in targetIds) {
            BleService.sendFavoriteList(entries, repeatCount(repeatCountState), 0, "aiwany", deviceId)
        }
    } else {
        BleService.sendFavoriteList(entries, repeatCount(repeatCountState), 0, "aiwany")
    }
    
    // Any previous job is cancelled before a new one is launched, so only one poller runs at a
    // time.
    currentJob(jobState)?.cancel()
    // After an initial 500 ms, the job reads the device state every 500 ms until it is cancelled.
    setCurrentJob(jobState, scope.launch {
        delay(500)
        while (true) {
            val s = BleService.currentDeviceState
            if (s != null && s.favCycling == 1) {
                val progressIndex = s.favIdx
                if (list.size > 0) {
                }
            }
            delay(500)
        }
    })
}

/**
 * The job is cancelled and its handle cleared first, then stop commands go to ready devices or to
 * the default target, and the playing flag is cleared last.
 */
internal fun stopPlay(jobState: MutableState<Job?>, playingState: MutableState<Boolean>) {
    currentJob(jobState)?.cancel()
    setCurrentJob(jobState, null)

    val readySessions = BleService.sessions.values.filter { it.isReady }
    val targetIds = readySessions.mapNotNull { it.connectedDeviceId }
    if (targetIds.isNotEmpty()) {
        for (deviceId in targetIds) {
            BleService.sendFavoriteCommand(1, deviceId = deviceId)
        }
    } else {
        BleService.sendFavoriteCommand(1)
    }
    setPlaying(playingState, false)

}

private fun innerFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setInnerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
