package com.milerel.hiku.app.ble

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

/**
 * Best-effort upload of the last geocoded location for a device that has just
 * disconnected. A blank full address is sent as null. Failures are silent.
 */
suspend fun uploadDisconnectedLocation(disconnectedId: String, st: AppState) {
    // Any exception from the upload is swallowed, so the caller cannot tell whether the location
    // was sent.
    try {
        ApiService.uploadDeviceLocation(
            disconnectedId,
            st.lastGeocodedLat,
            st.lastGeocodedLng,
            st.locationFullAddress.ifBlank { null }
        )
    } catch (e: Exception) {}
}
