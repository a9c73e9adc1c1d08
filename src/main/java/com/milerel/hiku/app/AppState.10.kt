package com.milerel.hiku.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.device.clearAllDeviceParams
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(application: Application) : AndroidViewModel(application) {

    private val savedAccounts = SnapshotStateList<SavedAccount>()

    val prefs: SharedPreferences = application.getSharedPreferences("hiku_prefs", Context.MODE_PRIVATE)

    var avatarBytes by mutableStateOf<ByteArray?>(null)

    companion object {
        // Shared handle to the app-wide state
        @JvmStatic
        lateinit var instance: AppState
    }

    fun verifyCode(email: String, code: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val data = ApiService.verifyCode(email, code)
                // A response without a temp token counts as a failure.
                val tempToken = data.tempToken ?: throw Exception("No temp token")
                onSuccess(tempToken)
            } catch (e: ApiError.ServerError) {
                onError(e.msg)
            } catch (e: Exception) {
                // Falls back to a localized message when the exception has none.
                onError(e.message ?: t("verification_failed"))
            } finally {
                setLoading(false)
            }
        }
    }

    fun register(email: String, nickname: String, password: String, tempToken: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val data = ApiService.register(email, nickname, password, tempToken)
                // Sets the token on ApiService first, so the server calls that follow carry it.
                ApiService.setAuthToken(data.token)
                setAuthToken(data.token)
                setUserProfile(data.user)
                // Display name falls back from nickname to email, then "User".
                setUserName(data.user.nickname ?: data.user.email ?: "User")
                setUserEmail(data.user.email ?: "")
                setLoggedIn(true)
                save()

                // Pull devices from server
                SyncService.pullDevices(this@AppState)

                // Download avatar if available
                data.user.avatarUrl?.let { url ->
                    if (url.isNotEmpty()) {
                        downloadAvatarFromUrl(url)
                    }
                }
                // 报告设备信息 + 重试注册中未成功的推送 Token
                try {
                    // A failed device-info report does not fail registration.
                    ApiService.reportDeviceInfo()
                } catch (e: Exception) { /* ignore */ }
                JPushReceiver.reportPendingToken(getApplication())
                loadMessages()

                // A failure in any step above goes to onError, even though the session was already
                // saved.
                onSuccess()
            } catch (e: ApiError.ServerError) {
                onError(e.msg)
            } catch (e: Exception) {
                onError(e.message ?: t("registration_failed"))
            } finally {
                setLoading(false)
            }
        }
    }

    fun logout() {
        // 清除当前用户 scoped 缓存
        val uid = userId
        // A non-positive id skips the scoped cleanup; the shared session state below is cleared
        // either way.
        if (uid > 0) {
            // Per-user keys are prefixed by user id, so for uid 42 this removes "u42_devices",
            // "u42_favorites" and so on.
            val p = "u${uid}_"
            prefs.edit()
                .remove("${p}devices")
                .remove("${p}favorites")
                .remove("${p}userName")
                .remove("${p}avatarBase64")
                .apply()
            // 清内存中的设备参数
            clearAllDeviceParams()
            // 重新写入 savedAccounts 中该账号的条目
            val idx = savedAccounts.indexOfFirst { it.id == uid }
            if (idx >= 0) {
                val old = savedAccounts[idx]
                // Replaces the entry with a new instance that has the same fields; an indexed set
                // on a SnapshotStateList notifies observers of the list.
                savedAccounts[idx] = SavedAccount(old.id, old.email, old.nickname, old.avatarBytes, old.authProvider, old.lastUsedAt)
            }
            persistSavedAccounts()
        }
        clearUserData()
        setAuthToken(null)
        setUserProfile(null)
        setUserEmail("")
        setLoggedIn(false)
        // 登出后显示账号选择页
        setShowAccountSelect(savedAccounts.isNotEmpty())
        ApiService.setAuthToken(null)
        prefs.edit().remove("authToken").apply()
    }

    // ========== Profile & Avatar ==========

    fun updateProfile(nickname: String? = null, lang: String? = null, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            updateProfileRequest(nickname, lang, onSuccess, onError)
        }
    }

    fun uploadAvatar(bytes: ByteArray, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            uploadAvatarRequest(bytes, onSuccess, onError)
        }
    }

    private suspend fun downloadAvatarFromUrl(url: String) {
        // Runs the download on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            downloadAvatarData(url, this@AppState)
        }
    }

}
