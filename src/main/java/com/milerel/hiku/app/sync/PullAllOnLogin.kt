/*
 * Sets serverUnreachable for four seconds while suspending the caller, then clears it.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState
import kotlinx.coroutines.delay

internal suspend fun pullAllOnLoginFailedWork(appState: AppState) {
    appState.serverUnreachable = true
    delay(4000)
    appState.serverUnreachable = false
}
