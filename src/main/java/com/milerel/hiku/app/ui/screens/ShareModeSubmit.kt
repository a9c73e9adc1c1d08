package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.EffectMeta
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.t

/**
 * Opens the share title sheet only if the server list has room and holds no identical mode. Any
 * exception ends in a check_failed toast instead.
 */
internal suspend fun submitShareMode(
    appState: AppState,
    effect: EffectMeta?,
    colorGroupValues: SnapshotStateList<Int>,
    idxSnapshot: Int,
    colorIndexValues: SnapshotStateList<Int>,
    shareColors: List<Int>,
    toastMsg: MutableState<String>,
    showToast: MutableState<Boolean>,
    brightnessValues: SnapshotStateList<Double>,
    speedValues: SnapshotStateList<Double>,
    ratioValues: SnapshotStateList<Double>,
    directionValues: SnapshotStateList<Int>,
    shareModeIdx: MutableState<Int>,
    shareColorsForShare: MutableState<List<Int>>,
    showShareTitleSheet: MutableState<Boolean>
) {
    try {
        val existing: List<SharedMode> = ApiService.getMyCreations()
        // The cached list is replaced even when a check below stops the share.
        appState.myCreations.clear()
        appState.myCreations.addAll(existing)
        if (existing.size >= 10) {
            dynamicContentScreenToast(toastMsg, showToast, t("share_limit_reached_max_10"))
            return
        }
        // Non-single color types store a group index, others a color index. Every list here must
        // have an entry at idxSnapshot.
        val currentColorIdx = if (effect != null && effect.colorType != EffectColorType.SINGLE) colorGroupValues[idxSnapshot] else colorIndexValues[idxSnapshot]
        val alreadyShared = existing.any {
            // A duplicate must match every field exactly, with ratio compared as Float. With a
            // null effect nothing matches.
            effect != null && it.modeIndex == effect.id && it.brightness == brightnessValues[idxSnapshot] &&
            it.speed == speedValues[idxSnapshot] && it.ratio == ratioValues[idxSnapshot].toFloat() &&
            it.direction == directionValues[idxSnapshot] &&
            it.selectedColorIndex == currentColorIdx && it.colorHexes == shareColors
        }
        if (alreadyShared) {
            dynamicContentScreenToast(toastMsg, showToast, t("someone_already_shared"))
            return
        }
        dynamicContentScreenSetShareModeIdx(shareModeIdx, idxSnapshot)
        dynamicContentScreenSetShareColorsForShare(shareColorsForShare, shareColors)
        dynamicContentScreenSetShowShareTitleSheet(showShareTitleSheet, true)
    } catch (e: Exception) {
        dynamicContentScreenToast(toastMsg, showToast, String.format(t("check_failed"), e.message ?: ""))
    }
}
