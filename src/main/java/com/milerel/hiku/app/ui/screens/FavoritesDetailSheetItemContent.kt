/*
 * Draws one row of the favorites detail list, looked up by index, as a ModeCardRow on the sheet's
 * card colour. Non-popular lists wrap the card in SwipeToDelete and make it clickable without a
 * ripple. Popular lists show the card plain, with its add button.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.SharedMode

/** Item content of the `itemsIndexed` list. */
class FavoritesDetailSheetItemContent internal constructor(
    private val items: List<SharedMode>,
    private val isPopular: Boolean,
    private val haptic: HapticFeedback,
    private val appState: AppState,
    private val cardBg: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val mode = items[i]
        // Only non-popular rows can be deleted; popular rows get showAddButton true instead.
        if (!isPopular) {
            // The delete action is remembered with haptic, appState and mode as keys, so a
            // different mode at this index gets a new action.
            SwipeToDelete(
                onDelete = remember(haptic, appState, mode) { FavoritesDetailSheetItemAction(haptic, appState, mode) },
            ) {
                // indication = null turns off the click ripple, and remembering the interaction
                // source keeps it across recompositions.
                Box(
                    modifier = Modifier
                        .scrollEntrance()
                        .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null,
                            onClick = remember(mode) { FavoritesDetailSheetItemClick(mode) }),
                ) {
                    ModeCardRow(mode = mode, appState = appState, bgColor = cardBg,
                        showAddButton = false, modes = appState.sharedModes)
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .scrollEntrance()
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            ) {
                ModeCardRow(mode = mode, appState = appState, bgColor = cardBg,
                    showAddButton = true, modes = appState.sharedModes)
            }
        }
    }
}
