/*
 * Handles choosing a brake mode and writes Compose state for the content, colour and hex pickers.
 * selectBrakeMode sets the index state first and then calls sendBrake. sendBrake loads the device
 * params, saves the new last index, packs the chosen mode into eight bytes for BleService, and
 * passes the same params to SyncService. The remaining functions only read or assign a single
 * state value.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.brakeEffects
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.sync.SyncService
import kotlin.math.roundToInt

// Top-level helpers of the screen: the brake mode send logic, the click handler
// and the small state setters and readers used by the brake and break content pickers.

private fun readBrakeModeIndex(state: MutableIntState): Int = state.intValue

private fun setBrakeModeIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

// Stores the chosen brake mode for the device, sends it over BLE and schedules a sync.
private fun sendBrake(value: String, i: Int) {
    val device = loadDeviceParams(value)
    device.lastBrakeIndex = i
    saveDeviceParams(value, device)
    // Indexing with i fails if i is outside brakeModes, and this happens after the new index has
    // already been saved.
    val params = device.brakeModes[i]
    // If brakeEffects has no entry at i, the id falls back to 100 + i, so i = 3 gives 103.
    val modeId = (brakeEffects.getOrNull(i)?.id ?: (100 + i)).toByte()
    // Byte order: mode id, speed clamped to 1..20, percent brightness scaled to 0..255 (50 gives
    // 128), ratio times 100 clamped to 1..255 (0.5 gives 50), then red, green and blue from the
    // selected 0xRRGGBB colour, then direction clamped to 0..5.
    BleService.writeCommand(
        byteArrayOf(
            modeId,
            params.speed.roundToInt().coerceIn(1, 20).toByte(),
            (params.brightness * 255.0 / 100.0).roundToInt().coerceIn(0, 255).toByte(),
            (params.ratio * 100.0).roundToInt().coerceIn(1, 255).toByte(),
            ((params.colorHexes[params.selectedColorIndex] shr 16) and 0xFF).toByte(),
            ((params.colorHexes[params.selectedColorIndex] shr 8) and 0xFF).toByte(),
            (params.colorHexes[params.selectedColorIndex] and 0xFF).toByte(),
            params.direction.coerceIn(0, 5).toByte()
        )
    )
    SyncService.scheduleSync(value, "brake", i, params)
}

internal fun selectBrakeMode(i: Int, current: MutableIntState, value: String) {
    // The index state changes before the send, so the picker shows the new choice even if
    // sendBrake throws.
    setBrakeModeIndex(current, i)
    sendBrake(value, i)
}

private fun readLightBarValue(value: State<Float>): Float {
    return value.value
}

internal fun setContentTab(tab: MutableIntState, value: Int) {
    tab.intValue = value
}

private fun setContentSelection(selected: MutableIntState, value: Int) {
    selected.intValue = value
}

internal fun setHue(hue: MutableFloatState, value: Float) {
    hue.floatValue = value
}

internal fun setSaturation(saturation: MutableFloatState, value: Float) {
    saturation.floatValue = value
}

internal fun setBrightness(brightness: MutableFloatState, value: Float) {
    brightness.floatValue = value
}

private fun setHexText(hexText: MutableState<String>, value: String) {
    hexText.value = value
}
