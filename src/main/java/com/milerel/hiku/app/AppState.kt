package com.milerel.hiku.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import kotlinx.coroutines.Job

class AppState(application: Application) : AndroidViewModel(application) {

    /**
     * Accessing instance before it is assigned throws UninitializedPropertyAccessException;
     * JvmStatic exposes it as a static getter for Java callers.
     */
    companion object {
        @JvmStatic
        lateinit var instance: AppState
    }

    /**
     * Equality covers all three fields, so the same email under another provider counts as a
     * distinct account.
     */
    data class SavedAccount(val name: String, val email: String, val provider: String)

    private var bannerDismissJob: Job? = null
    private var firmwareCheckGeneration = 0
    /**
     * Not persisted, so it starts false again whenever this ViewModel is created.
     */
    private var ratingShownThisSession = false

    /**
     * Persisted fields below read their initial values from this file once, at construction;
     * assigning them later does not write back here.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("hiku_prefs", Context.MODE_PRIVATE)

    // ── Language ────────────────────────────────────────────
    private val _language = mutableStateOf(
        prefs.getString("language", null) ?: java.util.Locale.getDefault().language
    )
    val language: String get() = _language.value

    // ── Update ──────────────────────────────────────────────
    var hasAppUpdate by mutableStateOf(false)
    var latestAppVersion by mutableStateOf("")
    var appUpdateDownloadUrl by mutableStateOf("")
    var isAppUpdateCheckComplete by mutableStateOf(false) // true after server responds (ok/fail/timeout)

    /**
     * Grid mode is on when the preference has never been saved.
     */
    var isGridMode by mutableStateOf(prefs.getBoolean("isGridMode", true))
    /**
     * Falls back to "light" both when the key is absent and when a stored value is null.
     */
    var appearanceMode by mutableStateOf(prefs.getString("appearanceMode", "light") ?: "light") // "system", "light" or "dark"
    var splashDone by mutableStateOf(prefs.getBoolean("splashDone", false))

    var isLoggedIn by mutableStateOf(prefs.getBoolean("isLoggedIn", false))
    var isDeletionPending by mutableStateOf(prefs.getBoolean("isDeletionPending", false))
    var deletionDaysRemaining by mutableStateOf(prefs.getInt("deletionDaysRemaining", 0))
    var deletionDeadline by mutableStateOf(prefs.getLong("deletionDeadline", 0L)) // unix timestamp ms

    // Server unreachable
    var serverUnreachable by mutableStateOf(false)

    // Location permission state
    var locationPermissionGranted by mutableStateOf(false)

    // Account selection state for un-removable re-login flow.
    var showAccountSelect by mutableStateOf(false)      // true = show re-auth page
    var pendingLoginEmail by mutableStateOf("")          // email locked from account switcher
    var pendingReauthProvider by mutableStateOf("")      // provider locked from account switcher
    var pendingOpenMessages by mutableStateOf(false)     // true = navigate to messages page after login
    var pendingMessageId by mutableStateOf(0)             // message to scroll to after login
    var bannerMessage by mutableStateOf("")               // non-empty = show a server banner
    /**
     * Plain set, not snapshot state and not persisted, so repeats are suppressed only for this
     * ViewModel's lifetime and changes cause no recomposition.
     */
    private val shownBannerIds = mutableSetOf<Int>()             // IDs already shown, prevent repeats

    // Profile
    var userName by mutableStateOf(prefs.getString("userName", "") ?: "")
    var userEmail by mutableStateOf(prefs.getString("userEmail", "") ?: "")
    var userProfile by mutableStateOf(prefs.getString("userProfile", "") ?: "")

    // Auth state
    var authToken by mutableStateOf(prefs.getString("authToken", "") ?: "")
    var isLoading by mutableStateOf(false)
    var authError by mutableStateOf("")

    // Saved accounts for multi-account support
    val savedAccounts = mutableStateListOf<SavedAccount>()

    // Firmware update state based on device data
    var firmwareUpdateInfo by mutableStateOf("")  // e.g. "You are NOT using the latest firmware v1.2.2728"
    var testFirmwareInfo by mutableStateOf("")    // test channel info
    var hasFirmwareUpdate by mutableStateOf(false)
    var firmwareUpdateDeviceId by mutableStateOf(0)  // id of the device whose firmware has an update
    var isCheckingFirmware by mutableStateOf(false)

    // LED length presets from server
    var ledLengthPresets by mutableStateOf("")  // comma-separated, e.g. "1,8,16,32,64"

    // Location info — reverse geocoded from lat/lng
    var locationCity by mutableStateOf(prefs.getString("locationCity", "") ?: "")
    var locationDistrict by mutableStateOf(prefs.getString("locationDistrict", "") ?: "")
    // Full address for display
    var locationFullAddress by mutableStateOf(prefs.getString("locationFullAddress", "") ?: "")
    /**
     * Both start at 0.0 and are not saved to prefs.
     */
    private var lastGeocodedLat = 0.0
    private var lastGeocodedLng = 0.0

    // New device notification — track which devices user has already seen
    // Loaded from prefs.
    private var seenNewDeviceIDs = mutableStateOf(
        prefs.getString("seenNewDeviceIDs", "")?.split(",")?.filter { it.isNotEmpty() }?.toSet()
            ?: emptySet())

    // ── Data models ─────────────────────────────────────────
    val devices = mutableStateListOf<DeviceModel>()
    val groups = mutableStateListOf<GroupModel>()  // device groups for homepage
    // Pre-loaded ideas for quick switching
    val cachedIdeas = mutableStateListOf<ApiService.IdeaItem>()
    val messages = mutableStateListOf<MessageModel>()
    var unreadMessageCount by mutableStateOf(0)
    val deviceGroups = mutableStateListOf<com.milerel.hiku.app.network.ApiService.DeviceGroup>()

    // Favorites sync state (server-backed)
    val favorites = mutableStateListOf<FavoriteMode>()
    /**
     * Plain flag, not observed by Compose.
     */
    private var isLoadingGroups = false

    // ── App Shared Modes (community apps) ──
    val sharedModes = mutableStateListOf<SharedMode>()        // latest apps
    val popularModes = mutableStateListOf<SharedMode>()       // popular apps
    val myCreations = mutableStateListOf<SharedMode>()
    /**
     * Set semantics, so favoriting the same ID twice keeps one entry.
     */
    val myFavoriteIDs = mutableStateSetOf<Int>()              // IDs of apps user has favorited

    // ── Music tab state ──
    val musicLibrary = mutableStateListOf<MusicTrack>()
    var isOnMusicTab by mutableStateOf(false)              // whether user is on music tab (for mic lifecycle)
    /**
     * Int-specialised state avoids boxing; defaults to 2 (hls).
     */
    var musicInputMode by mutableIntStateOf(2)            // 1=mic, 2=hls
    var shouldStopMic by mutableStateOf(false)             // one-shot: true -> mic stops, then resets to false
    var shouldPersistParams by mutableStateOf(false)       // one-shot: true -> params are synced, then resets to false
    // Pending favorite / unfavorite changes
    private val pendingFavoriteIDs = mutableStateSetOf<Int>()
    private val pendingUnfavoriteIDs = mutableStateSetOf<Int>()

    /**
     * Array equality is by reference, so changing bytes in place triggers no recomposition; assign
     * a new array instead.
     */
    var avatarBytes by mutableStateOf(ByteArray(0))
    /**
     * Reads prefs on every access and is not snapshot state, so Compose does not recompose when
     * the stored value changes.
     */
    val accountLoginMethod: String get() = prefs.getString("accountLoginMethod", "") ?: ""
}
