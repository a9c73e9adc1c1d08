/*
 * Signs in with a Google ID token and, on success, puts the returned token and profile into the
 * app state, then runs follow-up work before calling the success callback. Loading is switched on
 * at the start and off in the finally block, and the auth error is cleared first so only this
 * attempt's message remains. Known API errors become translated messages, while any other
 * exception shows its own message or a generic one.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t

internal suspend fun googleSignInLogin(
        appState: AppState,
        idToken: String,
        context: android.content.Context,
        onLoginSuccess: () -> Unit,
        prefs: android.content.SharedPreferences,
        agreedOnce: androidx.compose.runtime.MutableState<Boolean>
    ) {
        appState.setLoading(true)
        appState.setAuthError(null)

        try {
            val data =
                    com.milerel.hiku.app.network.ApiService.googleLogin(
                            idToken,
                            appState.getLanguage()
                    )

            com.milerel.hiku.app.network.ApiService.setAuthToken(data.token)
            appState.setAuthToken(data.token)
            appState.setUserProfile(data.user)

            // The display name falls back from nickname to email to "User", so with both null it
            // is "User" and the stored email becomes an empty string.
            val userName = data.user.nickname ?: data.user.email ?: "User"
            appState.setUserName(userName)
            appState.setUserEmail(data.user.email ?: "")
            appState.clearUserData()
            appState.loadUserData(data.user.id)
            appState.setLoggedIn(true)
            appState.save()

            appState.saveCurrentAccountToList("google")

            // 同步逻辑
            com.milerel.hiku.app.sync.SyncService.pullAllOnLogin(appState)
            appState.saveUserData(data.user.id)

            // 上报设备信息和推送信息
            try {
                // A failed device report is ignored here, so it cannot stop the login from
                // finishing.
                com.milerel.hiku.app.network.ApiService.reportDeviceInfo()
            } catch (e: Exception) {
                // 忽略上报错误
            }

            com.milerel.hiku.app.JPushReceiver.reportPendingToken(context)
            appState.loadMessages()
            markAgreed(prefs, context, agreedOnce)
            onLoginSuccess()
        } catch (e: com.milerel.hiku.app.network.ApiError.ServerError) {
            appState.setAuthError(t("invalid_credentials"))
        } catch (e: com.milerel.hiku.app.network.ApiError.NetworkError) {
            appState.setAuthError(t("network_error_please_check_your_connection"))
        } catch (e: com.milerel.hiku.app.network.ApiError.Unauthorized) {
            appState.setAuthError(t("invalid_credentials"))
        } catch (e: Exception) {
            // A null message and a blank message both fall back to the login_failed text.
            appState.setAuthError(e.message?.ifBlank { t("login_failed") } ?: t("login_failed"))
        } finally {
            appState.setLoading(false)
        }
    }
