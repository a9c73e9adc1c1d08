/*
 * Adds the downloaded file to the music library as a track with its file URI, saves app state,
 * then passes the title to the callback.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicTrack

import java.io.File

internal fun addDownloadedTrack(appState: AppState, uniqueTitle: String, tempFile: File, durationMs: Long, onDone: (String?) -> Unit) {
    val localUri = tempFile.toURI().toString()
    appState.musicLibrary.add(MusicTrack(title = uniqueTitle, filename = localUri, durationMs = durationMs))
    appState.save()
    onDone(uniqueTitle) }
