/*
 * Pushes a device's last known location to the app's home-screen widgets as an update broadcast.
 */
package com.milerel.hiku.app.ble

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

object WidgetUpdater {
    /** Asks the app's home-screen widgets to redraw with the device's last location. */
    fun updateWidget(context: Context, deviceName: String?, lat: Double, lng: Double, address: String?) {
        // setPackage limits delivery to this app's receivers. The intent carries only these extras
        // and no widget ids.
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.packageName)
                .putExtra("deviceName", deviceName)
                .putExtra("lat", lat)
                .putExtra("lng", lng)
                .putExtra("address", address)
        )
    }
}
