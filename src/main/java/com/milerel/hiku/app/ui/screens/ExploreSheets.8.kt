/*
 * Handles two click actions for a shared mode: adding it to favorites under a cap of twenty, and
 * sending a preview to exactly one ready, powered BLE session. Outcomes reach the caller only
 * through the MutableState flags it passes in.
 */
package com.milerel.hiku.app.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.ui.theme.light
import com.milerel.hiku.app.ui.theme.medium

private fun onFavoriteClicked(
    state: AppState, feedback: HapticFeedback, mode: SharedMode,
    limitReached: MutableState<Boolean>, favoriteAdded: MutableState<Boolean>,
) {
    // The cap is checked before adding, so with 19 favorites the add proceeds to 20, and at 20 it
    // is refused.
    if (state.myFavoriteIDs.size >= 20) {
        limitReached.value = true
        return
    }
    feedback.medium()
    state.myFavoriteIDs.add(mode.id)
    state.favoriteSharedMode(mode.id)
    favoriteAdded.value = true
}

private fun onPreviewClicked(
    feedback: HapticFeedback, mode: SharedMode,
    previewing: MutableState<Boolean>, noDevice: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>, multipleDevices: MutableState<Boolean>,
    previewSent: MutableState<Boolean>,
) {
    // Taps are ignored while an earlier preview is still flagged as in progress.
    if (previewing.value) return
    // Only sessions that are ready and have a nonzero power state count as targets.
    val devices = BleService.sessions.values.filter { it.isReady && it.powerState != 0 }
    when {
        devices.isEmpty() -> {
            noDevice.value = true
        }
        // With several targets nothing is sent; the selection is cleared and multipleDevices is
        // set instead.
        devices.size > 1 -> {
            selectedIds.value = emptySet()
            multipleDevices.value = true
        }
        else -> {
            feedback.light()
            // Prefer the connected device id; fall back to the peripheral address when it is missing or empty.
            val suid = devices.first().let { it.connectedDeviceId?.ifEmpty { null } ?: it.peripheralAddress }
            // The flag is set before sending, so repeat taps during the send hit the early return
            // above.
            previewing.value = true
            sendPreview(mode, suid)
            previewSent.value = true
            // Clear the previewing flag after three seconds.
            Handler(Looper.getMainLooper()).postDelayed({ previewing.value = false }, 3_000)
        }
    }
}
