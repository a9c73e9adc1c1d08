/*
 * Checks a reset code with the server; on success it stores the returned temporary token and moves
 * the step state to 3, otherwise it fills the error message.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService

internal suspend fun verifyResetCode(
    email: MutableState<String>,
    code: MutableState<String>,
    tempToken: MutableState<String>,
    step: MutableIntState,
    errorMsg: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // Token and step change only when the call returns; on any error the step stays as it was, and
    // loading clears either way.
    try {
        val token = ApiService.resetPasswordVerifyCode(email.value, code.value)
        tempToken.value = token
        step.intValue = 3
    } catch (e: ApiError.ServerError) { errorMsg.value = e.msg }
    catch (e: Exception) { errorMsg.value = e.message ?: t("verification_failed") }
    finally { loading.value = false }
}
