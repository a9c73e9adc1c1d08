/*
 * Wraps a suspending check, meant to run as an effect, that passes all its captured screen state
 * straight to sendBLE when a reload has been requested.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milerel.hiku.app.DeviceModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Resends the current mode to the device after a forced reload while the screen is shown
internal class MusicContentReloadEffect(
    private val forceReloadVersion: Int,
    private val isOnScreen: Boolean,
    private val modeSendScope: CoroutineScope,
    private val doSend: (Int) -> Unit,
    private val currentIndex: MutableIntState,
    private val pendingModeSend: MutableState<Job?>,
    private val targetDevice: DeviceModel?,
    private val deviceId: String,
    private val latestModeSend: State<(Int) -> Unit>
) {
    suspend operator fun invoke(): Unit {
        // A version of zero counts as no reload, so the first run sends nothing; any nonzero
        // version sends only while the screen is showing.
        if (forceReloadVersion != 0 && isOnScreen) {
            // No mode index is passed here, unlike in the library sheet's play and track
            // callbacks.
            sendBLE(
                isOnScreen,
                modeSendScope,
                doSend,
                currentIndex,
                pendingModeSend,
                targetDevice,
                deviceId,
                latestModeSend
            )
        }
    }
}
