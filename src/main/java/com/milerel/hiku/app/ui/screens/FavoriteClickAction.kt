/*
 * Handles a tap on a favourite. In selection mode it toggles the favourite's id in the selected
 * set and reports the new set, along with whether any id remains selected. Otherwise it either
 * starts playback from the tapped index, or sends a jump to that index through BleService and
 * records when the manual jump happened.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.FavoriteMode

import java.util.UUID

internal class FavoriteClickAction(
    private val selectionMode: Boolean,
    private val selectedIDs: Set<UUID>,
    private val fav: FavoriteMode,
    private val onSelectionChange: (Boolean, Set<UUID>) -> Unit,
    private val deviceId: String,
    private val idx: Int,
    private val isPlayingState: MutableState<Boolean>,
    private val favListValidState: MutableState<Boolean>,
    private val playIndexState: MutableIntState,
    private val lastManualJumpState: MutableState<Long>,
    private val favs: List<FavoriteMode>,
    private val repeatCountState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            val next = if (selectedIDs.contains(fav.id)) {
                selectedIDs - fav.id
            } else {
                selectedIDs + fav.id
            }
            onSelectionChange(next.isNotEmpty(), next)
            return
        }
        // Playback is started afresh only when nothing is playing and the favourites list is not
        // marked valid.
        if (!isPlayingState.value && !favListValidState.value) {
            playIndexState.intValue = idx
            startPlay(
                favs = favs,
                deviceId = deviceId,
                playIndexState = playIndexState,
                isPlayingState = isPlayingState,
                favListValidState = favListValidState,
                repeatCountState = repeatCountState,
            )
        } else {
            // A tap while favourite playback is still starting on this device is ignored.
            if (BleService.isFavoritePlaybackStarting(deviceId)) return@invoke
            playIndexState.intValue = idx
            lastManualJumpState.value = System.currentTimeMillis()
            BleService.sendFavoriteJump(idx, deviceId)
        }
    }
}
