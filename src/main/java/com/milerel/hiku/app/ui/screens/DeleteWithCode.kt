/*
 * Deletes the account with the user's emailed code, then sets step to DONE and calls onDeleted;
 * any exception's message (or "Error") is shown as a toast instead.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

private suspend fun deleteWithCode(
    onDeleted: () -> Unit,
    code: androidx.compose.runtime.MutableState<String>,
    step: androidx.compose.runtime.MutableState<DeleteStep>,
    toastMsg: androidx.compose.runtime.MutableState<String>,
    showToast: androidx.compose.runtime.MutableState<Boolean>,
    loading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        ApiService.deleteAccount(mapOf("code" to code.value))
        step.value = DeleteStep.DONE
        onDeleted()
    } catch (e: Exception) {
        toastMsg.value = e.message ?: "Error"; showToast.value = true
    }
    // Reached on both success and failure, so the caller's loading flag clears either way.
    loading.value = false
}
