/*
 * Runs the match, remove and replace merge synchronously on the calling thread for a
 * caller-supplied list. It skips the firmware-state restore and deduplication that the fetching
 * variant performs, then marks devices seen and saves.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

/**
 * Merges the given remote device list into the app state's device list.
 */
internal fun pullDevicesSyncWork(appState: AppState, remoteDevices: List<ApiService.ApiDevice>) {
    val localCopy = appState.devices.toList()
    val remoteIds = remoteDevices.map { it.deviceId }.toHashSet()
    val remoteSns = remoteDevices.mapNotNull { it.serialNumber?.takeIf { s -> s.isNotBlank() } }.toHashSet()
    val remoteUuids = remoteDevices.mapNotNull { it.bleUuid?.takeIf { s -> s.isNotBlank() } }.toHashSet()

    // A local device survives only if its id, non-blank serial or non-blank UUID appears remotely;
    // an empty remote list removes all.
    appState.devices.removeAll { local ->
        val idMatch = remoteIds.contains(local.id)
        val snMatch = local.serialNumber?.takeIf { it.isNotBlank() }?.let { remoteSns.contains(it) } ?: false
        val uuidMatch = local.bleUuid?.takeIf { it.isNotBlank() }?.let { remoteUuids.contains(it) } ?: false
        !idMatch && !snMatch && !uuidMatch
    }

    for (apiDevice in remoteDevices) {
        val local = SyncService.run { apiDevice.toDeviceModel(localCopy) }
        // Serial and UUID match only when the existing value is non-blank, so two blank serials
        // never pair.
        val existingIdx = appState.devices.indexOfFirst { d ->
            d.id == local.id ||
            (!d.serialNumber.isNullOrBlank() && d.serialNumber == local.serialNumber) ||
            (!d.bleUuid.isNullOrBlank() && d.bleUuid == local.bleUuid)
        }
        if (existingIdx >= 0) appState.devices[existingIdx] = local
        else appState.devices.add(local)
    }

    for (device in appState.devices) {
        appState.markDeviceAsSeen(device.id)
    }
    appState.save()
}
