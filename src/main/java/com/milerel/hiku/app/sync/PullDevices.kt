/*
 * Fetches the server's device list and reconciles the app state's devices with it on the main
 * thread. Local devices matching no remote device are removed, and each converted remote device
 * replaces its match or is appended. Firmware state is restored from the server when absent
 * locally or newer. The list is then deduplicated, every device marked seen, and state saved.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pullDevicesWork(appState: AppState) {
    // A failed fetch returns before any local state is touched.
    val remoteDevices = try { ApiService.getDevices() } catch (_: Exception) { return }
    try {
        withContext(Dispatchers.Main) {
            // Taken before removals, so conversion below receives the list as it was on entry.
            val localCopy = appState.devices.toList()
            val remoteIds = remoteDevices.map { it.deviceId }.toHashSet()
            val remoteSns = remoteDevices.mapNotNull { it.serialNumber?.takeIf { s -> s.isNotBlank() } }.toHashSet()
            val remoteUuids = remoteDevices.mapNotNull { it.bleUuid?.takeIf { s -> s.isNotBlank() } }.toHashSet()

            appState.devices.removeAll { local ->
                val idMatch = remoteIds.contains(local.id)
                val snMatch = local.serialNumber?.takeIf { it.isNotBlank() }?.let { remoteSns.contains(it) } ?: false
                val uuidMatch = local.bleUuid?.takeIf { it.isNotBlank() }?.let { remoteUuids.contains(it) } ?: false
                !idMatch && !snMatch && !uuidMatch
            }

            for (apiDevice in remoteDevices) {
                val local = SyncService.run { apiDevice.toDeviceModel(localCopy) }
                val existingIdx = appState.devices.indexOfFirst { d ->
                    d.id == local.id ||
                    (!d.serialNumber.isNullOrBlank() && d.serialNumber == local.serialNumber) ||
                    (!d.bleUuid.isNullOrBlank() && d.bleUuid == local.bleUuid)
                }
                if (existingIdx >= 0) appState.devices[existingIdx] = local
                else appState.devices.add(local)

                // Firmware state is keyed by non-blank serial number, falling back to the id.
                val stateKey = local.serialNumber?.takeIf { it.isNotBlank() } ?: local.id
                val shouldRestore = !appState.hasLocalFirmwareState(stateKey) ||
                    appState.chinaTimeEpoch(apiDevice.firmwareUpdatedAt) > appState.localFirmwareStateAt(stateKey)
                if (shouldRestore) {
                    appState.restoreFirmwareStateFromServer(stateKey, apiDevice.betaSeq, apiDevice.hasEverInstalledBeta, apiDevice.firmwareUpdatedAt)
                }
            }

            val seenKeys = mutableSetOf<String>()
            val dedupedList = appState.devices.filter { d ->
                val key = when {
                    !d.serialNumber.isNullOrBlank() -> "sn:${d.serialNumber}"
                    !d.bleUuid.isNullOrBlank() -> "uuid:${d.bleUuid}"
                    else -> "id:${d.id}"
                }
                // Set.add returns false for a repeated key, so only the first device per serial,
                // else UUID, else id, is kept.
                seenKeys.add(key)
            }
            appState.devices.clear()
            appState.devices.addAll(dedupedList)

            for (device in appState.devices) {
                appState.markDeviceAsSeen(device.id)
            }
            appState.save()
        }
    } catch (_: Exception) {}
}
