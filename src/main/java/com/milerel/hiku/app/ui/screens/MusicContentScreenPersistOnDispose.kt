/*
 * Saves the screen's per-card settings when the effect is disposed by handing every captured list,
 * array and index state to persistMusicContentScreenSettings. The class keeps references to the
 * live state objects, not copies, so the call sees their contents at the moment dispose runs
 * rather than when the effect was created.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MusicContentScreenPersistOnDispose(
    private val deviceId: String,
    private val cardCount: Int,
    private val brightnessValues: SnapshotStateList<*>,
    private val speedValues: SnapshotStateList<*>,
    private val ratioValues: SnapshotStateList<*>,
    private val directionValues: SnapshotStateList<*>,
    private val colorIndexValues: SnapshotStateList<*>,
    private val colorHexesValues: SnapshotStateList<*>,
    private val colorGroupValues: SnapshotStateList<*>,
    private val disabledColorIndicesValues: Array<out List<*>>,
    private val currentIndexDelegate: MutableIntState,
    private val inputModeDelegate: MutableIntState,
) : DisposableEffectResult {

    /**
     * Does nothing of its own: each constructor argument is forwarded unchanged under the same
     * parameter name, so a new persisted setting has to be added both to the constructor and to
     * this call.
     */
    override fun dispose() {
        persistMusicContentScreenSettings(
            deviceId = deviceId,
            cardCount = cardCount,
            brightnessValues = brightnessValues,
            speedValues = speedValues,
            ratioValues = ratioValues,
            directionValues = directionValues,
            colorIndexValues = colorIndexValues,
            colorHexesValues = colorHexesValues,
            colorGroupValues = colorGroupValues,
            disabledColorIndicesValues = disabledColorIndicesValues,
            currentIndexDelegate = currentIndexDelegate,
            inputModeDelegate = inputModeDelegate,
        )
    }
}
