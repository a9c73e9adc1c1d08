package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.network.ApiService
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The owner-scoped upload loop: uploads each pending, non-deferred outbox entry whose
 * panel is a known device and acknowledges it. Ends when the owner or token changes,
 * or when no pending entry of a known device is left.
 */
internal suspend fun ledUploadLoop(appState: AppState, owner: Int) {
    // The token is captured once, so any later login, logout or token refresh ends this loop.
    val token = ApiService.authToken
    val outbox = SyncService.ledOutbox(appState, owner)
    // Wait before retrying after a failed upload; doubles per failure up to 60s.
    var failureBackoffMs = 2000L
    while (true) {
        // This owner and token check repeats before each upload and after each request.
        if (appState.userId != owner || ApiService.authToken != token) return
        // Without a token there is no authenticated route for an upload.
        val authToken = token?.takeIf { it.isNotBlank() } ?: return
        // `deferred` entries are never uploaded here.
        val pending = outbox.entries.filter { it.value.pending && !it.value.deferred }.toList()
        if (pending.isEmpty()) return
        // Firmware OTA in progress: wait until it ends.
        if (OTAService.isActive()) {
            // Waiting for firmware OTA neither counts as a failure nor changes the backoff.
            delay(2000); continue
        }
        var allowTimedWake = false
        for ((panelKey, entry) in pending) {
            if (appState.userId != owner || ApiService.authToken != token) return
            // Only entries of known devices that have not changed meanwhile are uploaded.
            if (!appState.devices.any { it.id == panelKey || it.serialNumber == panelKey }) continue
            // Compares against the snapshot, so an entry whose count changed is skipped now and
            // picked up next round.
            if (outbox.entries[panelKey] != entry) continue
            try {
                val encodedId = URLEncoder.encode(panelKey, "UTF-8")
                ApiService.request(
                    "/api/devices/$encodedId", "PUT",
                    mapOf("led_count" to entry.count), authToken)
                // A request that finishes after the session changed is not acknowledged, so the
                // entry stays pending.
                if (appState.userId != owner || ApiService.authToken != token) return
                // Acknowledges the uploaded snapshot, not whatever entry is stored now.
                outbox.acknowledge(panelKey, entry)
                SyncService.persistLedOutbox(appState, owner, outbox)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the loop instead of counting as an upload
                // failure.
                throw e
            } catch (e: Exception) {
                // Upload failed: the entry stays pending and is retried after a backoff.
                allowTimedWake = true
            }
        }
        // Keep going only while a pending entry of a known device is left.
        val survivor = outbox.entries.any { (k, v) ->
            v.pending && !v.deferred && appState.devices.any { it.id == k || it.serialNumber == k } }
        if (!survivor) return
        if (allowTimedWake) {
            // After a failure, retry on a wake or when the backoff runs out.
            withTimeoutOrNull(failureBackoffMs) { awaitLedUploadWake() }
            // Consecutive failing rounds wait 2s, 4s, 8s, 16s, 32s, then 60s each.
            failureBackoffMs = (failureBackoffMs * 2).coerceAtMost(60_000L)
        } else {
            // A round without failures loops again at once, e.g. for entries skipped as changed.
            failureBackoffMs = 2000L
        }
    }
}
