/*
 * Adds up the bytes of every file under the app cache directory, plus files in the app's external
 * music directory whose names match no library entry's last path segment. It writes the total, as
 * a size string, into the given Compose state.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Environment

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t

private suspend fun computeCacheSize(
    appState: AppState,
    context: Context,
    cacheSizeStr: androidx.compose.runtime.MutableState<String>
) {
    var total = 0L
    // Compute music cache excluding valid library files
    val valid = appState.musicLibrary.mapNotNull { item ->
        try { Uri.parse(item.filename).lastPathSegment?.substringAfterLast('/') } catch (_: Exception) { null }
    }.toSet()
    context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.walkTopDown()
        ?.filter { it.isFile && !valid.contains(it.name) }
        ?.forEach { total += it.length() }
    // App cache
    context.cacheDir.walkTopDown().filter { it.isFile }.forEach { total += it.length() }
    // Sizes step by 1024, and B and KB use integer division: 1536 bytes gives "1 KB" and 3,145,728
    // gives "3.0 MB".
    val res = when {
        total <= 0L -> t("none")
        total < 1024 -> "$total B"
        total < 1024 * 1024 -> "${total / 1024} KB"
        else -> String.format("%.1f MB", total / (1024.0 * 1024.0))
    }
    cacheSizeStr.value = res
}
