/*
 * Sends mode idx once the device is ready, checking after waits of 300, 500 and 800 ms (1.6 s in
 * all). If the device is never ready, nothing is sent.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.State
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import kotlinx.coroutines.delay

internal suspend fun sendBle(
    deviceId: String,
    idx: Int,
    targetDevice: DeviceModel?,
    latestModeSend: State<(Int) -> Unit>
) {
    for (delayMs in listOf(300L, 500L, 800L)) {
        delay(delayMs)
        if (isReadyForThisDevice(targetDevice, deviceId)) {
            // Readiness alone ends the retries, so an active playlist skips this send for good.
            if (!BleService.isPlaylistPlaybackActive(deviceId)) latestModeSend.value(idx)
            return
        }
    }
}
