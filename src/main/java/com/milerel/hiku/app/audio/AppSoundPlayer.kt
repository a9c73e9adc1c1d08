/*
 * Plays one feedback sound at a time: each play call frees the current player before creating
 * another, and the completion and error callbacks release that player and clear the shared field.
 */
package com.milerel.hiku.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

/** Simple overlap-safe event sound player for app feedback channels. */
object AppSoundPlayer {
    private var player: MediaPlayer? = null

    @Synchronized
    fun play(context: Context, sound: AppSound, volume: Float = 0.72f) {
        // Frees the previous sound first, so a new call cuts it off rather than overlapping it.
        player?.release()
        player = null

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val newPlayer = MediaPlayer.create(
            context.applicationContext,
            sound.resourceId,
            attrs,
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        ) ?: return

        player = newPlayer
        newPlayer.setVolume(volume, volume)
        newPlayer.setOnCompletionListener {
            it.release()
            // The identity check keeps a late callback from an older player from clearing a newer
            // one.
            if (player === it) player = null
        }
        newPlayer.setOnErrorListener { failedPlayer, _, _ ->
            failedPlayer.release()
            if (player === failedPlayer) player = null
            true
        }
        newPlayer.start()
    }
}
