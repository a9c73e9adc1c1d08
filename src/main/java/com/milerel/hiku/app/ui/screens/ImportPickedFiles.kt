/*
 * Copies each picked content URI into the app's private music folder under a free file name and
 * builds a MusicTrack for each copy. On the main dispatcher it then appends the tracks to the
 * library, saves the app state and clears the importing flag. URIs that fail to open or copy are
 * skipped.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicTrack
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedFiles(
    context: Context,
    uris: List<Uri>,
    appState: AppState,
    isImporting: MutableState<Boolean>,
) {
    val musicDir = File(context.filesDir, "music")
    musicDir.mkdirs()
    val newTracks = mutableListOf<MusicTrack>()
    for (uri in uris) {
        // A missing or blank name, or one that is just "." or "..", falls back to a timestamped
        // mp3 name.
        val fileName = getFileName(context, uri)
            ?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
            ?: "track_${System.currentTimeMillis()}.mp3"
        var destFile = File(musicDir, fileName)
        var counter = 1
        // Append a numeric suffix until the file name is free
        while (destFile.exists()) {
            val name = fileName.substringBeforeLast(".")
            // A name with no dot keeps its whole text, and the extension defaults to mp3, so a
            // taken "intro" becomes "intro_1.mp3".
            val ext = fileName.substringAfterLast(".", "mp3")
            destFile = File(musicDir, "${name}_$counter.$ext"); counter++
        }
        try {
            // A null stream skips the URI before any file is created. A failed copy deletes the
            // partial file.
            context.contentResolver.openInputStream(uri)?.use { input ->
                destFile.outputStream().use { output -> input.copyTo(output) }
            } ?: continue
        } catch (_: Exception) { destFile.delete(); continue }
        // If building the track throws, the copied file stays on disk but is left out of the
        // library.
        try {
            val cleanName = destFile.nameWithoutExtension
            val fileUri = Uri.fromFile(destFile)
            val durationMs = getAudioDuration(context, fileUri)
            newTracks.add(
                MusicTrack(
                    title = cleanName,
                    filename = destFile.absolutePath,
                    durationMs = durationMs,
                )
            )
        } catch (_: Exception) {}
    }
    withContext(Dispatchers.Main) {
        appState.musicLibrary.addAll(newTracks)
        appState.save()
        isImporting.value = false
    }
}
