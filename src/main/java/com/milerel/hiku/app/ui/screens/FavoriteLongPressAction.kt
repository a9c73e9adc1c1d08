/*
 * Long-pressing a favourite outside selection mode enters selection mode with just that favourite
 * selected. Playback is stopped first if it is running. In selection mode the press does nothing.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.device.FavoriteMode

import java.util.UUID

internal class FavoriteLongPressAction(
    private val selectionMode: Boolean,
    private val onSelectionChange: (Boolean, Set<UUID>) -> Unit,
    private val fav: FavoriteMode,
    private val isPlayingState: MutableState<Boolean>,
    private val deviceId: String,
    private val favListValidState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode) {
            if (isPlayingState.value) {
                stopPlay(
                    deviceId = deviceId,
                    isPlayingState = isPlayingState,
                    favListValidState = favListValidState,
                )
            }
            // The single-element set replaces any earlier selection.
            onSelectionChange(true, setOf(fav.id))
        }
    }
}
