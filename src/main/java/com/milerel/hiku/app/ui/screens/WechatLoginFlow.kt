/*
 * Runs a WeChat sign-in: the code is exchanged for a token and user profile, which are stored in
 * the shared AppState before the old account's data is swapped for the new one's. It then pulls
 * and saves a full sync, reports the device, loads messages and records consent. Any exception
 * thrown before the end becomes a localized authError, so onLoginSuccess is skipped.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.JPushReceiver
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t

/**
 * 微信登录完整流程
 *
 * 包含：登录 → 保存 token/用户信息 → 清空旧数据 → 拉取数据 → 上报设备 → 推送设备 token
 */
internal suspend fun wechatLoginFlow(
    appState: AppState,
    code: String,
    ctx: Context,
    onLoginSuccess: () -> Unit,
    prefs: SharedPreferences,
    context: Context,
    agreedOnce: MutableState<Boolean>
) {
    appState.loading = true
    appState.authError = null

    try {
        val response = ApiService.wechatLogin(code, appState.language)
        // The token is installed before any later request in this flow.
        ApiService.setAuthToken(response.token)
        appState.authToken = response.token
        appState.userProfile = response.user
        // Name falls back in order: nickname, then email, then "User"; with a null nickname and
        // email "a@b" it is "a@b".
        appState.userName = response.user.nickname ?: response.user.email ?: "User"
        appState.userEmail = response.user.email ?: ""

        // 先清空旧账号数据，再加载新账号数据
        appState.clearUserData()
        appState.loadUserData(response.user.id)
        appState.loggedIn = true
        appState.save()
        appState.saveCurrentAccountToList("wechat")

        // 登录成功后立即触发完整同步
        SyncService.pullAllOnLogin(appState)

        // 保存同步后的账号数据
        appState.saveUserData(response.user.id)

        // 登录成功后上报设备信息 + 推送设备 token
        try { ApiService.reportDeviceInfo() } catch (_: Exception) {}
        // Unlike the device report above, a failure here reaches the catch blocks.
        JPushReceiver.reportPendingToken(ctx)

        // 登录成功后加载消息
        appState.loadMessages()

        // 登录成功 → 记录同意标志
        markAgreed(prefs, context, agreedOnce)

        onLoginSuccess()
    } catch (e: ApiError.ServerError) {
        appState.authError = t("invalid_credentials")
    } catch (e: ApiError.NetworkError) {
        appState.authError = t("network_error_please_check_your_connection")
    } catch (e: ApiError.Unauthorized) {
        appState.authError = t("invalid_credentials")
    } catch (e: Exception) {
        // A null or blank message uses the generic login_failed text.
        appState.authError = e.message?.takeIf { it.isNotBlank() } ?: t("login_failed")
    } finally {
        // Runs on success and on every failure, so loading never stays set.
        appState.loading = false
    }
}
