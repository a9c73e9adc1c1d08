/*
 * Keeps the user's favorites in step with the server. Each attempt fetches the remote favorites
 * and folds them into local state together with pending outbox changes. It then posts each
 * device's pending changes and acknowledges them. The outer loop repeats attempts while work
 * remains and backs off after failures. After every suspension the code rechecks that the
 * generation, owner and token still match, and it stops if any of them differ.
 */
package com.milerel.hiku.app.sync

import androidx.compose.runtime.snapshots.Snapshot
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.network.ApiService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

// Runs sync attempts until nothing is left to do; failures back off exponentially while changes are pending.
internal suspend fun CoroutineScope.runFavoriteSync(
    token: String,
    appState: AppState,
    owner: Int,
    generation: Int,
) {
    // Backoff runs 2s, 4s, 8s, 16s, 32s and then stays at 60s; a successful attempt resets it.
    var retryDelay = 2_000L
    try {
        while (true) {
            try {
                if (!favoriteSyncAttempt(token, appState, owner, generation)) return
                retryDelay = 2_000L
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                // A failure is retried only while this run is still current and local changes are
                // still waiting to be sent; otherwise the run ends.
                if (!favoriteSyncActive(this, generation, appState, owner, token) ||
                    SyncService.favoriteOutbox(appState, owner).changes.isEmpty()
                ) return
                delay(retryDelay)
                retryDelay = minOf(retryDelay * 2, 60_000L)
            }
        }
    } finally {
        // A newer run may already have replaced the job, so the handle is cleared only when the
        // generation still matches, which leaves the newer run's handle in place.
        if (SyncService.favoriteSyncGeneration == generation) {
            SyncService.favoriteSyncJob = null
        }
    }
}

private suspend fun CoroutineScope.favoriteSyncAttempt(
    token: String,
    appState: AppState,
    owner: Int,
    generation: Int,
): Boolean {
    if (!favoriteSyncActive(this, generation, appState, owner, token)) return false
    // The flag is cleared before the GET, so a refresh requested during this attempt makes the
    // return value true and forces another pass.
    SyncService.favoriteRefreshRequested = false
    val getResponse = ApiService.request("/api/sync/favorites", tokenOverride = token)
    if (!favoriteSyncActive(this, generation, appState, owner, token)) return false
    // A failed response throws, which sends control into the caller's backoff path.
    check(getResponse.optInt("code", -1) == 0) { "Favorite GET failed" }
    val remoteArray = getResponse.getJSONArray("data")
    val fetched = List(remoteArray.length()) {
        SyncService.parseFavorite(remoteArray.getJSONObject(it))
    }
    // When any remote entry names a device, entries without a device are dropped; otherwise all
    // entries are kept.
    val deviceScopedRemote = if (fetched.any { it.deviceId.isNotEmpty() }) {
        fetched.filter { it.deviceId.isNotEmpty() }
    } else {
        fetched
    }
    // Remote entries without colors take the colors of the matching local favorite.
    var current = deviceScopedRemote.map { remote ->
        if (remote.colorHexes != null) return@map remote
        val local = appState.favorites.firstOrNull {
            ControlFavoriteOutbox.key(it) == ControlFavoriteOutbox.key(remote) &&
                it.index == remote.index &&
                it.colorGroup == remote.colorGroup
        } ?: return@map remote
        local.colorHexes?.let { remote.copy(colorHexes = it) } ?: remote
    }
    applyRemote(appState, owner, current)

    // This is a copy taken now, so changes queued during the POSTs stay in the outbox for the next
    // attempt.
    val initialSending = SyncService.favoriteOutbox(appState, owner).changes.toMap()
    val deviceIds = initialSending.values.map { it.deviceId }.distinct().sorted()
    for (deviceId in deviceIds) {
        if (!favoriteSyncActive(this, generation, appState, owner, token)) return false
        val subset = initialSending.filterValues { it.deviceId == deviceId }
        val sending = ControlFavoriteOutbox(subset.toMutableMap())
            .merging(current.filter { it.deviceId == deviceId })
        val payload = sending.map { unverified ->
            val params = loadDeviceParams(unverified.deviceId)
            val verified = unverified.copy(
                colorHexes = unverified.resolvedColors(params).map { (r, g, b) -> (r shl 16) or (g shl 8) or b },
            )
            val json = SyncService.favoriteJSON(verified)
            json.keys().asSequence().associateWith(json::get)
        }
        val postResponse = ApiService.request(
            "/api/sync/favorites",
            "POST",
            mapOf("deviceId" to deviceId, "favorites" to payload),
            token,
        )
        if (!favoriteSyncActive(this, generation, appState, owner, token)) return false
        check(postResponse.optInt("code", -1) == 0) { "Favorite POST failed" }
        // Only the entries that were actually sent are acknowledged.
        SyncService.favoriteOutbox(appState, owner).acknowledge(subset)
        SyncService.persistFavoriteOutbox(appState, owner)
        // The posted list becomes the new remote view for that device, so the following
        // applyRemote reflects it.
        current = current.filter { it.deviceId != deviceId } + sending
        applyRemote(appState, owner, current)
    }
    // True asks the loop for another attempt; an attempt that sent nothing and finds nothing
    // pending ends the run.
    return initialSending.isNotEmpty() ||
        SyncService.favoriteOutbox(appState, owner).changes.isNotEmpty() ||
        SyncService.favoriteRefreshRequested
}

/**
 * This is checked after every suspension, so a logout, a user switch or a token change stops the
 * run.
 */
private fun favoriteSyncActive(
    scope: CoroutineScope,
    generation: Int,
    state: AppState,
    owner: Int,
    token: String,
) =
    scope.isActive && SyncService.favoriteSyncGeneration == generation &&
        state.userId == owner && state.authToken == token && ApiService.authToken == token

private fun applyRemote(state: AppState, owner: Int, remote: List<FavoriteMode>) {
    // Merges the outbox's pending changes with the remote list and the current local favorites.
    val merged = SyncService.favoriteOutbox(state, owner)
        .merging(remote, state.favorites.toList())
    SyncService.favoriteObserved[owner] = merged
    // The snapshot write and the save are skipped when the merged list equals the current one.
    if (state.favorites.toList() == merged) return
    // The clear and the addAll are applied together, so observers never see the empty list in
    // between.
    Snapshot.withMutableSnapshot {
        state.favorites.clear()
        state.favorites.addAll(merged)
    }
    state.save()
}
