/*
 * Pushes the edited nickname to the profile when a disposable effect ends, discarding both success
 * and error results.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState

private class AccountSettingsNicknameDisposable(
    private val appState: AppState,
    private val nickname: MutableState<String>
): DisposableEffectResult {
    override fun dispose() {
        // Blank or whitespace-only text skips the update, and "  Ann " is sent as "Ann".
        nickname.value.trim().takeIf { it.isNotEmpty() }?.let { current ->
            appState.updateProfile(current, onSuccess = { }, onError = { })
        }
    }
}
