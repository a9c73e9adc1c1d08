/*
 * Renders one row of a lazy favorites list as a swipe-to-dismiss box wrapping a FavoriteRowItem.
 * The class holds the list, selection, drag, playback and delete-confirmation state, and each
 * invoke builds the row for items[index]. The delete handler is rebuilt when selection mode, drag
 * status or the item changes. The dismiss state's confirm callback reaches that handler through an
 * updated-state holder, so the swipe state is not recreated. The row's measured height is shared
 * with the delete handler through an int state fed by onSizeChanged.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.FavoriteMode

import java.util.UUID

internal class FavoriteItemSwipeContent(
    private val items: List<FavoriteMode>, private val selectionMode: Boolean,
    private val density: Density, private val draggedIdx: MutableState<Int?>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val pendingDeleteFav: MutableState<FavoriteMode?>,
    private val selectedIDs: Set<UUID>, private val isDark: Boolean,
    private val appState: AppState, private val deviceId: String,
    private val onSelectionChange: (Boolean, Set<UUID>) -> Unit,
    private val favs: List<FavoriteMode>, private val itemHeightPx: Float,
    private val isPlaying: MutableState<Boolean>, private val playIndex: MutableIntState,
    private val favListValid: MutableState<Boolean>,
    private val lastManualJump: MutableState<Long>,
    private val repeatCount: MutableIntState,
    private val dragOffsetY: MutableFloatState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val fav = items[index]
        // A null draggedIdx means no row is being dragged, so this is false for every index.
        val isDragged = draggedIdx.value == index
        // This stays 0 until the first size change reports the row's measured height.
        val height = remember { mutableIntStateOf(0) }
        val onSwipeDelete = remember(selectionMode, isDragged, fav) { requestSwipeDelete(selectionMode, isDragged, fav, showDeleteConfirm, height, pendingDeleteFav) }
        // dismissState is keyed only on density, so this holder lets its callback call the newest
        // onSwipeDelete without being rebuilt.
        val onSwipeDeleteChanged = rememberUpdatedState(onSwipeDelete)
        // The annotation silences the deprecation warning on the density-taking constructor; the
        // state is recreated only when density changes.
        @Suppress("DEPRECATION")
        val dismissState = remember(density) {
            // The confirm callback needs access to the state it is attached to.
            lateinit var state: SwipeToDismissBoxState
            state = SwipeToDismissBoxState(initialValue = SwipeToDismissBoxValue.Settled, density = density, confirmValueChange = { value -> dismissStateCallback(state, onSwipeDeleteChanged, value) }, positionalThreshold = dismissStateConfirmCallback())
            state
        }
        val swipeModifier = scrollEntrance(Modifier).onSizeChanged(remember { sizeChangedCallback(height) })
        // Rows can be dismissed only from end to start, and only while selection mode is off.
        SwipeToDismissBox(
            state = dismissState, modifier = swipeModifier, enableDismissFromStartToEnd = false,
            enableDismissFromEndToStart = !selectionMode, backgroundContent = { SwipeBackground(dismissState) },
            content = {
                FavoriteRowItem(
                    fav, index, selectedIDs, selectionMode, isDragged, isDark,
                    appState, deviceId, onSelectionChange, favs, itemHeightPx,
                    isPlaying, playIndex, favListValid, lastManualJump,
                    repeatCount, draggedIdx, dragOffsetY
                )
            }
        )
    }
}
