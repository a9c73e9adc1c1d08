/*
 * Passes every argument except tabActivatedVersion unchanged to sendBLE, but only after
 * ControlModeEntryRules.activateMode approves; otherwise it returns without sending anything.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.milerel.hiku.app.DeviceModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Send the music tab's current mode when the tab activation rules allow it.
internal suspend fun sendModeIfActivated(
    tabActivatedVersion: Int,
    isOnScreen: Boolean,
    modeSendScope: CoroutineScope,
    doSend: (Int) -> Unit,
    currentIndex: MutableIntState,
    pendingModeSend: MutableState<Job?>,
    targetDevice: DeviceModel?,
    deviceId: String?,
    latestModeSend: State<(Int) -> Unit>
) {
    // The decision depends only on the tab activation version and on-screen state, never on the
    // device or the selected index.
    if (ControlModeEntryRules.activateMode(tabActivatedVersion, isOnScreen)) {
        // Arguments are positional, so their order must match sendBLE's parameters.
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
