/*
 * Waits five seconds, then finalises a pending account deletion and hides the undo toast.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState

internal suspend fun accountSelectRowDismissDelay(
    pendingDeleteAccount: MutableState<AppState.SavedAccount?>,
    appState: AppState,
    showUndoToast: MutableState<Boolean>,
) {
    kotlinx.coroutines.delay(5_000)
    // The pending value is read after the wait, so an undo that set it to null during the delay
    // skips removal. If the coroutine is cancelled during the delay, none of these steps run.
    pendingDeleteAccount.value?.let(appState::removeSavedAccount)
    pendingDeleteAccount.value = null
    showUndoToast.value = false
}
