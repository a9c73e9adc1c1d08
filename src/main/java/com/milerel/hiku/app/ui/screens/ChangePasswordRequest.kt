/*
 * Sends a password change using the values held in the state holders and writes the outcome back
 * into them for the screen to observe.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t

internal suspend fun changePasswordRequest(
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    success: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        ApiService.changePassword(oldPwd.value, newPwd.value)
        success.value = true
    } catch (e: ApiError.ServerError) {
        errorMsg.value = e.msg
    } catch (e: Exception) {
        errorMsg.value = t("update_failed_1")
    } finally {
        // Runs on every outcome, so the loading flag clears even after a failure.
        loading.value = false
    }
}
