/*
 * Cancels any pending mode-send job held in the shared state when the effect is disposed, then
 * clears that state to null.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class MusicContentScreenCancelPendingOnDispose(
    private val pendingModeSendDelegate: MutableState<Job?>,
) : DisposableEffectResult {

    override fun dispose() {
        pendingModeSendDelegate.value?.cancel()
        pendingModeSendDelegate.value = null
    }
}
