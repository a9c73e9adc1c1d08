/*
 * Sends the email, new password and temporary token to the server and reports the outcome through
 * state holders owned by the caller: the success flag if the call completes, otherwise an error
 * message.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService

internal suspend fun resetPassword(
    email: MutableState<String>,
    newPwd: MutableState<String>,
    tempToken: MutableState<String>,
    success: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // Server errors show the server's own text; other exceptions use their message or a translated
    // default, and loading clears on every path.
    try {
        ApiService.resetPassword(email.value, newPwd.value, tempToken.value)
        success.value = true
    } catch (e: ApiError.ServerError) { errorMsg.value = e.msg }
    catch (e: Exception) { errorMsg.value = e.message ?: t("reset_failed") }
    finally { loading.value = false }
}
