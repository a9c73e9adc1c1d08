/*
 * Handles each drag movement while reordering the library. It adds up the vertical movement and
 * turns it into a number of whole rows. When that moves the track to a new index, it moves it in
 * the list, saves, and reports the playing track's new index.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.milerel.hiku.app.AppState
import java.util.UUID
import kotlin.math.roundToInt

class DragMoveHandler(
    private val appState: AppState,
    private val rowHeightPx: Float,
    private val currentTrackId: UUID?,
    private val onReorder: (Int) -> Unit,
    private val dragOffsetY: MutableFloatState,
    private val draggedId: MutableState<UUID?>

) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(
        change: PointerInputChange,
        offset: Offset
    ) {
        // Movement adds up across calls until it is large enough to shift the track; it is reset
        // after each move.
        dragOffsetY.floatValue = dragOffsetY.floatValue + offset.y
        val list = appState.musicLibrary
        // This is -1 when no drag is active or the id is no longer in the list, and the check
        // below then skips any change.
        val fromIdx = list.indexOfFirst { t -> t.id == draggedId.value }
        // Move the dragged track once the accumulated offset crosses a row boundary
        val toIdx = fromIdx + (dragOffsetY.floatValue / rowHeightPx).roundToInt()
        // Example: rowHeightPx 60 and an offset of 95 give 1.58, which rounds to 2, so the track
        // moves two rows down. The clamp keeps it inside the list bounds.
        val clamped = toIdx.coerceIn(0, appState.musicLibrary.lastIndex)
        if (fromIdx >= 0 && clamped != fromIdx) {
            val st = appState.musicLibrary
            st.add(clamped, st.removeAt(fromIdx))
            // The offset restarts from zero because fromIdx is looked up again on the next call
            // and now points at the moved track.
            dragOffsetY.floatValue = 0f
            appState.save()
            // Moving rows can shift the index of the playing track, so its new position is looked
            // up by id and passed to onReorder.
            val tid = currentTrackId
            if (tid != null) {
                val newIdx = appState.musicLibrary.indexOfFirst { t -> t.id == tid }
                if (newIdx >= 0) onReorder(newIdx)
            }
        }
    }
}
