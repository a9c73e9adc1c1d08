/*
 * Builds one map per device from app state and uploads the list with ApiService.syncDevices.
 * Devices with neither a non-blank serial number nor a non-blank BLE UUID are skipped. Any
 * exception is swallowed, and SyncService.isPushingDevices is cleared on every exit path.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppState.pushDevices() {
    try {
        // State is read on Dispatchers.Main, and only the upload runs on the caller's context.
        val payload = withContext(Dispatchers.Main) {
            val city = locationCity.takeIf { it.isNotBlank() }
            // Zero coordinates count as unknown and are sent as null.
            val lat = lastGeocodedLat.takeIf { it != 0.0 }
            val lng = lastGeocodedLng.takeIf { it != 0.0 }
            devices.mapNotNull { device ->
                val id = device.serialNumber?.takeIf { it.isNotBlank() } ?: device.bleUuid?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val fwParams = device.serialNumber?.let { loadDeviceParams(it) }
                // beta_seq is set only for a non-blank serial whose installed channel is TEST, and
                // has_ever_installed_beta falls back to device.id when the serial is null or
                // blank.
                mapOf("device_id" to id, "name" to device.name, "name_en" to device.name, "connect_type" to device.connectType.name.lowercase(),
                    "serial_number" to device.serialNumber, "ble_uuid" to device.bleUuid, "model_number" to device.modelNumber,
                    "manufacturer_name" to device.manufacturerName, "firmware_version" to (fwParams?.firmwareVersion ?: ""),
                    "firmware_updated_at" to device.firmwareUpdatedAt, "firmware_update_operation_id" to device.firmwareUpdateOperationId,
                    "beta_seq" to device.serialNumber?.takeIf { it.isNotBlank() }
                        ?.takeIf { installedChannel(it) == ApiService.FirmwareChannel.TEST }
                        ?.let { installedBetaSeq(it) },
                    "has_ever_installed_beta" to hasInstalledBeta(device.serialNumber?.takeIf { it.isNotBlank() } ?: device.id),
                    "activate_city" to city, "activate_lat" to lat, "activate_lng" to lng)
            }
        }
        ApiService.syncDevices(payload)
    }
    catch (e: Exception) {
        // Push failures are ignored.
    }
    finally {
        SyncService.isPushingDevices = false
    }
}
