/*
 * Checks location and BLE runtime permissions, sets which banner reason to show, then opens one
 * system request. Location comes first: if both are missing, only location is requested and
 * bannerNeedBle stays false.
 */
package com.milerel.hiku.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

internal suspend fun requestBlePermissions(
    context: Context,
    locSingleLauncher: ManagedActivityResultLauncher<String, Boolean>,
    blePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bleRuntimePermissions: Array<String>,
    bannerNeedLoc: MutableState<Boolean>,
    bannerNeedBle: MutableState<Boolean>,
    bleLocationBanner: MutableState<Boolean>,
) {
    val needsLoc = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION,
    ) != PackageManager.PERMISSION_GRANTED
    val needsBle = !hasAllBleRuntimePermissions(bleRuntimePermissions, context)
    bannerNeedLoc.value = needsLoc
    bannerNeedBle.value = !needsLoc && needsBle
    // When everything is granted, the function returns before touching bleLocationBanner.
    if (!needsLoc && !needsBle) return
    bleLocationBanner.value = true
    // The one-second pause leaves the banner on screen before the system dialog opens.
    delay(1000)
    when {
        needsLoc -> locSingleLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> blePermissionsLauncher.launch(bleRuntimePermissions)
    }
}
