/*
 * Requests another deletion code and reports the result as a toast; it changes neither step nor
 * loading.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t

private suspend fun resendCode(
    toastMsg: androidx.compose.runtime.MutableState<String>,
    showToast: androidx.compose.runtime.MutableState<Boolean>
) {
    try { ApiService.sendDeleteCode(); toastMsg.value = t("code_sent"); showToast.value = true }
    catch (e: Exception) { toastMsg.value = e.message ?: "Error"; showToast.value = true }
}
