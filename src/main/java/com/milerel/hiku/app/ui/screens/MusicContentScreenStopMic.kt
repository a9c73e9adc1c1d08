package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicService

// Stop mic capture once on request; the request flag is cleared either way,
// and the mic is only stopped while input mode 0 is selected.
internal suspend fun stopMicIfRequested(
    appState: AppState,
    actualMusicService: MusicService,
    inputMode: MutableIntState
) {
    if (!appState.shouldStopMic) return
    // Cleared before the mode check, so a request made in another input mode is dropped, not
    // deferred.
    appState.shouldStopMic = false
    if (inputMode.intValue == 0) actualMusicService.stopMic()
}
