/*
 * Finishes a favourites drag by clearing the dragged index and offset shared with the start and
 * change actions. It then persists the order through AppState.save and pushes it via SyncService.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.sync.SyncService

internal class DragEndAction(
    private val appState: AppState,
    private val draggedIdxState: MutableState<Int?>,
    private val dragOffsetYState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggedIdxState.value = null
        dragOffsetYState.floatValue = 0f
        appState.save()
        SyncService.pushFavorites(appState)
    }
}
