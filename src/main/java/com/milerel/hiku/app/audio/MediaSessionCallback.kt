/*
 * Routes system media-session transport commands to the MusicService that owns the session, with
 * skips going through whichever next/previous handlers it last installed.
 */
package com.milerel.hiku.app.audio

import android.media.session.MediaSession

internal class MediaSessionCallback(
    private val service: MusicService
) : MediaSession.Callback() {
    override fun onPlay() { service.play() }
    override fun onPause() { service.pause() }
    override fun onSkipToNext() { service._onNext?.invoke() }
    override fun onSkipToPrevious() { service._onPrev?.invoke() }
    override fun onSeekTo(pos: Long) { service.seekTo(pos.toInt()) }
}
