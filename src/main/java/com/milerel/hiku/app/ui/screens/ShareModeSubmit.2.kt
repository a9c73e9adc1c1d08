package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t

private suspend fun shareModeSubmit(
    brightnessValues: SnapshotStateList<Double>,
    speedValues: SnapshotStateList<Double>,
    ratioValues: SnapshotStateList<Double>,
    directionValues: SnapshotStateList<Int>,
    colorGroupValues: SnapshotStateList<Int>,
    colorIndexValues: SnapshotStateList<Int>,
    appState: AppState,
    shareModeIdx: MutableState<Int>,
    shareTitle: MutableState<String>,
    shareColorsForShare: MutableState<List<Int>>,
    showShareTitleSheet: MutableState<Boolean>,
    shareToastMsg: MutableState<String>,
    showShareToast: MutableState<Boolean>,
) {
    try {
        // Keeps the index inside the per-card lists. An empty list makes lastIndex -1, so coerceIn
        // throws, and the catch reports it.
        val idx = shareModeIdx.value.coerceIn(0, brightnessValues.lastIndex)
        val effect = dynamicEffects.getOrNull(idx)
        // With no matching effect, the list index is sent as the mode id and both names are empty.
        val modeId = effect?.id ?: idx
        val title = shareTitle.value
        val nzh = effect?.localizedNameZh ?: ""
        val nen = effect?.localizedNameEn ?: ""
        val brightness = brightnessValues[idx].toInt()
        val speed = speedValues[idx].toInt()
        val ratio = ratioValues[idx]
        val direction = directionValues[idx]
        val colors = shareColorsForShare.value
        // Multi-color effects share the selected color group, and single-color ones share the
        // single color index.
        val colorIdx = if (effect != null && effect.colorType != EffectColorType.SINGLE)
            colorGroupValues[idx] else colorIndexValues[idx]
        val code = ApiService.shareMode(modeId, title, nzh, nen, brightness, speed, ratio, direction, colors, colorIdx)
        // Only a positive code counts as success. Zero or negative keeps the title sheet open.
        if (code > 0) {
            showShareTitleSheet.value = false
            toast(shareToastMsg, showShareToast, t("share_success"))
            appState.fetchMyCreations()
        } else {
            toast(shareToastMsg, showShareToast, t("share_failed"))
        }
    } catch (e: Exception) {
        // Error messages mentioning an existing entry are reported as an already-shared mode
        val msg = e.message?.lowercase() ?: ""
        val isDuplicate = msg.contains("already") || msg.contains("exist") || msg.contains("duplicate")
        toast(
            shareToastMsg,
            showShareToast,
            if (isDuplicate) t("someone_already_shared") else (e.message ?: t("share_failed"))
        )
    }
}
