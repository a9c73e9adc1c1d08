/*
 * Moves a pending auth error from AppState into errorMsg, clears it so it is consumed once, then
 * raises loginError.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState

internal suspend fun checkAuthError(
    appState: AppState,
    errorMsg: MutableState<String>,
    loginError: MutableState<Boolean>
) {
    val authError = appState.authError
    if (authError != null) {
        errorMsg.value = authError
        appState.authError = null
        loginError.value = true
    }
}
