/*
 * Turns horizontal swipes over the music cards into card changes. invoke installs a drag detector
 * that adds each drag delta to the shared dragOffset state. On release, handleDragEnd picks the
 * next or previous card with wrap-around, stores it in currentIndex and zeroes the offset. It then
 * calls sendBLE, persist and syncMode in that order. A cancelled drag only resets the offset and
 * keeps the card.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.milerel.hiku.app.DeviceModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Only cardCount, cardWidthPx, dragOffset and currentIndex drive the swipe decision; every other
 * parameter is passed unchanged to sendBLE, persist or syncMode.
 */
internal class MusicCardDragHandler(
    private val cardCount: Int,
    private val cardWidthPx: MutableFloatState,
    private val dragOffset: MutableFloatState,
    private val currentIndex: MutableIntState,
    private val isOnScreen: Boolean,
    private val modeSendScope: CoroutineScope,
    private val doSend: (Int) -> Unit,
    private val pendingModeSend: MutableState<Job?>,
    private val targetDevice: DeviceModel?,
    private val deviceId: String,
    private val latestModeSend: State<(Int) -> Unit>,
    private val brightnessValues: SnapshotStateList<Double>,
    private val speedValues: SnapshotStateList<Double>,
    private val ratioValues: SnapshotStateList<Double>,
    private val directionValues: SnapshotStateList<Int>,
    private val colorIndexValues: SnapshotStateList<Int>,
    private val colorHexesValues: SnapshotStateList<MutableList<Int>>,
    private val colorGroupValues: SnapshotStateList<Int>,
    private val disabledColorIndicesValues: Array<MutableList<Int>>,
    private val inputMode: MutableIntState,
) {
    /**
     * As an operator invoke, an instance can be called like a function with the PointerInputScope,
     * and it stays suspended while the detector keeps handling gestures.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        // Drag deltas are raw pixels, negative to the left, so dragOffset holds the total travel
        // of the current swipe until it ends or is cancelled.
        scope.detectHorizontalDragGestures(
            onDragEnd = { handleDragEnd() },
            onDragCancel = { dragOffset.floatValue = 0f },
            onHorizontalDrag = { _, dragAmount ->
                dragOffset.floatValue = dragOffset.floatValue + dragAmount
            }
        )
    }

    private fun handleDragEnd() {
        val n = cardCount
        // A swipe must cover more than 60% of a card width to switch cards (wrapping around)
        val threshold = cardWidthPx.floatValue * 0.6f
        val newIdx = when {
            // A left swipe moves to the next card: with a 300 px card the threshold is 180, so an
            // offset of -200 with 5 cards moves index 4 to (4 + 1) % 5 = 0.
            dragOffset.floatValue < -threshold ->
                (currentIndex.intValue + 1) % n

            // Adding n keeps the remainder non-negative: at index 0 with 5 cards, (0 - 1 + 5) % 5
            // = 4.
            dragOffset.floatValue > threshold ->
                (currentIndex.intValue - 1 + n) % n

            else -> currentIndex.intValue
        }
        // The state is updated first, so sendBLE gets both the updated currentIndex and newIdx.
        currentIndex.intValue = newIdx
        dragOffset.floatValue = 0f
        sendBLE(
            isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend,
            targetDevice, deviceId, latestModeSend, newIdx
        )
        persist(
            deviceId, n, brightnessValues, speedValues, ratioValues,
            directionValues, colorIndexValues, colorHexesValues, colorGroupValues,
            disabledColorIndicesValues, currentIndex, inputMode
        )
        syncMode(
            deviceId, brightnessValues, speedValues, ratioValues,
            directionValues, colorIndexValues, colorHexesValues, newIdx
        )
    }
}
