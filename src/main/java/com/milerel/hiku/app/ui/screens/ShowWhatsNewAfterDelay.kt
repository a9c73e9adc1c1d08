/*
 * Suspends 800 ms, then either opens the what's-new popup or reports it finished right away.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.ui.PopupGate
import kotlinx.coroutines.delay

internal suspend fun showWhatsNewAfterDelay(
    context: Context,
    showWhatsNew: MutableState<Boolean>,
    whatsNewFinished: MutableState<Boolean>,
) {
    delay(800)
    if (WhatsNewProvider.shouldShow(context)) {
        // The gate is told and the shown mark stored before the popup state turns true.
        PopupGate.whatsNewWillShow()
        WhatsNewProvider.markShown(context)
        showWhatsNew.value = true
    } else {
        whatsNewFinished.value = true
    }
}
