/*
 * Holds the app's screen-facing state as Compose snapshot values inside an AndroidViewModel, so
 * composables that read a property recompose when it changes. Most public properties delegate
 * their get and set to a private mutableStateOf. A few setters or methods also write to the
 * "hikuclock_prefs" SharedPreferences file: saved accounts as one JSON array, and per-user
 * devices, favorites, name and avatar under a "u<id>_" key prefix. saveUserData and loadUserData
 * mirror each other's keys and defaults, so a field added to one must be added to the other.
 * checkAppUpdate fills the update fields by comparing numeric version components.
 */
package com.milerel.hiku.app

import android.app.Application
import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppState(application: Application) : AndroidViewModel(application) {

    /**
     * Writing this backing state directly changes the language without the setter's calls to
     * setCurrentLanguage and AuthRepository.syncLanguage; its starting value is "ko".
     */
    internal val _language = mutableStateOf("ko")

    var language: String
        get() = _language.value
        set(value) {
            _language.value = value
            // The snapshot state is set first, so observers already hold the new value before the
            // global setter and server sync run.
            setCurrentLanguage(value)
            if (isLoggedIn && authToken != null) {
                // The server sync runs only when logged in with a non-null token. It uses a fresh
                // CoroutineScope rather than viewModelScope, so clearing the ViewModel does not
                // cancel it.
                CoroutineScope(Dispatchers.IO).launch { AuthRepository.syncLanguage(value) }
            }
        }

    /**
     * Only the exact code "en" counts; "ko" and any other value give false.
     */
    val isEnglish: Boolean get() = language == "en"

    /**
     * Read from prefs on every access, giving 0 when the key was never stored; nothing in this
     * class writes it.
     */
    val appLaunchCount: Int
        get() = prefs.getInt("appLaunchCount", 0)

    /**
     * Kept only in memory, so it resets with each new process, while lastRatingShownAt survives
     * restarts in prefs.
     */
    private var ratingShownThisSession = false

    fun markRatingShown() {
        ratingShownThisSession = true
        prefs.edit().putLong("lastRatingShownAt", System.currentTimeMillis()).apply()
    }

    // App Update Check
    private val hasAppUpdateState = mutableStateOf(false)

    var hasAppUpdate: Boolean
        get() = hasAppUpdateState.value
        /**
         * Only checkAppUpdate writes this, as it does the other three update properties.
         */
        private set(value) { hasAppUpdateState.value = value }

    private val latestAppVersionState = mutableStateOf<String?>(null)

    var latestAppVersion: String?
        get() = latestAppVersionState.value
        private set(value) { latestAppVersionState.value = value }

    private val appUpdateDownloadUrlState = mutableStateOf<String?>(null)

    var appUpdateDownloadUrl: String?
        get() = appUpdateDownloadUrlState.value
        private set(value) { appUpdateDownloadUrlState.value = value }

    private val isAppUpdateCheckCompleteState = mutableStateOf(false)

    var isAppUpdateCheckComplete: Boolean
        get() = isAppUpdateCheckCompleteState.value
        private set(value) { isAppUpdateCheckCompleteState.value = value }

    /**
     * All four results are reset before the network call, so readers never see a previous check's
     * answer while isAppUpdateCheckComplete is false. Any exception is swallowed and leaves the
     * update flags cleared.
     */
    suspend fun checkAppUpdate() {
        isAppUpdateCheckComplete = false
        hasAppUpdate = false
        latestAppVersion = null
        appUpdateDownloadUrl = null
        try {
            val update = ApiService.checkAppUpdate()
            // A debug suffix is stripped so "1.4.0-debug" compares as "1.4.0"; if reading the
            // build version throws, "1.0.0" is assumed.
            val currentVersion = try { BuildConfig.VERSION_NAME.replace("-debug", "") } catch (e: Exception) { "1.0.0" }
            // A response missing the version or the download URL is treated as no update.
            if (update != null && update.version != null && update.downloadUrl != null) {
                // Segments that are not integers are dropped, not zeroed, so "1.2.beta" parses to
                // [1, 2].
                val remote = update.version.split(".").mapNotNull { it.toIntOrNull() }
                val local = currentVersion.split(".").mapNotNull { it.toIntOrNull() }
                // The shorter list is padded with zeros, so remote "1.2.1" against local "1.2"
                // compares 1 with 0 at index 2.
                val maxLen = maxOf(remote.size, local.size)
                var lt: Boolean? = null
                for (i in 0 until maxLen) {
                    val r = remote.getOrElse(i) { 0 }
                    val l = local.getOrElse(i) { 0 }
                    // The first differing component decides the result, and the loop stops there;
                    // when all components are equal, lt stays null.
                    if (r != l) { lt = r > l; break }
                }
                // Only a strictly newer remote version sets the flags; equal or older versions
                // leave them false and null.
                if (lt == true) {
                    hasAppUpdate = true
                    latestAppVersion = update.version
                    appUpdateDownloadUrl = update.downloadUrl
                }
            }
        } catch (e: Exception) {
        } finally {
            // Runs on success, failure and no-update alike, so a waiting screen can always move
            // on.
            isAppUpdateCheckComplete = true
        }
    }

    // UI State
    private val isGridModeState = mutableStateOf(true)

    var isGridMode: Boolean
        get() = isGridModeState.value
        set(value) { isGridModeState.value = value }

    private val appearanceModeState = mutableStateOf(AppearanceMode.SYSTEM)

    var appearanceMode: AppearanceMode
        get() = appearanceModeState.value
        set(value) { appearanceModeState.value = value }

    private val splashDoneState = mutableStateOf(false)

    var splashDone: Boolean
        get() = splashDoneState.value
        set(value) { splashDoneState.value = value }

    private val isLoggedInState = mutableStateOf(false)

    /**
     * Together with authToken, this gates the language sync in the language setter.
     */
    var isLoggedIn: Boolean
        get() = isLoggedInState.value
        set(value) { isLoggedInState.value = value }

    // Account Deletion & Server Status
    private val isDeletionPendingState = mutableStateOf(false)

    var isDeletionPending: Boolean
        get() = isDeletionPendingState.value
        set(value) { isDeletionPendingState.value = value }

    private val deletionDaysRemainingState = mutableStateOf(0)

    var deletionDaysRemaining: Int
        get() = deletionDaysRemainingState.value
        set(value) { deletionDaysRemainingState.value = value }

    private val deletionDeadlineState = mutableStateOf<Long?>(null)

    var deletionDeadline: Long?
        get() = deletionDeadlineState.value
        set(value) { deletionDeadlineState.value = value }

    private val serverUnreachableState = mutableStateOf(false)

    var serverUnreachable: Boolean
        get() = serverUnreachableState.value
        set(value) { serverUnreachableState.value = value }

    private val locationPermissionGrantedState = mutableStateOf(false)

    var locationPermissionGranted: Boolean
        get() = locationPermissionGrantedState.value
        set(value) { locationPermissionGrantedState.value = value }

    // Auth
    private val showAccountSelectState = mutableStateOf(false)

    var showAccountSelect: Boolean
        get() = showAccountSelectState.value
        set(value) { showAccountSelectState.value = value }

    private val pendingLoginEmailState = mutableStateOf<String?>(null)

    var pendingLoginEmail: String?
        get() = pendingLoginEmailState.value
        set(value) { pendingLoginEmailState.value = value }

    private val pendingReauthProviderState = mutableStateOf<String?>(null)

    var pendingReauthProvider: String?
        get() = pendingReauthProviderState.value
        set(value) { pendingReauthProviderState.value = value }

    // Push notification navigation
    private val pendingOpenMessagesState = mutableStateOf(false)

    var pendingOpenMessages: Boolean
        get() = pendingOpenMessagesState.value
        set(value) { pendingOpenMessagesState.value = value }

    private val pendingMessageIdState = mutableStateOf<Int?>(null)

    var pendingMessageId: Int?
        get() = pendingMessageIdState.value
        set(value) { pendingMessageIdState.value = value }

    // Push banner
    private val bannerMessageState = mutableStateOf<MessageModel?>(null)

    var bannerMessage: MessageModel?
        get() = bannerMessageState.value
        set(value) { bannerMessageState.value = value }

    /**
     * Dispatchers.Main.immediate sets the banner without a dispatch hop when already on the main
     * thread.
     */
    fun showPushBanner(message: MessageModel) {
        viewModelScope.launch(Dispatchers.Main.immediate) {
            bannerMessage = message
            delay(5000)
            // The banner is cleared only if it is still the same message. For example, if A shows
            // at 0 s and B at 2 s, A's coroutine leaves B alone at 5 s, and B clears at 7 s.
            if (bannerMessage?.id == message.id) {
                bannerMessage = null
            }
        }
    }

    // User data
    private val userNameState = mutableStateOf("")

    var userName: String
        get() = userNameState.value
        set(value) { userNameState.value = value }

    private val userEmailState = mutableStateOf("")

    var userEmail: String
        get() = userEmailState.value
        set(value) { userEmailState.value = value }

    private val userProfileState = mutableStateOf<UserProfile?>(null)

    var userProfile: UserProfile?
        get() = userProfileState.value
        set(value) { userProfileState.value = value }

    private val authTokenState = mutableStateOf<String?>(null)

    var authToken: String?
        get() = authTokenState.value
        set(value) { authTokenState.value = value }

    private val isLoadingState = mutableStateOf(false)

    var isLoading: Boolean
        get() = isLoadingState.value
        set(value) { isLoadingState.value = value }

    private val authErrorState = mutableStateOf<String?>(null)

    var authError: String?
        get() = authErrorState.value
        set(value) { authErrorState.value = value }

    /**
     * Falls back to 0 with no profile; saveUserData and loadUserData ignore uid <= 0, so nothing
     * per-user is stored or read then.
     */
    val userId: Int get() = userProfile?.id ?: 0

    /**
     * Private-mode file shared by every persisted value in this class: saved accounts, per-user
     * data and rating and launch counters.
     */
    private val prefs: SharedPreferences =
        application.getSharedPreferences("hikuclock_prefs", android.content.Context.MODE_PRIVATE)

    val savedAccounts: SnapshotStateList<SavedAccount> = mutableStateListOf()
    /**
     * devices and favorites are private snapshot lists filled by loadUserData and
     * loadControlFavoriteCache and written out by saveUserData.
     */
    private val devices: SnapshotStateList<DeviceModel> = mutableStateListOf()
    private val favorites: SnapshotStateList<FavoriteMode> = mutableStateListOf()

    /**
     * Rewrites the whole "savedAccounts" string from the current list on each call. Null optional
     * fields are left out of the JSON rather than stored as null.
     */
    fun persistSavedAccounts() {
        val array = JSONArray()
        for (account in savedAccounts) {
            val obj = JSONObject()
            obj.put("id", account.id)
            obj.put("email", account.email)
            obj.put("nickname", account.nickname)
            // Base64.DEFAULT output may contain line breaks; Base64.decode with the same flag
            // accepts them.
            account.avatarBytes?.let { obj.put("avatar", Base64.encodeToString(it, Base64.DEFAULT)) }
            account.authProvider?.let { obj.put("authProvider", it) }
            account.lastUsedAt?.let { obj.put("lastUsedAt", it) }
            array.put(obj)
        }
        // apply() writes to disk asynchronously and reports no failure.
        prefs.edit().putString("savedAccounts", array.toString()).apply()
    }

    // Stores devices, favorites, name and avatar under a per-user key prefix.
    fun saveUserData(uid: Int) {
        if (uid <= 0) return
        // For uid 42, keys become "u42_devices", "u42_favorites", "u42_userName" and
        // "u42_avatarBase64", matching loadUserData.
        val prefix = "u${uid}_"
        val deviceArray = JSONArray()
        for (device in devices) {
            val obj = JSONObject()
            obj.put("id", device.id)
            obj.put("name", device.name)
            obj.put("battery", device.battery)
            obj.put("isOnline", device.isOnline)
            // The enum name is stored, and loadUserData maps only "WIFI" back explicitly.
            obj.put("connectType", device.connectType.name)
            obj.put("serialNumber", device.serialNumber)
            obj.put("bleUuid", device.bleUuid)
            obj.put("modelNumber", device.modelNumber)
            obj.put("manufacturerName", device.manufacturerName)
            obj.put("ledCount", device.ledCount)
            // Omitted when null; loadUserData reads a missing key as "" and turns it back into
            // null.
            device.firmwareUpdatedAt?.let { obj.put("firmwareUpdatedAt", it) }
            device.firmwareUpdateOperationId?.let { obj.put("firmwareUpdateOperationId", it) }
            deviceArray.put(obj)
        }
        val favoriteArray = JSONArray()
        for (favorite in favorites) {
            val obj = JSONObject()
            // The id is stored with toString(), so it is read back as a string.
            obj.put("id", favorite.id.toString())
            obj.put("index", favorite.index)
            obj.put("name", favorite.name)
            obj.put("nameEn", favorite.nameEn)
            obj.put("brightness", favorite.brightness)
            obj.put("speed", favorite.speed)
            obj.put("ratio", favorite.ratio)
            obj.put("direction", favorite.direction)
            obj.put("colorIndex", favorite.colorIndex)
            obj.put("colorHex", favorite.colorHex)
            obj.put("colorGroup", favorite.colorGroup)
            obj.put("deviceId", favorite.deviceId)
            // colorHexes is wrapped in a nested JSON array only when present.
            favorite.colorHexes?.let { obj.put("colorHexes", JSONArray(it)) }
            favoriteArray.put(obj)
        }
        // One editor collects all keys, so a single apply() writes them together.
        val editor = prefs.edit()
            .putString(prefix + "devices", deviceArray.toString())
            .putString(prefix + "favorites", favoriteArray.toString())
            .putString(prefix + "userName", userName)
        // Copied into a local val so the null check can smart-cast it.
        val avatar = avatarBytes
        if (avatar != null) {
            editor.putString(prefix + "avatarBase64", Base64.encodeToString(avatar, Base64.DEFAULT))
        } else {
            // Removing the key on a null avatar stops loadUserData from restoring an earlier
            // picture.
            editor.remove(prefix + "avatarBase64")
        }
        editor.apply()
    }

    fun loadUserData(uid: Int) {
        // A non-positive uid leaves every in-memory list and field as it was.
        if (uid > 0) {
            val prefix = "u${uid}_"
            val devicesJson = prefs.getString(prefix + "devices", null)
            if (devicesJson != null) {
                try {
                    val array = JSONArray(devicesJson)
                    // The list is cleared only after the stored string parses as an array; a later
                    // bad element sends control to the catch, which clears any partly built list.
                    devices.clear()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        // Any value other than "WIFI", including a missing key, gives BLE.
                        val connectType = if (obj.optString("connectType") == "WIFI") ConnectType.WIFI else ConnectType.BLE
                        devices.add(
                            DeviceModel(
                                obj.optString("id"),
                                obj.optString("name"),
                                obj.optInt("battery", -1),
                                false,
                                obj.optBoolean("isOnline", false),
                                connectType,
                                false,
                                serialNumber = obj.optString("serialNumber", ""),
                                bleUuid = obj.optString("bleUuid", ""),
                                modelNumber = obj.optString("modelNumber", ""),
                                manufacturerName = obj.optString("manufacturerName", ""),
                                ledCount = obj.optInt("ledCount", 48),
                                firmwareUpdatedAt = obj.optString("firmwareUpdatedAt", "").takeIf { it.isNotEmpty() },
                                firmwareUpdateOperationId = obj.optString("firmwareUpdateOperationId", "").takeIf { it.isNotEmpty() }
                            )
                        )
                    }
                } catch (e: Exception) {
                    devices.clear()
                }
            } else {
                // With no stored devices for this uid, the list is emptied so another user's
                // devices do not remain.
                devices.clear()
            }
            // Favorites are not parsed here; loading them is handed to loadControlFavoriteCache
            // for the same uid.
            loadControlFavoriteCache(uid)
            val avatarBase64 = prefs.getString(prefix + "avatarBase64", null)
            // Set to null when no avatar is stored, which drops the previously loaded user's
            // picture.
            avatarBytes = avatarBase64?.let { Base64.decode(it, Base64.DEFAULT) }
            // userName changes only when a stored name exists; otherwise the current name is kept.
            prefs.getString(prefix + "userName", null)?.let { userName = it }
        }
    }
}
