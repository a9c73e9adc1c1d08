package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owner-bound resume of the LED-count outbox.
 *
 * - [releaseDeferred] = true releases every outbox entry and persists the outbox.
 * - Applies each panel's queued count to the local device and its stored params.
 * - Starts [SyncService.ledUploadJob] unless an uploader is already running for this owner.
 */
internal fun resumeLedUploadsWork(appState: AppState, releaseDeferred: Boolean) {
    val owner = appState.userId
    // A userId of zero or below means nobody is signed in.
    if (owner <= 0) return
    val token = ApiService.authToken
    if (token == null || token.isBlank()) return
    val outbox = SyncService.ledOutbox(appState, owner)
    if (releaseDeferred) {
        // Release over a copy of the keys, not the live key view.
        for (key in outbox.entries.keys.toList()) {
            outbox.release(key)
        }
        SyncService.persistLedOutbox(appState, owner, outbox)
    }
    var effectsRepaired = false
    for (i in appState.devices.indices) {
        val device = appState.devices[i]
        // The key is the serial number, or the id when the serial is blank.
        val panelKey = device.serialNumber.takeIf { it.isNotBlank() } ?: device.id
        // A panel without an entry under its key adopts one queued under its id or bleUuid.
        if (outbox.entries[panelKey] == null) {
            for (candidate in listOf(device.id, device.bleUuid)) {
                // Skipping the key itself keeps remove() from deleting the entry being adopted.
                if (candidate.isBlank() || candidate == panelKey) continue
                val orphan = outbox.entries[candidate] ?: continue
                outbox.entries.remove(candidate)
                outbox.entries[panelKey] = orphan
                SyncService.persistLedOutbox(appState, owner, outbox)
                // Only the first orphan found is adopted; a second one stays under its old key.
                break
            }
        }
        val pendingEntry = outbox.entries[panelKey]
        if (pendingEntry != null) {
            val count = pendingEntry.count
            if (device.ledCount != count) {
                // The queued outbox count overrides the device's local count.
                appState.devices[i] = device.copy(ledCount = count)
                effectsRepaired = true
            }
            // Stored params are keyed by device.id, not by the panel key.
            val params = loadDeviceParams(device.id)
            if (params.ledCount != count) {
                params.ledCount = count
                saveDeviceParams(device.id, params)
            }
        }
    }
    if (effectsRepaired) appState.save()
    // One uploader per owner: a running one for this owner is left alone.
    val alive = SyncService.ledUploadJob?.isActive == true && SyncService.ledUploadOwner == owner
    if (alive) return
    SyncService.ledUploadJob?.cancel()
    SyncService.ledUploadOwner = owner
    // Main.immediate starts the loop at once when already on the main thread.
    SyncService.ledUploadJob = SyncService.scope.launch(Dispatchers.Main.immediate) {
        ledUploadLoop(appState, owner)
    }
}
