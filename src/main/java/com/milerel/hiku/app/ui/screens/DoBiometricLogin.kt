/*
 * Unlocks a saved session with biometrics: once BiometricHelper succeeds, the token saved under
 * "authToken" in "app_prefs" goes to ApiService and AppState, the profile is fetched, and AppState
 * is refilled and saved before onLoginSuccess runs. Every failure only sets errorMsg and returns.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.BiometricHelper
import com.milerel.hiku.app.t
import com.milerel.hiku.app.network.ApiService

internal suspend fun doBiometricLogin(
    context: Context,
    appState: AppState,
    onLoginSuccess: () -> Unit,
    biometricLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
) {
    val success = BiometricHelper.authenticate(context)
    // Cleared before any branch, so biometricLoading is false on every path that follows the
    // prompt's result.
    biometricLoading.value = false
    if (!success) {
        errorMsg.value = t("biometric_authentication_failed")
        return
    }
    val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    val savedToken = prefs.getString("authToken", null)
    if (savedToken.isNullOrBlank()) {
        errorMsg.value = t("please_sign_in_with_password_first")
        return
    }
    ApiService.setAuthToken(savedToken)
    appState.setAuthToken(savedToken)
    // getProfile runs with the token set just above; if it throws, the token stays set but
    // setLoggedIn(true) and onLoginSuccess are never reached.
    try {
        val profile = ApiService.getProfile()
        appState.setUserProfile(profile)
        val name = profile.nickname ?: profile.email ?: "User"
        appState.setUserName(name)
        appState.setUserEmail(profile.email ?: "")
        appState.clearUserData()
        appState.loadUserData(profile.id)
        appState.setLoggedIn(true)
        appState.save()
        onLoginSuccess()
    } catch (e: Exception) {
        errorMsg.value = t("biometric_login_failed")
    }
}
