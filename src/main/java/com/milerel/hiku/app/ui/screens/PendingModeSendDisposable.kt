/*
 * Compose effect disposal that cancels whatever job is pending in the shared state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class PendingModeSendDisposable(
    private val pendingModeSend: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingModeSend.value?.cancel()
        // Clearing the slot leaves no cancelled job behind.
        pendingModeSend.value = null
    }
}
