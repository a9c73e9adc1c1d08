/*
 * Runs a timed sequence after the BLE and location permission prompt: hide the banner, sync
 * permission state into AppState and BleService, then later consider notification permission.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import kotlinx.coroutines.delay

internal suspend fun finishBleLocPermFlow(
    context: Context,
    appState: AppState,
    bleLocationBanner: MutableState<Boolean>,
    bleRuntimePermissions: Array<String>,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Waits 2.5 seconds before touching state, so the banner stays visible that long.
    delay(2500L)
    bleLocationBanner.value = false
    if (ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        appState.setLocationPermissionGranted(true)
    }
    val bleNow = hasAllBleRuntimePermissions(bleRuntimePermissions, context)
    if (bleNow) {
        BleService.refreshAfterBluetoothPermissionGrant(true)
    }
    // A further 27.5 seconds, so the notification step comes 30 seconds after the call starts.
    delay(27500L)
    maybeRequestNotificationPermission(context, notifPermLauncher)
}
