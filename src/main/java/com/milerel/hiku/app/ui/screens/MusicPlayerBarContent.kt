/*
 * Draws the music player bar inside an animated visibility scope and wires its buttons to the
 * music service. The bar is tinted with a gradient from the current card's colour to the next
 * card's colour. Play either loads the first library track, when no track is current, or resumes
 * the current one. After a successful play it calls sendBLE with the same mode-send state the card
 * drag handler uses. Prev and next record the skip direction before asking the service to move.
 * Each also gives the service a resolver that turns library positions into URIs.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.audio.MusicService
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.device.musicCardColors
import com.milerel.hiku.app.ui.theme.primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MusicPlayerBarContent(
    private val appState: AppState,
    private val actualMusicService: MusicService,
    private val isDark: Boolean,
    private val context: Context,
    private val currentIndex: MutableIntState,
    private val pendingModeSend: MutableState<Job?>,
    private val targetDevice: DeviceModel?,
    private val deviceId: String,
    private val isOnScreen: Boolean,
    private val modeSendScope: CoroutineScope,
    private val latestModeSend: State<(Int) -> Unit>,
    private val doSend: (Int) -> Unit,
    private val screenHeightDp: Float,
    private val showMusicLibrary: MutableState<Boolean>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // An index outside musicCardColors falls back to the theme's primary colour.
        val color1 = musicCardColors.getOrElse(currentIndex.intValue) { primary }
        // For the last card, index + 1 is out of range, so both colours match and the bar is flat:
        // with 5 colours and index 4, color2 falls back to colour 4.
        val color2 = musicCardColors.getOrElse(currentIndex.intValue + 1) { color1 }
        // An end point at positive infinity runs the gradient diagonally to the far corner of
        // whatever area the brush fills.
        val gradientBrush = Brush.linearGradient(
            colors = listOf(color1, color2),
            start = androidx.compose.ui.geometry.Offset.Zero,
            end = androidx.compose.ui.geometry.Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
        )
        // Direction of the last track skip: -1 for previous, 1 for next
        val skipDirection = remember { mutableIntStateOf(1) }

        // onPlay is rebuilt whenever any of its remember keys change, so it always sees the
        // current device and send state. The prev and next handlers are keyed only on the service,
        // the library holder and the context. The skipDirection state they write is itself
        // remembered for the life of the composition.
        MusicPlayerBar(
            appState = appState,
            musicLibrary = appState.musicLibrary,
            currentTrack = actualMusicService.currentTrackIndex,
            isPlaying = actualMusicService.isPlaying,
            isDark = isDark,
            gradientBrush = gradientBrush,
            skipDirection = skipDirection.intValue,
            onPlay = remember(actualMusicService, appState, context, currentIndex, pendingModeSend, targetDevice, deviceId, isOnScreen, modeSendScope, latestModeSend, doSend) {
                {
                    // A new track is loaded only when nothing is current and the library has
                    // entries. Every other case goes straight to play.
                    if (actualMusicService.currentTrackIndex == null && appState.musicLibrary.isNotEmpty()) {
                        // If the first entry cannot be resolved to a URI, nothing is loaded or
                        // played and no BLE send happens.
                        val uri = resolveUri(context, appState.musicLibrary[0])
                        if (uri != null) {
                            // loadTrack gets the library, start position 0 and a resolver it can
                            // call for other positions. getOrNull turns an out-of-range position
                            // into a null argument instead of an exception. Play and the BLE send
                            // only follow when loadTrack returns true.
                            if (actualMusicService.loadTrack(uri, appState.musicLibrary, 0) { index ->
                                resolveUri(context, appState.musicLibrary.getOrNull(index))
                            }
                            ) {
                                actualMusicService.play()
                                // Unlike the drag handler's call, no explicit index is passed
                                // here.
                                sendBLE(
                                    isOnScreen,
                                    modeSendScope,
                                    doSend,
                                    currentIndex,
                                    pendingModeSend,
                                    targetDevice,
                                    deviceId,
                                    latestModeSend
                                )
                            }
                        }
                    } else {
                        // This resume path sends over BLE after every play press, whatever play
                        // itself does.
                        actualMusicService.play()
                        sendBLE(
                            isOnScreen,
                            modeSendScope,
                            doSend,
                            currentIndex,
                            pendingModeSend,
                            targetDevice,
                            deviceId,
                            latestModeSend
                        )
                    }
                }
            },
            onPause = remember(actualMusicService) { { actualMusicService.pause() } },
            onPrev = remember(actualMusicService, appState, context) {
                {
                    // The direction is set before the service call, so the value read into
                    // MusicPlayerBar matches this skip.
                    skipDirection.intValue = -1
                    actualMusicService.prev(appState.musicLibrary) { index ->
                        resolveUri(context, appState.musicLibrary.getOrNull(index))
                    }
                }
            },
            onNext = remember(actualMusicService, appState, context) {
                {
                    // This mirrors onPrev, recording 1 so the bar knows the latest skip went
                    // forward.
                    skipDirection.intValue = 1
                    actualMusicService.next(appState.musicLibrary) { index ->
                        resolveUri(context, appState.musicLibrary.getOrNull(index))
                    }
                }
            },
            onOpenLibrary = remember { { showMusicLibrary.value = true } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (screenHeightDp < 900f) 8.dp else 12.dp)
        )
    }
}
