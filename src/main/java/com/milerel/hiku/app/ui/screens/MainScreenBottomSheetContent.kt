/*
 * Puts the login screen inside a height-capped box for the main screen's bottom sheet. It turns
 * each login callback into writes on the caller's showLogin and showRegister flags.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState

@Composable
fun ColumnScope.MainScreenBottomSheetContent(
        screenHeight: Int,
        appState: AppState,
        isDark: Boolean,
        showLogin: MutableState<Boolean>,
        showRegister: MutableState<Boolean>
) {
    // The cap is 85% of screenHeight, read as dp, so a screenHeight of 800 gives at most 680dp.
    Box(
            modifier = Modifier.heightIn(max = (screenHeight * 0.85f).dp),
            contentAlignment = Alignment.TopStart
    ) {
        // Skip and success both only hide login. The email path also shows register in the same
        // callback, so the caller swaps one view for the other.
        LoginScreen(
                appState = appState,
                isDark = isDark,
                onSkip = { showLogin.value = false },
                onLoginSuccess = { showLogin.value = false },
                onUseEmail = {
                    showLogin.value = false
                    showRegister.value = true
                },
                isSheetMode = false
        )
    }
}
