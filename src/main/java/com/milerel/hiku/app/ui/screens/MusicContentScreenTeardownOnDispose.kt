/*
 * On dispose, tears down the fallback service only when no service was passed in, so a
 * caller-supplied service is never torn down here.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.milerel.hiku.app.audio.MusicService

internal class MusicContentScreenTeardownOnDispose(
    private val musicService: MusicService?,
    private val actualMusicService: MusicService,
) : DisposableEffectResult {

    override fun dispose() {
        if (musicService == null) actualMusicService.teardown()
    }
}
