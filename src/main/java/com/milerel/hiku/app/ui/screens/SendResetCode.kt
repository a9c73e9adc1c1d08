/*
 * Requests a reset code for the email in the app's current language, then sets the countdown to
 * 60.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.network.ApiService

internal suspend fun sendResetCode(
    appState: com.milerel.hiku.app.AppState,
    email: MutableState<String>,
    countdown: MutableIntState
) {
    ApiService.resetPasswordSendCode(email.value, appState.language)
    // Reached only if the request does not throw; its exceptions go to the caller.
    countdown.intValue = 60
}
