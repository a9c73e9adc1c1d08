/*
 * Gives the brake-mode screen small accessors over Compose state holders, plus the steps that
 * push, save and sync a chosen brake mode. sendBLE sends only while the applied flag is set and
 * BLE reports ready, checking by model when one is known and by id otherwise. persistParams
 * records the current index before saving, and syncBrakeMode queues a single mode, picked by
 * index, for sync.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.DeviceAllParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.sync.SyncService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Small state readers and writers, the device readiness check,
// the delayed BLE send helper, and the parameter persistence and sync helpers.

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun currentIndex(state: MutableIntState): Int = state.intValue

private fun setEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun isEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setApplied(state: MutableState<Boolean>, applied: Boolean) {
    state.value = applied
}

private fun isApplied(state: MutableState<Boolean>): Boolean = state.value

/**
 * When a model is given, it is checked instead of the id.
 */
internal fun readyForThisDevice(deviceModel: DeviceModel?, deviceId: String): Boolean =
    if (deviceModel != null) BleService.isDeviceReady(deviceModel) else BleService.isDeviceReady(deviceId)

internal fun modeOf(params: DeviceAllParams, i: Int) = params.brakeModes[i]

/**
 * Sends at once when applied and ready. Otherwise it schedules up to three more checks, at about
 * 300, 800 and 1600 ms after the call, and sends at the first one that passes. The default index
 * is read at call time, so a later change to currentIndex does not change what a retry sends.
 */
internal fun sendBLE(
    sendFn: (Int) -> Unit,
    currentIndex: MutableIntState,
    isApplied: MutableState<Boolean>,
    deviceModel: DeviceModel?,
    deviceId: String,
    index: Int = currentIndex.intValue
) {
    // While the mode is not applied, nothing is sent now and no retry is scheduled.
    if (!isApplied.value) return
    if (!readyForThisDevice(deviceModel, deviceId)) {
        // Retry the send with escalating delays until the device is ready.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300L)
            // Applied is checked again because it may have been cleared during the wait.
            if (isApplied.value && readyForThisDevice(deviceModel, deviceId)) {
                sendFn(index)
                return@launch
            }
            delay(500L)
            if (isApplied.value && readyForThisDevice(deviceModel, deviceId)) {
                sendFn(index)
                return@launch
            }
            delay(800L)
            // If this last check also fails, the send is dropped.
            if (isApplied.value && readyForThisDevice(deviceModel, deviceId)) {
                sendFn(index)
                return@launch
            }
        }
        // Returns without waiting, and the retries run later on the main thread.
        return
    }
    sendFn(index)
}

internal fun persistParams(
    params: DeviceAllParams,
    deviceId: String,
    currentIndex: MutableIntState
) {
    // Setting the index first means the saved params carry the last selected mode.
    params.lastBrakeIndex = currentIndex.intValue
    saveDeviceParams(deviceId, params)
}

internal fun syncBrakeMode(deviceId: String, params: DeviceAllParams, index: Int) {
    // An index outside brakeModes makes this lookup fail before anything is scheduled.
    SyncService.scheduleSync(deviceId, "brake", index, params.brakeModes[index])
}
