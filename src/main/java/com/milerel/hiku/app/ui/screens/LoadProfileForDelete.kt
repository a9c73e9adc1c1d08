/*
 * Fetches the profile before deletion and fills in the user's auth methods and a masked email for
 * the verification screen. It then advances step to VERIFY_METHOD; on failure it shows a toast and
 * leaves step unchanged.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

private suspend fun loadProfileForDelete(
    authTypes: androidx.compose.runtime.MutableState<List<String>>,
    maskedEmail: androidx.compose.runtime.MutableState<String>,
    step: androidx.compose.runtime.MutableState<DeleteStep>,
    toastMsg: androidx.compose.runtime.MutableState<String>,
    showToast: androidx.compose.runtime.MutableState<Boolean>,
    loading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val profile = ApiService.getProfile()
        // A null method list becomes empty.
        authTypes.value = profile.authMethods?.toList() ?: emptyList()
        val em = profile.email ?: ""
        // Show only the first character of the local part
        if (em.contains("@")) {
            val parts = em.split("@")
            maskedEmail.value = (parts[0].take(1) + "***" + "@" + parts[1])
        }
        step.value = DeleteStep.VERIFY_METHOD
    } catch (e: Exception) {
        toastMsg.value = e.message ?: "Error"; showToast.value = true
    }
    loading.value = false
}
