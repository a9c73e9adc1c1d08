/*
 * Restores an account pending deletion, clearing local deletion state or toasting the error.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

internal suspend fun restoreAccountAction(
    appState: AppState,
    toastMsg: MutableState<String>,
    showToast: MutableState<Boolean>,
) = try {
    ApiService.restoreAccount()
    // Reached only if the request did not throw, so a failure leaves the local deletion flags
    // unchanged.
    appState.isDeletionPending = false
    appState.deletionDaysRemaining = 0
    appState.deletionDeadline = null
} catch (e: Exception) { accountSettingsToast(toastMsg, showToast, e.message ?: "Error") }
