/*
 * Consumes pendingOpenMessages once, scheduling the messages view through PopupGate and then
 * clearing the flag so repeat calls do nothing.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ui.PopupGate

internal fun openPendingMessages(appState: AppState, showMessages: MutableState<Boolean>) {
    if (appState.pendingOpenMessages) {
        PopupGate.schedule { showMessages.value = true }
        appState.pendingOpenMessages = false
    }
}
