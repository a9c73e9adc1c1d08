/*
 * Compares the owner's current favorites with the last observed list. If they differ, it records
 * the change in the owner's outbox, then persists the outbox and runs a sync when the outbox
 * revision moved.
 */
package com.milerel.hiku.app.sync

import android.content.Context

import com.milerel.hiku.app.AppState

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray

/** Records a change of the owner's favorites in the outbox and starts a favorite sync when the outbox changed. */
internal suspend fun AppState.recordLocalFavorites(owner: Int, token: String) = coroutineScope {
    // Does nothing when the owner or token no longer match this state.
    if (userId != owner || authToken != token) return@coroutineScope
    val current = favorites.toList()
    val previous = SyncService.favoriteObserved[owner]
        ?: application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getString("u${owner}_favorites", null)?.let { raw ->
                val array = JSONArray(raw)
                List(array.length()) { index -> SyncService.parseFavorite(array.getJSONObject(index)) }
            }
        ?: emptyList()
    // The snapshot is stored before the comparison, so a repeat call with an unchanged list
    // returns early.
    SyncService.favoriteObserved[owner] = current
    if (current == previous) return@coroutineScope
    val outbox = SyncService.favoriteOutbox(this@recordLocalFavorites, owner)
    val changed = outbox.revision
    outbox.record(previous, current)
    // If record leaves the revision unchanged, say at 3, nothing is persisted or synced.
    if (outbox.revision != changed) {
        SyncService.persistFavoriteOutbox(this@recordLocalFavorites, owner)
        // coroutineScope waits for this child, so the function returns only after the sync
        // finishes.
        launch {
            SyncService.startFavoriteSync(this@recordLocalFavorites)
        }
    }
}
