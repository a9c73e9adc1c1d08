/*
 * Suspends two seconds before calling checkAppUpdate; cancellation during the delay skips the
 * check.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.AppState
import kotlinx.coroutines.delay

internal suspend fun checkAppUpdateAfterDelay(appState: AppState) {
    delay(2000)
    appState.checkAppUpdate()
}
