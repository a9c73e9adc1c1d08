package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.musicEffects

// On entry to the music page: adopt the effect the device is currently
// running, selecting its card and loading its params into that card.
internal suspend fun initialSync(
    isOnScreen: Boolean,
    deviceId: String,
    brightnessValues: SnapshotStateList<Double>,
    speedValues: SnapshotStateList<Double>,
    ratioValues: SnapshotStateList<Double>,
    directionValues: SnapshotStateList<Int>,
    colorHexesValues: SnapshotStateList<MutableList<Int>>,
    colorIndexValues: SnapshotStateList<Int>,
    currentIndex: MutableIntState
) {
    // Does nothing while off screen, so a device state read later will not overwrite cards the
    // user has already changed.
    if (!isOnScreen) return
    val device = BleService.sessionFor(deviceId)?.currentDeviceState ?: return
    // An unknown device mode leaves every card untouched, since there is no card index to hold its
    // params.
    val targetIndex = musicEffects.indexOfFirst { it.id == device.mode }.takeIf { it >= 0 } ?: return
    currentIndex.intValue = targetIndex
    // Device brightness runs 0–255 and the card uses 0–100: 128 becomes about 50.2.
    brightnessValues[targetIndex] = (device.brightness * 100.0 / 255.0).coerceIn(0.0, 100.0)
    speedValues[targetIndex] = device.speed.toDouble().coerceIn(1.0, 20.0)
    ratioValues[targetIndex] = device.length.toDouble().coerceIn(1.0, 10.0)
    directionValues[targetIndex] = device.direction.coerceIn(0, 5)
    if (musicEffects[targetIndex].colorType == EffectColorType.SINGLE) {
        // Packs the colour as 0xRRGGBB with no alpha byte, so 255,128,0 becomes 0xFF8000. A preset
        // only matches if it is stored in this same form.
        val argb = (device.r shl 16) or (device.g shl 8) or device.b
        // Select the matching preset colour, or put the device colour into slot 1.
        colorIndexValues[targetIndex] = colorHexesValues[targetIndex].indexOf(argb).takeIf { it >= 0 } ?: run {
            // Needs a second slot: a colour list with fewer than two entries throws here.
            colorHexesValues[targetIndex][1] = argb
            1
        }
    }
}
