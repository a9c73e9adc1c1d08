package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment

import com.milerel.hiku.app.AppState

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Downloads the audio file at [url] into the music folder, registers it and reports back on the main thread.
private suspend fun downloadAudioUrlBody(
    url: String,
    context: Context,
    appState: AppState,
    onDone: (String?) -> Unit
) {
    var conn: HttpURLConnection? = null
    try {
        conn = URL(url).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 15 s to connect, 60 s per read.
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.connect()

        // The query is dropped before decoding, so ".../a%20b.m4a?x=1" gives title "a b" and
        // extension ".m4a".
        val rawName = url.substringAfterLast("/").substringBefore("?")
        // Keep the decoded name inside the target directory
        val decodedName = URLDecoder.decode(rawName, "UTF-8").replace('/', '_')
        val exts = listOf(".mp3", ".aac", ".m4a", ".flac")
        // A name with no listed extension keeps its whole name as the title and is saved as
        // ".mp3".
        val ext = exts.find { decodedName.endsWith(it, ignoreCase = true) } ?: ".mp3"
        val baseTitle = (if (decodedName.endsWith(ext, ignoreCase = true)) decodedName.dropLast(ext.length) else decodedName).ifBlank { "track_${appState.musicLibrary.size + 1}" }
        var title = baseTitle

        // Append a numeric suffix until the title is unique in the library
        var counter = 1
        while (appState.musicLibrary.any { it.title == title }) {
            title = "${baseTitle}_$counter"
            counter++
        }

        val saveDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            ?: context.filesDir
        val destFile = File(saveDir, "$title$ext")

        conn.inputStream.use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        }

        var duration = 0L
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(destFile.absolutePath)
            val dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Duration stays 0 when the key is missing or not numeric.
            if (dur != null) duration = dur.toLongOrNull() ?: 0L
        } catch (_: Exception) {}
        // Release runs on both paths because the catch above swallows any metadata failure.
        retriever.release()

        withContext(Dispatchers.Main) {
            addDownloadedTrack(appState, title, destFile, duration, onDone)
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) {
            downloadAudioUrlFailed(onDone)
        }
    } finally {
        // conn is still null if URL parsing or openConnection throws.
        conn?.disconnect()
    }
}

/** Starts the download of [url] on the IO dispatcher; onDone gets the saved title, or null on failure. */
internal fun downloadAudioUrl(context: Context, url: String, appState: AppState, scope: CoroutineScope, onDone: (String?) -> Unit) {
    scope.launch(Dispatchers.IO) { downloadAudioUrlBody(url, context, appState, onDone) }
}

internal fun downloadAudioUrlFailed(onDone: (String?) -> Unit) = onDone(null)
