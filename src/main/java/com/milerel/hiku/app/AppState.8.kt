package com.milerel.hiku.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import com.milerel.hiku.app.device.initDeviceParams
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService

class AppState(application: Application) : AndroidViewModel(application) {

    val prefs: SharedPreferences = application.getSharedPreferences("hiku_prefs", Context.MODE_PRIVATE)

    companion object {
        @JvmStatic
        lateinit var instance: AppState
    }

private suspend fun validateToken(token: String) {
        try {
            val profile = ApiService.getProfile()
            initDeviceParams(getApplication(), profile.id)
            val hasLegacy = prefs.getString("devices", null) != null
            val hasNew = prefs.getString("u${profile.id}_devices", null) != null
            // Per-user data loads only when the "u<id>_devices" key exists and the legacy
            // "devices" key does not.
            if (hasNew && !hasLegacy) {
                loadUserData(profile.id)
            }
            loadControlFavoriteCache(profile.id)
            authToken = token
            userProfile = profile
            // The display name falls back from nickname to email to "User".
            userName = profile.nickname ?: profile.email ?: "User"
            userEmail = profile.email ?: ""
            isLoggedIn = true
            save()
            // Sync devices and favorites with the cloud
            SyncService.pullDevices(this@AppState)
            SyncService.refreshFavorites(this@AppState)
            // Fetch avatar from URL
            profile.avatarUrl?.let { url ->
                if (url.isNotEmpty()) downloadAvatarFromUrl(url)
            }
            // A failed device-info report is ignored so it cannot cancel the login already
            // completed.
            try { ApiService.reportDeviceInfo() } catch (_: Exception) {}
            // JPush: report pending token
            JPushReceiver.reportPendingToken(getApplication())
            loadMessages()
            // Check account deletion status
            try {
                // If the status call fails, the deletion fields keep their previous values.
                val status = ApiService.getAccountStatus()
                isDeletionPending = status.status == "pending"
                deletionDaysRemaining = status.daysRemaining ?: 0
                deletionDeadline = status.deadlineTs
            } catch (_: Exception) {}
            // Returning here keeps a successful validation from running the fallback below.
            return
        } catch (_: ApiError.Unauthorized) {
            // A rejected token is dropped from storage and from ApiService, and the session stays
            // logged out instead of reaching the offline fallback.
            prefs.edit().remove("authToken").apply()
            ApiService.setAuthToken(null)
            return
        } catch (_: Exception) {
        }
        // Any other failure keeps the stored session
        authToken = token
        ApiService.setAuthToken(token)
        userName = prefs.getString("userName", "User") ?: "User"
        isLoggedIn = true
    }

}
