/*
 * Ends a cancelled drag by clearing the dragged track id and resetting the offset. No row stays
 * marked, and the next drag starts from zero.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.UUID

class DragCancelHandler(
    private val draggedId: MutableState<UUID?>,
    private val dragOffsetY: MutableFloatState

) : Function0<Unit> {
    override fun invoke() {
        draggedId.value = null
        dragOffsetY.floatValue = 0f
    }
}
