package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Environment

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets device serials, deletes cached music not in the library plus the app cache, then shows
 * the localized "none" as the cache size.
 */
private suspend fun resetDevicesAndClearCache(
    appState: AppState,
    context: Context,
    cacheSizeStr: androidx.compose.runtime.MutableState<String>
) {
    // 1. Reset device serials
    appState.devices.replaceAll { device ->
        if (device.id.startsWith("X0", ignoreCase = true) && 
            device.serialNumber.startsWith("X0", ignoreCase = true) && 
            device.serialNumber != device.id) {
            // Only devices whose id and serial both start with "X0" (any case) and differ get the
            // id copied into the serial.
            device.copy(
                serialNumber = device.id
            )
        } else {
            device
        }
    }
    // Saved before any file deletion, so the serial reset persists even if cache clearing fails.
    appState.save()

    // 2. Clear Music Cache (avoid files that stay in local library) and App Cache
    try {
        // Disk walks and deletes run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // Build set of filenames that the user still has in their library
            val valid = appState.musicLibrary.mapNotNull { item ->
                try { Uri.parse(item.filename).lastPathSegment?.substringAfterLast('/') } catch (_: Exception) { null }
            }.toSet()

            // Music cache: delete all files in external music dir except valid library items
            context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.walkTopDown()
                ?.filter { it.isFile && !valid.contains(it.name) }
                ?.forEach { it.delete() }

            // Clear Amap tiles if present (may be in internal or external cache)
            try {
                val internalTile = File(context.cacheDir, "AMapTile")
                if (internalTile.exists()) internalTile.deleteRecursively()
                // With no external cache dir this resolves to the same folder as internalTile,
                // which is already gone by then.
                val externalTile = File(context.externalCacheDir ?: context.cacheDir, "AMapTile")
                if (externalTile.exists()) externalTile.deleteRecursively()
            } catch (_: Exception) {}

            // App cache – just delete files in cacheDir
            context.cacheDir.walkTopDown().filter { it.isFile }.forEach { it.delete() }
        }
    } catch (_: Exception) {
        // On failure the displayed size is left as it was rather than set to "none".
        return
    }

    // 3. Update UI with localized 'none'
    try {
        cacheSizeStr.value = t("none")
    } catch (_: Exception) {}
}
