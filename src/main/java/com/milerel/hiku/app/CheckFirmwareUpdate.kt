/*
 * Fetches the latest production firmware for the device's model, plus test-channel firmware for
 * admin or test users, then publishes the results on the main thread. Results are applied only if
 * the user id and check generation still match, so an outdated check cannot overwrite a newer one.
 * The checking flag is cleared in finally, even on failure or cancellation.
 */
package com.milerel.hiku.app

import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun checkFirmwareUpdate(deviceId: String, state: AppState, requestUserId: Int, requestGeneration: Int) {
    try {
        val session = BleService.sessionFor(deviceId)
        val modelNumber = session?.modelNumber ?: ""
        val fw = ApiService.getLatestFirmware(modelNumber, ApiService.FirmwareChannel.PRODUCTION)
        val testFw = if (state.isAdmin || state.isTest) {
            ApiService.getLatestFirmware(modelNumber, ApiService.FirmwareChannel.TEST)
        } else null
        withContext(Dispatchers.Main) {
            // Only apply results if the user and the check request are still current
            if (requestUserId == state.userId && requestGeneration == state.firmwareCheckGeneration) {
                state.firmwareUpdateInfo = fw
                state.testFirmwareInfo = testFw
                state.firmwareUpdateDeviceId = deviceId
                state.hasFirmwareUpdate = state.hasFirmwareUpdateForDevice(deviceId)
                state.checkingFirmware = false
            }
        }
    } catch (e: Exception) {}
    finally {
        // NonCancellable lets this cleanup switch to the main thread even after the coroutine was
        // cancelled.
        withContext(NonCancellable + Dispatchers.Main) {
            if (requestGeneration == state.firmwareCheckGeneration) {
                state.checkingFirmware = false
            }
        }
    }
}
