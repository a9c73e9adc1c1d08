/*
 * Reports a position to the server, then uploads it for each device whose state is confirmed.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.ApiService

internal suspend fun reverseGeocodeUpload(
    wLat: Double, wLng: Double,
    city: String, district: String,
    bleDevices: List<DeviceModel>,
    fullAddress: String,
) {
    // Each request swallows its own failure, so one error does not stop the later uploads.
    try {
        ApiService.request("/api/location", "POST", mapOf("lat" to wLat, "lng" to wLng, "city" to city, "district" to district))
    } catch (_: Exception) {}
    for (d in bleDevices) {
        if (BleService.hasConfirmedState(d)) {
            // Falls back to the device id when the serial number is blank.
            val sn = d.serialNumber.ifBlank { d.id }
            try { ApiService.uploadDeviceLocation(sn, wLat, wLng, fullAddress) } catch (_: Exception) {}
        }
    }
}
