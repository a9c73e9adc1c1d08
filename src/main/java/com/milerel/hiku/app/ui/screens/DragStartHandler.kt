/*
 * Starts a reorder drag on one track row. It marks this track as the dragged one, records its
 * starting index in the library and clears the shared offset that DragMoveHandler accumulates.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicTrack
import java.util.UUID

class DragStartHandler(
    private val track: MusicTrack,
    private val appState: AppState,
    private val draggedId: MutableState<UUID?>,
    private val dragStartIdx: MutableIntState,
    private val dragOffsetY: MutableFloatState

) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        draggedId.value = track.id
        // This is -1 if the track is no longer in the library.
        dragStartIdx.intValue = appState.musicLibrary.indexOfFirst { t -> t.id == track.id }
        // The offset is reset so leftover movement from an earlier drag cannot shift this track.
        dragOffsetY.floatValue = 0f
    }
}
