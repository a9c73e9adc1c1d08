/*
 * Waits one second, then launches the BLE permission request with the given runtime permission
 * array.
 */
package com.milerel.hiku.app.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.delay

private suspend fun requestBlePermissionsAfterDelay(
    blePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bleRuntimePermissions: Array<String>,
) {
    delay(1000L)
    blePermissionsLauncher.launch(bleRuntimePermissions)
}
