/*
 * Restores the account on the server, then clears the deletion fields in AppState.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

suspend fun restoreAccountAndClearDeletion(appState: AppState) {
    try {
        ApiService.restoreAccount()
    } catch (e: Exception) {
        // If the server call throws, the local deletion state stays unchanged.
        return
    }

    try {
        appState.isDeletionPending = false
        appState.deletionDaysRemaining = 0
        appState.deletionDeadline = null
    } catch (e: Exception) {
    }
}
