/*
 * Marks the row at idx as dragged and zeroes the accumulated offset, so DragChangeAction measures
 * steps from this row.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragStartAction(
    private val idx: Int,
    private val draggedIdxState: MutableState<Int?>,
    private val dragOffsetYState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggedIdxState.value = idx
        dragOffsetYState.floatValue = 0f
    }
}
