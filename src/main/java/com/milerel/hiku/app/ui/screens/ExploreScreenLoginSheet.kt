/*
 * Renders the Explore screen's login sheet with LoginScreen and no close button; after login the
 * callback sets the shared showLoginSheetState flag to false, which closes the sheet, then asks
 * AppState to refetch the user's creations and favorites.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState

internal class ExploreScreenLoginSheet(
    private val appState: AppState,
    private val isDark: Boolean,
    private val showLoginSheetState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        LoginScreen(
            appState,
            isDark,
            {
                // Close the sheet and refresh the user's data after logging in.
                showLoginSheetState.value = false
                appState.fetchMyCreations()
                appState.fetchMyFavorites()
            },
            showCloseButton = false,
        )
    }
}
