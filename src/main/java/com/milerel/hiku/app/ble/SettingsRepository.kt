package com.milerel.hiku.app.ble

import android.content.Context

object SettingsRepository {
    /** Where a device was last seen connected, kept per device id. */
    fun saveLastLocation(context: Context, deviceId: String, lat: Double, lng: Double, address: String?) {
        context.getSharedPreferences("last_location", Context.MODE_PRIVATE).edit()
            .putString("${deviceId}_lat", lat.toString())
            .putString("${deviceId}_lng", lng.toString())
            .putString("${deviceId}_address", address)
            .apply()
    }
}
