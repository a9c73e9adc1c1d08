/*
 * Draws two pill controls side by side: one toggles play and stop, the other picks how many times
 * to repeat. Three remembered states hold whether playback is on, the repeat count and the current
 * playback Job. A tap on the toggle passes these state holders to startPlay or stopPlay, so those
 * helpers can change what this button shows. The repeat menu writes the same count state that
 * startPlay receives. A true startPlaying argument can switch the button into its playing look
 * from outside.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.medium
import com.milerel.hiku.app.ui.theme.AppTheme.primary
import com.milerel.hiku.app.ui.theme.rememberHaptic
import com.milerel.hiku.app.ui.theme.AppTheme.softRed
import kotlinx.coroutines.Job

// The PlayButton composable, which shows the play or stop control, the repeat count and its menu.
// startPlay(list, scope, playingState, repeatCountState, jobState) and stopPlay(jobState, playingState)
// are declared elsewhere in this file.
@Composable
internal fun PlayButton(
    state: AppState,
    list: List<SharedMode>,
    startPlaying: Boolean = false,
    onPlayingChange: (Boolean) -> Unit = {},
    initialPlayIndex: Int = 0,
    onPlayIndexChange: (Int) -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onSelect: ((SharedMode) -> Unit)? = null,
) {
    // The MutableState object is kept as well as the delegated var because startPlay and stopPlay
    // take the holder itself. remember keeps the holder across recompositions, so startPlaying
    // only seeds the first value. Later changes to startPlaying reach it only through the effect
    // below.
    val playingState = remember { mutableStateOf(startPlaying) }
    var playing by playingState
    // Switch to playing when the caller asks for it; never switches back here
    LaunchedEffect(startPlaying) {
        // The check skips the write when playback is already on. A false startPlaying leaves the
        // state as it is.
        if (startPlaying && !playing) {
            playing = true
        }
    }
    // The count starts at 3, and the menu below offers only 1 to 10. Changes made from this screen
    // therefore stay in that range.
    val repeatCountState = remember { mutableIntStateOf(3) }
    var repeatCount by repeatCountState
    // This scope belongs to this composable's place in the composition. Any coroutine that
    // startPlay launches in it is cancelled when the button leaves the composition.
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptic()
    // Holds a playback Job, or null. It is remembered so that every click hands the same holder to
    // startPlay and to stopPlay.
    val playJobState = remember { mutableStateOf<Job?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The look depends only on playing. When idle, the pill is solid primary with onPrimary
        // content and a transparent border. When playing, it has a softRed fill at 12% alpha, a
        // softRed border at 40% alpha, and softRed content, for example the Stop icon with the
        // t("stop") label.
        Box(
            modifier = Modifier
                .width(140.dp)
                .height(44.dp)
                .clip(CircleShape)
                .background(if (playing) softRed.copy(alpha = 0.12f) else primary)
                .border(
                    1.dp,
                    if (playing) softRed.copy(alpha = 0.4f) else Color.Transparent,
                    CircleShape,
                )
                .clickable {
                    haptic.medium()
                    // playing is read when the tap happens. One tap stops a running play, and the
                    // next tap starts again with the current list and repeat state.
                    if (playing) stopPlay(playJobState, playingState)
                    else startPlay(list, scope, playingState, repeatCountState, playJobState)
                },
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = if (playing) softRed else MaterialTheme.colorScheme.onPrimary,
                )
                Text(
                    if (playing) t("stop") else t("play_all"),
                    color = if (playing) softRed else MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // This flag is local to the button. Both picking an item and dismissing the menu set it
        // back to false.
        var menuExpanded by remember { mutableStateOf(false) }
        Box {
            Box(modifier = Modifier
                .height(44.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                .clickable { menuExpanded = true }
                .padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Repeat, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurface)
                    // t("times_count") is used as a format pattern and filled with the integer
                    // count. The same pattern labels every menu item, so the pill text matches the
                    // chosen item.
                    Text(String.format(t("times_count"), repeatCount), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
                }
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // There are ten fixed choices. The item equal to repeatCount is drawn semibold in
                // onSurface, and the rest are normal weight in onSurfaceVariant. For example,
                // after picking 5 the fifth item is highlighted the next time the menu opens.
                for (i in 1..10) {
                    val n = i
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = String.format(t("times_count"), n),
                                color = if (n == repeatCount) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = if (n == repeatCount) FontWeight.SemiBold else FontWeight.Normal),
                            )
                        },
                        onClick = { repeatCount = n; menuExpanded = false },
                    )
                }
            }
        }
    }
}
