/*
 * Turns vertical drag deltas on a favourites row into reorder steps. Each call adds the delta to
 * the shared offset state and converts whole item heights into a target slot. When the slot
 * changes, it moves that favourite within AppState.favorites and stores the slot in the
 * dragged-index state. DragStartAction and DragEndAction reset these same states.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.FavoriteMode

import kotlin.ranges.coerceIn

internal class DragChangeAction(
    private val idx: Int,
    private val itemHeightPx: Float,
    private val favs: List<FavoriteMode>,
    private val dragOffsetYState: MutableFloatState,
    private val appState: AppState,
    private val draggedIdxState: MutableState<Int?>,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        dragOffsetYState.floatValue = dragOffsetYState.floatValue + f
        // toInt truncates toward zero: with itemHeightPx 100, an offset of 250 gives 2 steps and
        // -90 gives 0.
        val steps = (dragOffsetYState.floatValue / itemHeightPx).toInt()
        val newIndex = (idx + steps).coerceIn(0, favs.lastIndex)
        val draggedId = favs.getOrNull(idx)?.id
        if (newIndex != idx && draggedId != null) {
            moveFav(
                favs = favs,
                appState = appState,
                draggedId = draggedId,
                newIndex = newIndex,
            )
            draggedIdxState.value = newIndex
            // Resetting the offset makes further movement count from the new slot.
            dragOffsetYState.floatValue = 0f
        }
    }
}

/** Moves the dragged favourite to newIndex; DragEndAction saves and pushes the order. */
private fun moveFav(favs: List<FavoriteMode>, appState: AppState, draggedId: java.util.UUID, newIndex: Int) {
    val from = appState.favorites.indexOfFirst { it.id == draggedId }
    if (from < 0) return
    appState.favorites.add(newIndex.coerceIn(0, appState.favorites.lastIndex), appState.favorites.removeAt(from))
}
