/*
 * Makes the music service's audio routing match whether the screen is visible and whether playlist
 * playback is active. Leaving the screen or an active playlist stops output and detaches the
 * packet callback. Otherwise, on a first entry, it asks the device for its state, waits for it and
 * checks the restore rule. It then attaches a callback that forwards each five-value packet over
 * BLE, pauses briefly, and starts either track playback or the microphone depending on the input
 * mode.
 */
package com.milerel.hiku.app.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.audio.MusicService
import com.milerel.hiku.app.ble.BleService
import kotlinx.coroutines.delay

internal suspend fun runMusicContentScreenSync(
    isOnScreen: Boolean,
    playlistActive: Boolean,
    actualMusicService: MusicService,
    tabActivatedVersion: Int,
    forceReloadVersion: Int,
    deviceId: String,
    context: Context,
    appState: AppState,
    hasAudioPerm: Boolean,
    audioPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    targetDevice: DeviceModel?,
    inputMode: MutableIntState,
    wasPlayingOnLeave: MutableState<Boolean>
) {
    // Records whether playback was running before anything is stopped; input mode 1 force-stops
    // the player, while any other mode stops only the microphone.
    if (!isOnScreen) {
        wasPlayingOnLeave.value = actualMusicService.isPlaying
        actualMusicService.onAudioPacket = null
        if (inputMode.value == 1) actualMusicService.forceStop()
        else actualMusicService.stopMic()
        return
    }
    // With a playlist active, both the microphone and the player are stopped whatever the input
    // mode, and the callback is cleared so no packets are sent.
    if (playlistActive) {
        actualMusicService.onAudioPacket = null
        actualMusicService.stopMic()
        actualMusicService.forceStop()
        return
    }
    // On a tab activation or forced reload the device state read and the wait for it are skipped.
    val fromAnotherTab = tabActivatedVersion > 0 || forceReloadVersion > 0
    if (!fromAnotherTab) {
        BleService.addressFor(deviceId)?.let { addr ->
            BleService.readCurrentState(addr)
        }
        // Wait up to 5 s for the device to be ready and to report its state.
        var waited = 0L
        // Polls every 200 ms, so there are at most 25 checks; on timeout the loop simply ends and
        // the restore check runs on whatever state the session holds, possibly null.
        while (waited < 5000L &&
            (!isReadyForThisDevice(targetDevice, deviceId) ||
                    BleService.sessionFor(deviceId)?.currentDeviceState == null)
        ) {
            delay(200); waited += 200
        }

        // Returns without attaching the callback or starting audio when restoreAudio rejects the
        // reported mode together with the playlist flag.
        if (!ControlModeEntryRules.restoreAudio(BleService.sessionFor(deviceId)?.currentDeviceState?.mode, BleService.isPlaylistPlaybackActive(deviceId))) {
            return
        }
    }

    // The playlist flag is checked on every packet, not only once here; each value is narrowed
    // with toByte and the five are written as one array.
    actualMusicService.onAudioPacket = { byte0, byte1, byte2, byte3, byte4 ->
        if (!BleService.isPlaylistPlaybackActive(deviceId)) {
            BleService.writeAudioData(
                byteArrayOf(
                    byte0.toByte(),
                    byte1.toByte(),
                    byte2.toByte(),
                    byte3.toByte(),
                    byte4.toByte()
                ), deviceId
            )
        }
    }

    // Readiness and playlist state are checked again after the half-second pause, since either may
    // have changed; if this returns early, the callback stays attached.
    delay(500)
    if (!isReadyForThisDevice(targetDevice, deviceId) ||
        BleService.isPlaylistPlaybackActive(deviceId)
    ) return

    if (inputMode.value == 1) {
        val currentIdx = actualMusicService.currentTrackIndex
        if (currentIdx != null) {
            // With a saved position above zero, playback resumes without reloading; at zero, the
            // current track is reloaded from the library first.
            if (actualMusicService.currentPositionMs > 0) {
                actualMusicService.play()
            } else {
                // getOrNull turns an out-of-range index into null, and a null URI means nothing is
                // loaded or played; the lambda lets the service resolve other indices of the same
                // library.
                val uri = resolveUri(context, appState.musicLibrary.getOrNull(currentIdx))
                if (uri != null) {
                    actualMusicService.loadTrack(uri, appState.musicLibrary, currentIdx) { idx ->
                        resolveUri(context, appState.musicLibrary.getOrNull(idx))
                    }
                    actualMusicService.play()
                }
            }
        } else if (appState.musicLibrary.isNotEmpty()) {
            val uri = resolveUri(context, appState.musicLibrary.first())
            if (uri != null) {
                actualMusicService.loadTrack(uri, appState.musicLibrary, 0) { idx ->
                    resolveUri(context, appState.musicLibrary.getOrNull(idx))
                }
                actualMusicService.play()
            }
        }
    } else {
        // Other modes use the microphone, asking for RECORD_AUDIO when it is not granted; this
        // call does not start the mic after a grant.
        if (hasAudioPerm) actualMusicService.startMic()
        else audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
