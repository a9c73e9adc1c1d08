/*
 * Sends the deletion code and moves to EMAIL_CODE, or shows the error as a toast.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t

private suspend fun sendCodeForDelete(
    toastMsg: androidx.compose.runtime.MutableState<String>,
    showToast: androidx.compose.runtime.MutableState<Boolean>,
    step: androidx.compose.runtime.MutableState<DeleteStep>
) {
    try {
        ApiService.sendDeleteCode()
        toastMsg.value = t("code_sent"); showToast.value = true
        // Set only after the send succeeds, so a failure keeps the current step.
        step.value = DeleteStep.EMAIL_CODE
    } catch (e: Exception) {
        toastMsg.value = e.message ?: "Error"; showToast.value = true
    }
}
