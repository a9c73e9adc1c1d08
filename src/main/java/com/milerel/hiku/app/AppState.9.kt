package com.milerel.hiku.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.device.initDeviceParams
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService
import kotlinx.coroutines.launch

// This file is an excerpt: part 9 of 12 of the AppState class. It holds the companion and the
// login and send-code flows, which run as coroutines in the view model scope. Members used here
// and declared in other parts:
//   val language: String
//   var loggedIn: Boolean
//   var userName: String
//   var userEmail: String
//   var userProfile: UserProfile
//   var authToken: String
//   var loading: Boolean
//   var authError: String?
//   fun saveUserData(uid: Int)
//   fun loadUserData(uid: Int)
//   fun clearUserData()
//   fun saveCurrentAccountToList(authProvider: String)
//   fun loadMessages()
//   suspend fun downloadAvatarFromUrl(url: String)
//   fun save()
class AppState(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Reading instance before it is assigned throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var instance: AppState
    }

    // Auth
    fun login(email: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // Clearing authError drops any message from an earlier attempt; loading is reset in
            // finally on every outcome.
            loading = true; authError = null
            try {
                val data = ApiService.login(email, password, language)
                // The token is set on ApiService before the device report, message load and device
                // pull below, which run after it.
                ApiService.setAuthToken(data.token)
                authToken = data.token
                userProfile = data.user
                // Display name falls back from nickname to email to "User".
                userName = data.user.nickname ?: data.user.email ?: "User"
                userEmail = data.user.email ?: ""
                // Clear previous user's data and load the new user's data
                clearUserData(); loadUserData(data.user.id)
                // loggedIn turns true only after the previous user's data is cleared and the new
                // user's data is loaded.
                loggedIn = true
                initDeviceParams(getApplication(), data.user.id)
                save()
                saveCurrentAccountToList("email")
                saveUserData(data.user.id)

                // Download avatar from server if available
                data.user.avatarUrl?.takeIf { it.isNotEmpty() }?.let { downloadAvatarFromUrl(it) }

                // Report device info after login; failures are ignored
                try { ApiService.reportDeviceInfo() } catch (_: Exception) {}

                // Report any pending JPush token
                JPushReceiver.reportPendingToken(getApplication())

                // Load messages
                loadMessages()

                // Pull devices from server
                SyncService.pullDevices(this@AppState)

                // Runs only if no step above threw; otherwise the catches below set authError.
                onSuccess()
            } catch (e: ApiError.ServerError) {
                authError = t("invalid_credentials")
            } catch (e: ApiError.NetworkError) {
                authError = t("network_error_please_check_your_connection")
            } catch (e: ApiError.Unauthorized) {
                // Unauthorized shows the same text as ServerError.
                authError = t("invalid_credentials")
            } catch (e: Exception) {
                authError = e.message?.takeIf { it.isNotBlank() } ?: t("login_failed")
            } finally { loading = false }
        }
    }

    fun sendCode(email: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            loading = true
            // If onSuccess throws, the catches below pass its message to onError.
            try { ApiService.sendCode(email); onSuccess() }
            catch (e: ApiError.ServerError) { onError(e.msg) }
            catch (e: Exception) { onError(e.message ?: t("network_error")) }
            finally { loading = false }
        }
    }

}
