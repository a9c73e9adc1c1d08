package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/** Waits for the next frame, then marks the control content as ready. */
internal suspend fun waitForControlContentReady(controlContentReady: MutableState<Boolean>) {
    // Suspends until the next frame callback, so ready is never set within the current frame.
    withFrameNanos {}
    controlContentReady.value = true
}
