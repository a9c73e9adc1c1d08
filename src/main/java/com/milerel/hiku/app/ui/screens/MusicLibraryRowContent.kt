/*
 * Renders one row of a lazy music list: an icon tile, the track title and a duration or position
 * line, plus a remove button and a drag handle while edit mode is on. The class is built once with
 * the list, the player's current track and playback flag, callbacks and shared mutable states,
 * then invoked for each item with its index. Every row therefore reads the same editMode,
 * draggedId and drag states. Taps go to pause, play or select depending on whether the row is
 * current, and removals go through appState and report index shifts back through onReorder.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.softRed
import java.util.UUID

// ── Row composable ───────────────────────────────────────────────────────
internal class MusicLibraryRowContent(
    private val items: List<MusicTrack>,
    private val currentTrackId: UUID?,
    private val currentIdx: Int?,
    private val isPlaying: Boolean,
    private val onPause: () -> Unit,
    private val onPlay: () -> Unit,
    private val onTrackSelect: (Int) -> Unit,
    private val draggedId: MutableState<UUID?>,
    private val editMode: MutableState<Boolean>,
    private val appState: AppState,
    private val context: Context,
    private val textColor: Color,
    private val rowHeightPx: Float,
    private val onReorder: (Int) -> Unit,
    private val dragStartIdx: MutableIntState,
    private val dragOffsetY: MutableFloatState,
) {
    /**
     * Invoked once per lazy item; index must be a valid position in items, because items[index]
     * throws for anything outside that range.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Matching prefers the track id and falls back to comparing positions only when
        // currentTrackId is null. For example, with currentTrackId null and currentIdx 3, only the
        // row at index 3 is highlighted.
        val isCurrent = if (currentTrackId != null) item.id == currentTrackId else index == currentIdx
        val isCurrentPlaying = isCurrent && isPlaying
        // A dragged row is drawn with alpha 0, which hides it but keeps its space in the list, so
        // the other rows do not close up while the drag runs.
        val isDragged = draggedId.value == item.id

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (isDragged) 0f else 1f)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (isCurrent) primary.copy(alpha = 0.08f) else Color.Transparent
                )
                .clickable(enabled = !editMode.value) {
                    // A tap on the current track toggles it: pause if it is playing, onPlay if it
                    // is stopped. A tap on any other row selects it by index. Clicks are disabled
                    // in edit mode, so taps there never change playback.
                    if (isCurrentPlaying) onPause()
                    else if (isCurrent) onPlay()
                    else onTrackSelect(index)
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (editMode.value) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(softRed)
                        .clickable {
                            // Pausing depends on removeTrack returning true, so nothing is paused
                            // when removal fails. The match is made against currentIdx, not
                            // currentTrackId. A row removed above the current track moves the
                            // player's index up with it, so the index stays in step with the list.
                            if (appState.removeTrack(index, context)) {
                                // Example: removing index 1 while currentIdx is 4 calls
                                // onReorder(3). Removing index 6 leaves currentIdx at 4, since
                                // rows after the current one do not move it.
                                if (index == currentIdx) onPause()
                                else if (currentIdx != null && index < currentIdx) onReorder(currentIdx - 1)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Remove,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White,
                    )
                }
            }

            // The tile is tinted with the primary color for the current row and with a faint text
            // color otherwise.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isCurrent) primary.copy(alpha = 0.15f) else textColor.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) {
                // The tile has three states: animated bars while the current track plays, a pause
                // glyph when it is current but not playing, and a music note for every other row.
                if (isCurrentPlaying) {
                    // The label carries the row index, so each row's transition appears under its
                    // own name in animation tooling.
                    val infiniteTransition = rememberInfiniteTransition(label = "wv$index")
                    // The bars reverse every 300, 400 and 250 ms, so they drift out of phase with
                    // each other. h2 starts at full height while the other two start low.
                    val h1 = infiniteTransition.animateFloat(
                        initialValue = 0.3f, targetValue = 1f,
                        animationSpec = infiniteRepeatable(tween(300, easing = LinearEasing), RepeatMode.Reverse),
                        label = "h1",
                    )
                    val h2 = infiniteTransition.animateFloat(
                        initialValue = 1f, targetValue = 0.3f,
                        animationSpec = infiniteRepeatable(tween(400, easing = LinearEasing), RepeatMode.Reverse),
                        label = "h2",
                    )
                    val h3 = infiniteTransition.animateFloat(
                        initialValue = 0.5f, targetValue = 1f,
                        animationSpec = infiniteRepeatable(tween(250, easing = LinearEasing), RepeatMode.Reverse),
                        label = "h3",
                    )
                    // Keep the draw callback stable while the bar height states are the same.
                    val onDraw = remember(h1, h2, h3) { pulseBars(h1, h2, h3) }
                    Canvas(modifier = Modifier.size(18.dp), onDraw = onDraw)
                } else if (isCurrent) {
                    Icon(Icons.Filled.Pause, contentDescription = null, modifier = Modifier.size(16.dp), tint = primary)
                } else {
                    SFSymbolIcon(
                        "music.note",
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = textColor.copy(alpha = 0.5f),
                    )
                }
            }

            // weight(1f) lets the text column take the width left over by the fixed-size tile,
            // remove button and handle, which keeps the handle at the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = item.title,
                    color = if (isCurrent) primary else textColor,
                    fontSize = 15.sp,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
                // A duration of zero or less falls back to the 1-based position, so index 0 shows
                // "1" and index 9 shows "10".
                Text(
                    text = if (item.durationMs > 0) formatDuration(item.durationMs) else (index + 1).toString(),
                    color = textColor.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                )
            }

            if (editMode.value) {
                val tint = textColor.copy(alpha = 0.3f)
                // Keep the drag handler stable so the pointer input is not restarted on recomposition.
                val dragHandler = remember(item, appState, rowHeightPx, currentTrackId, onReorder) {
                    // The handler receives the shared state holders themselves. Writes it makes to
                    // draggedId therefore reach the alpha check above in every row.
                    dragHandleInput(
                        item,
                        appState,
                        draggedId,
                        dragStartIdx,
                        dragOffsetY,
                        rowHeightPx,
                        currentTrackId,
                        onReorder,
                    )
                }
                // pointerInput is keyed on item.id and the handler, so the gesture restarts only
                // when the row shows a different track or the remembered handler is rebuilt.
                Icon(
                    Icons.Filled.DragHandle,
                    contentDescription = null,
                    modifier = Modifier
                        .size(22.dp)
                        .pointerInput(item.id, dragHandler),
                    tint = tint,
                )
            }
        }
    }
}
