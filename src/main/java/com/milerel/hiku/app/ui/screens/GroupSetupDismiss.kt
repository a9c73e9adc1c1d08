/*
 * Sends the master device's serial, alone in a list, to ApiService.syncGroup on the IO dispatcher,
 * then calls onDismiss after 1.5 seconds. If no device matches or the serial is blank, the sync is
 * skipped, and sync exceptions are swallowed so dismissal still happens.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun groupSetupDismiss(
    onDismiss: () -> Unit,
    appState: AppState,
    masterDeviceId: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        try {
            val sn = appState.devices
                .firstOrNull { it.id == masterDeviceId.value }
                ?.serialNumber?.takeIf(String::isNotBlank)
            if (sn != null) {
                ApiService.syncGroup("", "", listOf(sn))
            }
        } catch (_: Exception) { /* 同步失败不阻断退出 */ }
    }
    delay(1500)
    onDismiss()
}
