/*
 * Shares an effect mode in two steps: submitShareMode checks the user's existing creations before
 * opening a title sheet, and shareModeSubmit sends the chosen mode with the entered title. The
 * first step stores the index and colors in shareModeIdx and shareColorsForShare, and the second
 * reads those states back, so it depends on the first having run. Both read per-mode settings from
 * parallel snapshot lists indexed by mode position and report results through toast state. Both
 * rethrow coroutine cancellation and turn any other exception into a message.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.EffectMeta
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.t
import kotlin.coroutines.cancellation.CancellationException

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
        // The fetched list replaces appState.myCreations before the limit check, so the stored
        // copy is refreshed even when sharing is then refused.
        appState.myCreations.clear()
        appState.myCreations.addAll(existing)
        if (existing.size >= 10) {
            dynamicContentScreenToast(toastMsg, showToast, t("share_limit_reached_max_10"))
            return
        }
        // Effects whose colorType is not SINGLE keep their selection in colorGroupValues; SINGLE
        // effects and a null effect use colorIndexValues. shareModeSubmit makes the same choice.
        val currentColorIdx = if (effect != null && effect.colorType != EffectColorType.SINGLE) colorGroupValues[idxSnapshot] else colorIndexValues[idxSnapshot]
        // A creation counts as already shared only when every setting matches: brightness and
        // speed as truncated Ints, ratio as Float, and direction, color index and the exact color
        // list. A null effect never matches.
        val alreadyShared = existing.any {
            effect != null && it.modeIndex == effect.id && it.brightness == brightnessValues[idxSnapshot].toInt() &&
            it.speed == speedValues[idxSnapshot].toInt() && it.ratio == ratioValues[idxSnapshot].toFloat() &&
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
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of showing the check-failed toast.
        throw e
    } catch (e: Exception) {
        dynamicContentScreenToast(toastMsg, showToast, String.format(t("check_failed"), e.message ?: ""))
    }
}

internal suspend fun shareModeSubmit(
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
        // Clamped to the lists' range, so a stored index of 7 with five modes becomes 4. An empty
        // brightnessValues gives the range 0..-1, which coerceIn rejects with an exception that
        // the catch below turns into a toast.
        val idx = shareModeIdx.value.coerceIn(0, brightnessValues.lastIndex)
        val effect = dynamicEffects.getOrNull(idx)
        // When no effect exists at that position, the position itself is sent as the mode id and
        // both localized names are empty.
        val modeId = effect?.id ?: idx
        val title = shareTitle.value
        val nzh = effect?.localizedNameZh ?: ""
        val nen = effect?.localizedNameEn ?: ""
        val brightness = brightnessValues[idx].toInt()
        val speed = speedValues[idx].toInt()
        val ratio = ratioValues[idx]
        val direction = directionValues[idx]
        val colors = shareColorsForShare.value
        val colorIdx = if (effect != null && effect.colorType != EffectColorType.SINGLE)
            colorGroupValues[idx] else colorIndexValues[idx]
        val code = ApiService.shareMode(modeId, title, nzh, nen, brightness, speed, ratio, direction, colors, colorIdx)
        // A positive code counts as success: the sheet closes and the creations list is fetched
        // again. Zero or a negative code only shows a failure toast and leaves the sheet open.
        if (code > 0) {
            showShareTitleSheet.value = false
            toast(shareToastMsg, showShareToast, t("share_success"))
            appState.fetchMyCreations()
        } else {
            toast(shareToastMsg, showShareToast, t("share_failed"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Error messages mentioning an existing entry are reported as an already-shared mode
        val msg = e.message?.lowercase() ?: ""
        // For example, "Record exists" counts as a duplicate, while "mode does not exist" does
        // not. Messages that are not duplicates are shown as they are, or as share_failed when
        // there is no message.
        val isDuplicate = msg.contains("already") || (msg.contains("exist") && !msg.contains("not exist")) || msg.contains("duplicate")
        toast(
            shareToastMsg,
            showShareToast,
            if (isDuplicate) t("someone_already_shared") else (e.message ?: t("share_failed"))
        )
    }
}
