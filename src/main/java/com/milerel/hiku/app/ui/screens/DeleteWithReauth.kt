/*
 * Deletes the account through the third-party branch by sending an apple_id_token field instead of
 * a code. On success it sets step to DONE and calls onDeleted; on failure it shows a toast.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

private suspend fun deleteWithReauth(
    onDeleted: () -> Unit,
    step: androidx.compose.runtime.MutableState<DeleteStep>,
    toastMsg: androidx.compose.runtime.MutableState<String>,
    showToast: androidx.compose.runtime.MutableState<Boolean>,
    loading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        ApiService.deleteAccount(mapOf("apple_id_token" to "reauth"))
        step.value = DeleteStep.DONE
        onDeleted()
    } catch (e: Exception) {
        toastMsg.value = e.message ?: "Error"; showToast.value = true
    }
    // Cleared on both paths.
    loading.value = false
}
