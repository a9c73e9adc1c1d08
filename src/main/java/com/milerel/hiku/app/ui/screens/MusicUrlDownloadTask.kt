/*
 * Downloads a URL into the app's private music folder, adds it as a library track and saves app
 * state. The network and file I/O block in the caller's context, while UI state changes switch to
 * Dispatchers.Main. If any step throws, the downloading flag is cleared, a localized error is set
 * and the URL dialog is shown again.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.t
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MusicUrlDownloadTask(
    private val context: Context,
    private val url: String,
    private val appState: AppState,
    private val isDownloadingUrl: MutableState<Boolean>,
    private val urlText: MutableState<String>,
    private val urlError: MutableState<String?>,
    private val showUrlDialog: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            val dir = File(context.filesDir, "music")
            dir.mkdirs()
            // For example, .../a/song.mp3?t=1 gives song.mp3; a URL ending in a slash gives a
            // blank name, which gets a timestamped fallback.
            var name = url.substringAfterLast("/").substringBefore("?")
            if (name.isBlank()) name = "track_${System.currentTimeMillis()}.mp3"
            var dest = File(dir, name)
            // Append a counter until the file name no longer collides with an existing one
            var counter = 1
            while (dest.exists()) {
                // Each attempt rebuilds from the original name, giving song_1.mp3, then
                // song_2.mp3, without stacking suffixes. A name lacking .mp3 still gets .mp3
                // appended.
                dest = File(dir, name.removeSuffix(".mp3") + "_$counter.mp3")
                counter++
            }
            URL(url).openStream().use { input -> FileOutputStream(dest).use { output -> input.copyTo(output) } }
            // Both streams are closed by use before this, so the duration is read from the
            // complete file.
            val duration = getAudioDuration(context, Uri.fromFile(dest))
            withContext(Dispatchers.Main) {
                appState.musicLibrary.add(MusicTrack(title = dest.nameWithoutExtension, filename = dest.absolutePath, durationMs = duration))
                appState.save()
                isDownloadingUrl.value = false
                urlText.value = ""
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                isDownloadingUrl.value = false
                urlError.value = t("download_failed")
                showUrlDialog.value = true
            }
        }
    }
}
