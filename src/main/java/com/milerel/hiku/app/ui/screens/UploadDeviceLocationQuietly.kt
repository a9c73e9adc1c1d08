/*
 * Uploads one device location and swallows any Exception, so callers never see an upload failure.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

suspend fun uploadDeviceLocationQuietly(devId: String, lat: Double, lng: Double, city: String) {
    try {
        ApiService.uploadDeviceLocation(devId, lat, lng, city)
    } catch (e: Exception) {
        // Upload failures are ignored.
    }
}
