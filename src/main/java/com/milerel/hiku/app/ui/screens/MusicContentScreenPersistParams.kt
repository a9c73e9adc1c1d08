/*
 * Turns AppState's shouldPersistParams flag into a single call to persist, handing over every
 * per-card list, the selected card index and the input mode unchanged.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.milerel.hiku.app.AppState

// Persist every card's params once when requested, clearing the request flag.
internal suspend fun persistIfRequested(
    appState: AppState,
    deviceId: String,
    cardCount: Int,
    brightnessValues: SnapshotStateList<Double>,
    speedValues: SnapshotStateList<Double>,
    ratioValues: SnapshotStateList<Double>,
    directionValues: SnapshotStateList<Int>,
    colorIndexValues: SnapshotStateList<Int>,
    colorHexesValues: SnapshotStateList<MutableList<Int>>,
    colorGroupValues: SnapshotStateList<Int>,
    disabledColorIndicesValues: Array<MutableList<Int>>,
    currentIndex: MutableIntState,
    inputMode: MutableIntState
) {
    // With no pending request nothing is written, so repeated calls save only after the flag is
    // set again.
    if (!appState.shouldPersistParams) return
    // Clearing the flag before persist runs means the request is consumed even if persist throws.
    appState.shouldPersistParams = false
    // Arguments are positional and must follow persist's parameter order.
    persist(
        deviceId, cardCount, brightnessValues, speedValues, ratioValues,
        directionValues, colorIndexValues, colorHexesValues, colorGroupValues,
        disabledColorIndicesValues, currentIndex, inputMode
    )
}
