/*
 * Compose effect disposal that hands every per-card setting list, the card count, the device id
 * and the current index to persist.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Stores references to the live snapshot lists rather than copies, so persist sees their values at
 * disposal time.
 */
class PersistOnDispose(
    private val deviceId: String,
    private val cardCount: Int,
    private val brightnessValues: SnapshotStateList<Double>,
    private val speedValues: SnapshotStateList<Double>,
    private val ratioValues: SnapshotStateList<Double>,
    private val directionValues: SnapshotStateList<Int>,
    private val baseDirValues: SnapshotStateList<Int>,
    private val colorIndexValues: SnapshotStateList<Int>,
    private val colorHexesValues: SnapshotStateList<MutableList<Int>>,
    private val colorGroupValues: SnapshotStateList<Int>,
    private val disabledColorIndicesValues: SnapshotStateList<MutableList<Int>>,
    private val allRepeatValues: SnapshotStateList<Int>,
    private val currentIndex: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // Arguments follow the constructor's order; several lists share a type, so swapping two
        // would still compile but pass the wrong settings.
        persist(
            deviceId, cardCount,
            brightnessValues, speedValues, ratioValues, directionValues,
            baseDirValues, colorIndexValues, colorHexesValues, colorGroupValues,
            disabledColorIndicesValues, allRepeatValues, currentIndex
        )
    }
}
