/*
 * Acts once, only after What's New finishes and the update check completes, showing the update
 * popup when one exists or else calling PopupGate.whatsNewWontShow.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ui.PopupGate

internal fun showAppUpdateAfterWhatsNew(
    appState: AppState,
    whatsNewFinished: MutableState<Boolean>,
    appUpdateSequenceHandled: MutableState<Boolean>,
    showAppUpdate: MutableState<Boolean>,
) {
    if (whatsNewFinished.value && appState.isAppUpdateCheckComplete && !appUpdateSequenceHandled.value) {
        // Set first, so later calls skip this block even when the other states stay unchanged.
        appUpdateSequenceHandled.value = true
        if (appState.hasAppUpdate) showAppUpdate.value = true
        else PopupGate.whatsNewWontShow()
    }
}
