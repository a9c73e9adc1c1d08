/*
 * Turns a SharedMode into device writes through BleService: when the effect uses several colors,
 * it first uploads palette colors, then sends one effect command with clamped values.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.network.SharedMode

private fun MutableState<Boolean>.readBooleanState(): Boolean = value
private fun MutableState<Boolean>.writeBooleanState(next: Boolean) { value = next }
private fun MutableIntState.readIntState(): Int = intValue

// Sends a shared mode to the device: palette colors for multi-color effects, then the effect command.
internal fun sendItem(mode: SharedMode) {
    // An empty palette makes lastIndex -1, so the range becomes 0..0 and getOrElse falls back to a
    // fixed default color.
    val safeColorIndex = mode.paletteColorIndex.coerceIn(0, mode.paletteHexes.lastIndex.coerceAtLeast(0))
    val sendHex = mode.paletteHexes.getOrElse(safeColorIndex) { 0x6366F1 }
    // An unknown modeIndex finds no effect and skips the color upload.
    val selectedEffect = dynamicEffects.find { it.id == mode.modeIndex }
    if (selectedEffect != null && selectedEffect.colorType != EffectColorType.SINGLE) {
        // Splits each 0xRRGGBB value into channels, e.g. 0x102030 becomes (16, 32, 48).
        val colors = mode.paletteHexes.map { Triple((it shr 16) and 0xFF, (it shr 8) and 0xFF, it and 0xFF) }
        val sendColors = colors.take(selectedEffect.colorType.colorCount)
        BleService.setColors(sendColors)
    }
    // Brightness is a percentage scaled to 0–255 (50 → 127); ratio 0.5 becomes 50, and 0 is raised
    // to 1.
    BleService.sendCommand(
        mode.modeIndex, mode.speed.coerceIn(1, 20), (mode.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255),
        (mode.ratio * 100.0).toInt().coerceIn(1, 255), (sendHex shr 16) and 0xFF, (sendHex shr 8) and 0xFF, sendHex and 0xFF, mode.direction and 0xFF
    )
}
