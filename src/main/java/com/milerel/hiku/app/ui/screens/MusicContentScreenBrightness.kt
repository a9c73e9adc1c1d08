/*
 * Copies a global brightness into every card's brightness entry, may send the current card over
 * BLE, and then saves all card settings.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * globalBrightnessApplied works as a skip-once flag: while it is false, a call only sets it to
 * true and changes nothing else, so the first value seen is not applied.
 */
internal fun musicContentScreenBrightness(globalBrightness: Double, brightnessValues: SnapshotStateList<Double>, isOnScreen: Boolean, deviceId: String, globalBrightnessApplied: MutableState<Boolean>, currentIndex: MutableIntState, modeSendScope: CoroutineScope, doSend: (Int) -> Unit, pendingModeSend: MutableState<Job?>, targetDevice: DeviceModel?, latestModeSend: State<(Int) -> Unit>, cardCount: Int, speedValues: SnapshotStateList<Double>, ratioValues: SnapshotStateList<Double>, directionValues: SnapshotStateList<Int>, colorIndexValues: SnapshotStateList<Int>, colorHexesValues: SnapshotStateList<MutableList<Int>>, colorGroupValues: SnapshotStateList<Int>, disabledColorIndicesValues: Array<MutableList<Int>>, inputMode: MutableIntState) {
    // The first run only marks the global brightness as applied
    if (!globalBrightnessApplied.value) { globalBrightnessApplied.value = true; return }
    // A negative global brightness leaves everything untouched, with no send and no save; 0.5 sets
    // each brightness entry to 0.5. The send happens only while on screen and with no playlist
    // playback active for this device.
    if (globalBrightness >= 0) { for (i in brightnessValues.indices) brightnessValues[i] = globalBrightness; if (isOnScreen && !BleService.isPlaylistPlaybackActive(deviceId)) sendBLE(isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend, currentIndex.intValue)
        // Saving runs for any non-negative brightness even when the send was skipped, so the new
        // values are stored either way.
        persist(deviceId, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode) }
}
