package com.milerel.hiku.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.milerel.hiku.app.ui.screens.AccountSelectScreen
import com.milerel.hiku.app.ui.screens.LoginScreen
import com.milerel.hiku.app.ui.screens.MainScreen
import com.milerel.hiku.app.ui.screens.RegisterScreen
import com.milerel.hiku.app.ui.screens.SplashScreen
import com.milerel.hiku.app.ui.theme.AppTheme

/** The splash stays until AppState reports it done (at least 3.6 s, session restored). */
fun shouldShowSplash(splashDone: Boolean, isLoggedIn: Boolean): Boolean = !splashDone

/** Runs once the splash is over with no one logged in: the login screen takes over. */
fun performLogin(context: Context, isLoading: (Boolean) -> Unit) {
    isLoading(false)
}

/**
 * What the activity shows: the splash, the account switcher, login or register while logged out,
 * and the main host once logged in.
 */
@Composable
fun AppContent(
    showSplash: Boolean,
    isLoading: Boolean,
    onLoginClick: () -> Unit,
    effectiveDarkTheme: Boolean,
    showLoginScreen: Boolean
) {
    // The activity's own AppState (MainActivity's viewModels()).
    val appState: AppState = viewModel()
    var showRegister by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(AppTheme.pageBg(effectiveDarkTheme))) {
        when {
            showSplash -> SplashScreen(effectiveDarkTheme)
            appState.showAccountSelect -> AccountSelectScreen(
                appState = appState,
                dark = effectiveDarkTheme,
                onRelogin = { appState.showAccountSelect = false },
                onOtherAccount = { appState.showAccountSelect = false },
                onSwitch = { accountId, _ ->
                    val account = appState.savedAccounts.firstOrNull { it.id.toString() == accountId }
                    if (account == null) appState.showAccountSelect = false
                    else appState.switchAccount(
                        account,
                        onNeedLogin = { appState.showAccountSelect = false },
                        onDone = { appState.showAccountSelect = false }
                    )
                }
            )
            showLoginScreen && isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Kept through the register screen's "Joining Hiku..." after the login, until its onSuccess.
            showRegister -> RegisterScreen(
                appState = appState,
                isDark = effectiveDarkTheme,
                onSuccess = { showRegister = false },
                onBack = { showRegister = false }
            )
            showLoginScreen -> LoginScreen(
                appState = appState,
                isDark = effectiveDarkTheme,
                onLoginSuccess = onLoginClick,
                onUseEmail = { showRegister = true },
                isSheetMode = false,
                showCloseButton = false
            )
            else -> MainScreen(appState)
        }
    }
}
