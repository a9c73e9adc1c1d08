package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams

/**
 * DEBUG-RIDEAU-BEGIN
 * DisposableEffect cleanup : si l'utilisateur quitte la page avec debug ON,
 * on remet debug OFF (persiste + send toggle).
 */
private class DebugToggleDisposable(
    private val deviceId: String,
    private val debugEnabled: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Acts only while debug is still on; leaving with it off writes and sends nothing.
        if (debugEnabled.value) {
            val p = loadDeviceParams(deviceId)
            // Only the debug flag changes; the other loaded params are saved back unchanged.
            p.debugEnabled = false
            saveDeviceParams(deviceId, p)
            BleService.sendDebugToggle(false, deviceId)
        }
    }
}
// DEBUG-RIDEAU-END
