package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel

import kotlinx.coroutines.delay

/**
 * Waits out the undo window, then hides the pending message (if any is still
 * pending) and clears the pending-delete state.
 */
internal suspend fun finishPendingDelete(
    pendingDeleteMsgId: MutableState<Int?>,
    appState: AppState,
    pendingDeleteMsg: MutableState<MessageModel?>,
    showUndoToast: MutableState<Boolean>,
) {
    // The undo window is five seconds; cancelling this coroutine here skips everything below.
    delay(5_000)
    // The id is read after the wait, so an undo that cleared it hides nothing.
    pendingDeleteMsgId.value?.let { appState.hideMessage(it) }
    pendingDeleteMsgId.value = null
    pendingDeleteMsg.value = null
    showUndoToast.value = false
}
