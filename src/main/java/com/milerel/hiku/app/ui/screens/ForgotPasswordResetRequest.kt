/*
 * Requests a password-reset code for the stored email in the app's language. On success it moves
 * the flow to step 2 and starts a 60-second countdown.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t

internal suspend fun resetPasswordRequest(
    appState: AppState,
    email: MutableState<String>,
    step: MutableIntState,
    countdown: MutableIntState,
    errorMsg: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        ApiService.resetPasswordSendCode(email.value, appState.language)
        step.intValue = 2
        countdown.intValue = 60
    } catch (e: ApiError.ServerError) {
        errorMsg.value = e.msg
    } catch (e: Exception) {
        // Other failures show the exception's own message and fall back to localized text only
        // when that message is null.
        errorMsg.value = e.message ?: t("send_failed")
    } finally {
        loading.value = false
    }
}
