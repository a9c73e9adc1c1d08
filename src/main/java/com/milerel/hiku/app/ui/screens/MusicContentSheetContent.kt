/*
 * Builds the music library bottom sheet by reading playback state from the music service, creating
 * remembered callbacks and handing them all to MusicLibrarySheet. Selecting a track resolves its
 * URI, loads it into the service, starts playback and then resends the current mode through
 * sendBLE. Pressing play does the same resend without loading anything, while pause and index
 * selection only touch the service. The currentIndex state is shared with the mode-sending path,
 * and the dismiss callback clears showMusicLibrary.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.audio.MusicService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.UUID

// Bottom sheet content showing the music library
internal class MusicContentSheetContent(
    private val screenHeight: Int,
    private val musicService: MusicService,
    private val appState: AppState,
    private val context: Context,
    private val isDark: Boolean,
    private val currentIndex: MutableIntState,
    private val pendingModeSend: MutableState<Job?>,
    private val targetDevice: DeviceModel?,
    private val deviceId: String,
    private val isOnScreen: Boolean,
    private val modeSendScope: CoroutineScope,
    private val latestModeSend: State<(Int) -> Unit>,
    private val doSend: (Int) -> Unit,
    private val showMusicLibrary: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Caps the sheet at 88% of screenHeight, read as dp; for a screenHeight of 800 the box is
        // at most 704 dp tall.
        Box(
            modifier = Modifier.heightIn(max = (screenHeight * 0.88f).dp)
        ) {
            val currentTrackIndex = musicService.currentTrackIndex
            // Maps the service's track index to that library entry's id, giving null when no track
            // is selected or the index is past the end, e.g. index 5 in a 3-track library.
            val currentTrackId: UUID? = musicService.currentTrackIndex?.let { index ->
                appState.musicLibrary.getOrNull(index)?.id
            }
            val isPlaying = musicService.isPlaying
            // Keyed on every captured value, so a change in any of them rebuilds the lambda
            // instead of leaving stale captures.
            val onTrackSelected: (Int) -> Unit =
                remember(
                    context,
                    appState,
                    musicService,
                    currentIndex,
                    pendingModeSend,
                    targetDevice,
                    deviceId,
                    isOnScreen,
                    modeSendScope,
                    latestModeSend,
                    doSend
                ) {
                    { trackIndex: Int ->
                        val uri = resolveUri(context, appState.musicLibrary.getOrNull(trackIndex))
                        // When no URI comes back, the selection does nothing: no load, no playback
                        // and no mode send.
                        if (uri != null) {
                            // The resolver lambda lets the service turn other library indices into
                            // URIs with the same lookup used for the chosen track.
                            val loaded = musicService.loadTrack(
                                uri,
                                appState.musicLibrary,
                                trackIndex
                            ) { index ->
                                resolveUri(context, appState.musicLibrary.getOrNull(index))
                            }
                            // Playback and the mode resend happen only when loadTrack reports
                            // success.
                            if (loaded) {
                                musicService.play()
                                // currentIndex.intValue is read when the callback runs, not when
                                // it was remembered, so the mode sent is the one current at
                                // selection time.
                                sendBLE(
                                    isOnScreen,
                                    modeSendScope,
                                    doSend,
                                    currentIndex,
                                    pendingModeSend,
                                    targetDevice,
                                    deviceId,
                                    latestModeSend,
                                    currentIndex.intValue
                                )
                            }
                        }
                    }
                }
            // Unlike onTrackSelected, this loads nothing; it plays whatever the service already
            // holds and then resends the mode.
            val onPlay: () -> Unit =
                remember(
                    musicService,
                    currentIndex,
                    pendingModeSend,
                    targetDevice,
                    deviceId,
                    isOnScreen,
                    modeSendScope,
                    latestModeSend,
                    doSend
                ) {
                    {
                        musicService.play()
                        val modeIndex = currentIndex.intValue
                        sendBLE(
                            isOnScreen,
                            modeSendScope,
                            doSend,
                            currentIndex,
                            pendingModeSend,
                            targetDevice,
                            deviceId,
                            latestModeSend,
                            modeIndex
                        )
                    }
                }
            // Pausing sends nothing to the device; only play and track selection trigger a mode
            // send.
            val onPause: () -> Unit =
                remember(musicService) {
                    { musicService.pause() }
                }
            // Only moves the service's selected index; it neither loads nor plays that track.
            val onSelectIndex: (Int) -> Unit =
                remember(musicService) {
                    { trackIndex: Int ->
                        musicService.currentTrackIndex = trackIndex
                    }
                }
            // Remembered with no keys, so it keeps writing to the showMusicLibrary state captured
            // on the first composition.
            val onDismiss: () -> Unit =
                remember {
                    { showMusicLibrary.value = false }
                }
            // Arguments are passed by position, so their order must match MusicLibrarySheet's
            // parameter list.
            MusicLibrarySheet(
                appState,
                context,
                isDark,
                currentTrackIndex,
                isPlaying,
                currentTrackId,
                onTrackSelected,
                onPlay,
                onPause,
                onSelectIndex,
                onDismiss
            )
        }
    }
}
