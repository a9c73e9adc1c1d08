/*
 * Ends a finished drag the same way as cancellation. Reordering has already happened during the
 * moves, so only the drag state needs clearing.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.UUID

class DragEndHandler(
    private val draggedId: MutableState<UUID?>,
    private val dragOffsetY: MutableFloatState

) : Function0<Unit> {
    override fun invoke() {
        draggedId.value = null
        dragOffsetY.floatValue = 0f
    }
}
