/*
 * Routes pointer drag events on one track row to four handler objects. All four share the caller's
 * dragged-id and vertical-offset state holders, so they act on one drag session.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicTrack
import java.util.UUID

/**
 * The row height, current track id and onReorder callback are passed only to the move handler.
 */
class MusicTrackDragGesture(
    private val track: MusicTrack,
    private val appState: AppState,
    private val draggedId: MutableState<UUID?>,
    private val dragStartIdx: MutableIntState,
    private val dragOffsetY: MutableFloatState,
    private val rowHeightPx: Float,
    private val currentTrackId: UUID?,
    private val onReorder: (Int) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The arguments are positional, in detectDragGestures order: drag start, drag end, drag
        // cancel, then the per-move callback. Reordering them attaches handlers to the wrong
        // events.
        detectDragGestures(MusicTrackDragStart(track, appState, draggedId, dragStartIdx, dragOffsetY), MusicTrackDragEnd(draggedId, dragOffsetY), MusicTrackDragCancel(draggedId, dragOffsetY), MusicTrackDragMove(
            appState,
            rowHeightPx,
            currentTrackId,
            onReorder,
            dragOffsetY,
            draggedId
        ))
    }
}
