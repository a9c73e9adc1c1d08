package com.milerel.hiku.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.sync.SyncService
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppState(app: Application) : AndroidViewModel(app) {
    companion object {
        @JvmStatic
        lateinit var instance: AppState
    }

    private val prefs: SharedPreferences = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    // --- 语言 ---
    // Saved language, else derived from the system locale.
    private val _language: MutableState<String> = mutableStateOf(
        prefs.getString("language", null) ?: run {
            val locale = Locale.getDefault()
            val lang = locale.language
            val country = locale.country
            val script = locale.script
            // A Traditional script or a TW/HK region maps to "zh-TW", any other Chinese locale to
            // "zh", and everything else to "en". "zh-Hant-MO" gives "zh-TW", and "zh-MO" without a
            // script gives "zh".
            if (lang == "zh" && (country == "TW" || country == "HK" || script == "Hant")) {
                "zh-TW"
            } else if (lang == "zh") {
                "zh"
            } else {
                "en"
            }
        }
    )

    var hasAppUpdate by mutableStateOf(false)
    var latestAppVersion by mutableStateOf<String?>(null)
    var appUpdateDownloadUrl by mutableStateOf<String?>(null)
    var isAppUpdateCheckComplete by mutableStateOf(false)
    var isGridMode by mutableStateOf(prefs.getBoolean("isGridMode", false))
    var appearanceMode by mutableStateOf(
        AppearanceMode.entries.firstOrNull { it.name == prefs.getString("appearanceMode", null) }
            ?: AppearanceMode.SYSTEM
    )
    var splashDone by mutableStateOf(false)
    var isLoggedIn by mutableStateOf(false)
    var isDeletionPending by mutableStateOf(false)
    var deletionDaysRemaining by mutableStateOf(0)
    var deletionDeadline by mutableStateOf<String?>(null)
    var serverUnreachable by mutableStateOf(false)
    var locationPermissionGranted by mutableStateOf(false)
    var showAccountSelect by mutableStateOf(false)
    var pendingLoginEmail by mutableStateOf<String?>(null)
    var pendingReauthProvider by mutableStateOf<String?>(null)
    var pendingOpenMessages by mutableStateOf(false)
    var pendingMessageId by mutableStateOf<Int?>(null)
    var bannerMessage by mutableStateOf<MessageModel?>(null)
    /**
     * Plain set, not Compose state, and not written to prefs, so it resets every launch.
     */
    private val shownBannerIds: MutableSet<Int> = mutableSetOf()

    // Restore User Profile
    var userName by mutableStateOf(prefs.getString("userName", "") ?: "")
    var userEmail by mutableStateOf("")
    var userProfile by mutableStateOf<ApiService.UserProfile?>(null)
    var authToken by mutableStateOf<String?>(prefs.getString("authToken", null))
    var isLoading by mutableStateOf(false)
    var authError by mutableStateOf<String?>(null)

    // Restore saved accounts
    val savedAccounts: SnapshotStateList<SavedAccount> = mutableStateListOf<SavedAccount>().apply {
        val saved = prefs.getString("savedAccounts", null)
        if (saved != null) {
            // A bad entry ends the loop at that point. Accounts added before it stay, and the rest
            // are lost for this launch.
            try {
                val arr = JSONArray(saved)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val avatarStr = obj.optString("avatar", "").takeIf { it.isNotEmpty() }
                    // An invalid Base64 avatar throws and ends account restore for this and later
                    // entries.
                    val avatarBytes = avatarStr?.let { Base64.decode(it, Base64.DEFAULT) }
                    add(SavedAccount(
                        id = obj.getInt("id"),
                        email = obj.optString("email", ""),
                        nickname = obj.optString("nickname", ""),
                        avatarBytes = avatarBytes,
                        authProvider = obj.optString("authProvider", null),
                        lastUsedAt = if (obj.has("lastUsedAt")) obj.getLong("lastUsedAt") else null
                    ))
                }
            } catch (e: Exception) { }
        }
    }

    var firmwareUpdateInfo by mutableStateOf<ApiService.FirmwareInfo?>(null)
    var testFirmwareInfo by mutableStateOf<ApiService.FirmwareInfo?>(null)
    var hasFirmwareUpdate by mutableStateOf(false)
    var firmwareUpdateDeviceId by mutableStateOf<String?>(null)
    var isCheckingFirmware by mutableStateOf(false)
    var ledLengthPresets by mutableStateOf<List<Int>>(emptyList())

    var locationCity by mutableStateOf(prefs.getString("locationCity", "") ?: "")
    var locationDistrict by mutableStateOf(prefs.getString("locationDistrict", "") ?: "")
    var locationFullAddress by mutableStateOf(prefs.getString("locationFullAddress", "") ?: "")
    /**
     * Stored as Float, so precision below about seven significant digits is lost. Without a saved
     * value, both read as 0.0.
     */
    private var lastGeocodedLat: Double = prefs.getFloat("lastGeocodedLat", 0.0f).toDouble()
    private var lastGeocodedLng: Double = prefs.getFloat("lastGeocodedLng", 0.0f).toDouble()
    private var seenNewDeviceIDs: MutableState<Set<String>> =
        mutableStateOf(prefs.getStringSet("seenNewDeviceIDs", emptySet()) ?: emptySet())

    // Restore cached devices
    val devices: SnapshotStateList<DeviceModel> = mutableStateListOf<DeviceModel>().apply {
        val cached = prefs.getString("devices", null)
        if (cached != null) {
            try {
                val arr = JSONArray(cached)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val rawId = obj.optString("id")
                    val rawSerialNumber = obj.optString("serialNumber", "")
                    // Reads the camelCase key first and falls back to the snake_case one. A blank
                    // result becomes null so the raw-id fallback applies.
                    val persistedBleUuid = obj.optString("bleUuid", "").ifEmpty {
                        obj.optString("ble_uuid", "")
                    }.takeIf { it.isNotBlank() }
                    // A raw id that passes the persisted BLE address check becomes the fallback
                    // reconnect address when no bleUuid was saved.
                    val usableFallbackAddress = rawId.takeIf { candidate -> isUsablePersistedBleAddress(candidate) }
                    val reconnectAddress = persistedBleUuid ?: usableFallbackAddress.orEmpty()
                    // When the raw id is a usable address and a serial exists, the serial becomes
                    // the shown id, so the address is never used as the id.
                    val displayId = if (usableFallbackAddress != null && rawSerialNumber.isNotBlank()) {
                        rawSerialNumber
                    } else {
                        rawId
                    }
                    // When both values start with "X0" (case-insensitive) but differ, the display
                    // id overrides the stored serial, keeping the dedup key equal to the id.
                    val serialNumber = if (
                        displayId.startsWith("X0", ignoreCase = true) &&
                        rawSerialNumber.startsWith("X0", ignoreCase = true) &&
                        rawSerialNumber != displayId
                    ) {
                        displayId
                    } else {
                        rawSerialNumber
                    }

                    add(DeviceModel(
                        id = displayId,
                        name = obj.optString("name"),
                        battery = obj.optInt("battery", -1),
                        isOnline = obj.optBoolean("isOnline", false),
                        connectType = if (obj.optString("connectType") == "WIFI") ConnectType.WIFI else ConnectType.BLE,
                        isConnecting = false,
                        powerState = if (obj.has("powerState")) obj.optInt("powerState", -1) else -1,
                        isPowerChanging = false,
                        serialNumber = serialNumber,
                        bleUuid = reconnectAddress,
                        modelNumber = obj.optString("modelNumber", ""),
                        manufacturerName = obj.optString("manufacturerName", ""),
                        ledCount = obj.optInt("ledCount", 48),
                        firmwareUpdatedAt = obj.optString("firmwareUpdatedAt", "").takeIf { it.isNotEmpty() },
                        firmwareUpdateOperationId = obj.optString("firmwareUpdateOperationId", "").takeIf { it.isNotEmpty() }
                    ))
                }
            } catch (e: Exception) { }
        }
        // Keep one entry per serial number (or id when the serial is blank)
        val dedupedDevices = linkedSetOf<String>()
        // Stable sort puts entries with a reconnect address ahead of those without, so when two
        // entries share a key, the filter keeps the one that has a bleUuid. LinkedHashSet.add
        // returns false for a key already seen, which drops later duplicates while keeping order.
        val sortedCachedDevices = sortedWith(compareBy<DeviceModel> { it.bleUuid.isBlank() }).filter { device ->
            val key = device.serialNumber.ifBlank { device.id }
            dedupedDevices.add(key)
        }
        // The filtered list was built from this same list, so it is cleared and refilled rather
        // than assigned.
        clear()
        addAll(sortedCachedDevices)
    }

    val groups: SnapshotStateList<GroupModel> = mutableStateListOf()

    // Restore cached ideas
    val cachedIdeas: SnapshotStateList<ApiService.IdeaItem> = mutableStateListOf<ApiService.IdeaItem>().apply {
        val ideasJson = prefs.getString("cachedIdeas", null)
        if (ideasJson != null) {
            try {
                val arr = JSONArray(ideasJson)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(ApiService.IdeaItem(
                        id = o.optInt("id"),
                        userId = o.optInt("userId"),
                        title = o.optString("title", ""),
                        description = o.optString("description", ""),
                        titleJson = o.optString("titleJson", null).takeIf { it.isNotEmpty() },
                        descriptionJson = o.optString("descriptionJson", null).takeIf { it.isNotEmpty() },
                        createdAt = o.optString("createdAt", ""),
                        userNickname = o.optString("nickname", null).takeIf { it.isNotEmpty() },
                        userAvatarUrl = o.optString("avatarUrl", null).takeIf { it.isNotEmpty() },
                        likesCount = o.optInt("likesCount"),
                        userLiked = o.optBoolean("userLiked"),
                        status = o.optString("status", null).takeIf { it.isNotEmpty() },
                        adminReply = o.optString("adminReply", null).takeIf { it.isNotEmpty() },
                        repliesJson = o.optString("repliesJson", null).takeIf { it.isNotEmpty() },
                        cachedSupporters = o.optJSONArray("cachedSupporters")?.let { supportersArr ->
                            (0 until supportersArr.length()).map { index ->
                                val s = supportersArr.getJSONObject(index)
                                ApiService.SupporterUser(s.optInt("id"), s.optString("nickname", null).takeIf { it.isNotEmpty() }, s.optString("avatarUrl", null).takeIf { it.isNotEmpty() })
                            }
                        }
                    ))
                }
            } catch (e: Exception) { }
        }
    }

    // Restore cached messages
    val messages: SnapshotStateList<MessageModel> = mutableStateListOf<MessageModel>().apply {
        val messagesJson = prefs.getString("messages", null)
        if (messagesJson != null) {
            try {
                val arr = JSONArray(messagesJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    add(MessageModel.fromJson(obj))
                }
            } catch (e: Exception) { }
        }
    }
    /**
     * Computed once from the restored messages. Later changes to messages do not update it by
     * themselves.
     */
    var unreadMessageCount by mutableStateOf(messages.count { !it.isRead })

    val deviceGroups: SnapshotStateList<ApiService.DeviceGroup> = mutableStateListOf()
    val favorites: SnapshotStateList<FavoriteMode> = mutableStateListOf()
    val musicLibrary: SnapshotStateList<MusicTrack> = mutableStateListOf()
    var isOnMusicTab by mutableStateOf(false)
    var musicInputMode by mutableIntStateOf(0)
    var shouldStopMic by mutableStateOf(false)
    var shouldPersistParams by mutableStateOf(false)

    // Restore cached shared modes
    val sharedModes: SnapshotStateList<SharedMode> = mutableStateListOf<SharedMode>().apply {
        val sharedJson = prefs.getString("sharedModes", null)
        if (sharedJson != null) {
            try {
                val arr = JSONArray(sharedJson)
                addAll(ApiService.parseSharedModeListPublic(arr))
            } catch (e: Exception) { }
        }
    }

    // Restore cached popular modes
    val popularModes: SnapshotStateList<SharedMode> = mutableStateListOf<SharedMode>().apply {
        val popularJson = prefs.getString("popularModes", null)
        if (popularJson != null) {
            try {
                val arr = JSONArray(popularJson)
                addAll(ApiService.parseSharedModeListPublic(arr))
            } catch (e: Exception) { }
        }
    }

    val myCreations: SnapshotStateList<SharedMode> = mutableStateListOf()
    val myFavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()
    val pendingFavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()
    val pendingUnfavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()

    init {
        // Later constructions overwrite this. Reading instance before any AppState exists throws
        // UninitializedPropertyAccessException.
        instance = this
        setCurrentLanguage(_language.value)
        loadLEDPresetsFromLocal()

        // Restore favorites stored under the user id from the saved token, then the sync cache.
        val currentUserId = try {
            // Takes the second '.'-separated segment of the saved token, decodes it as URL-safe
            // Base64 JSON and reads "id". Any missing segment or parse failure yields 0.
            val payload = authToken?.split('.')?.getOrNull(1)
            if (payload != null) {
                val decoded = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
                JSONObject(decoded).optInt("id", 0)
            } else {
                0
            }
        } catch (e: Throwable) { 0 }
        val favoritesJson = prefs.getString("u${currentUserId}_favorites", null)
        // An id of 0 skips both the per-user favorites and the sync cache restore, so a logged-out
        // or unreadable token restores no favorites.
        favoritesJson?.takeIf { currentUserId > 0 }?.let {
            try {
                val arr = JSONArray(it)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    favorites.add(FavoriteMode(
                        id = UUID.fromString(obj.optString("id", UUID.randomUUID().toString())),
                        index = obj.optInt("index", 0),
                        name = obj.optString("name", ""),
                        nameEn = obj.optString("nameEn", ""),
                        brightness = obj.optDouble("brightness", 50.0),
                        speed = obj.optDouble("speed", 50.0),
                        ratio = obj.optDouble("ratio", 50.0),
                        direction = obj.optInt("direction", 0),
                        colorIndex = obj.optInt("colorIndex", 0),
                        colorHex = obj.optInt("colorHex", 0),
                        colorGroup = obj.optInt("colorGroup", 0),
                        deviceId = obj.optString("deviceId", ""),
                        colorHexes = obj.optJSONArray("colorHexes")?.let { arr2 ->
                            (0 until arr2.length()).map { arr2.optInt(it, -1) }.filter { v -> v in 0..0xFFFFFF }.takeIf { it.isNotEmpty() }
                        }
                    ))
                }
            } catch (e: Exception) { }
        }
        if (currentUserId > 0) {
            // The list parsed from prefs is passed in and fully replaced by the result.
            val restoredFavorites = SyncService.restoreFavoriteCache(this, currentUserId, favorites.toList())
            favorites.clear()
            favorites.addAll(restoredFavorites)
        }

        // Restore local music library, skipping tracks whose file is gone
        val musicJson = prefs.getString("musicLibrary", null)
        if (musicJson != null) {
            try {
                val arr = JSONArray(musicJson)
                val loaded = mutableListOf<MusicTrack>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val filename = obj.optString("filename", "")
                    if (filename.isEmpty()) continue

                    val uri = try { Uri.parse(filename) } catch (e: Exception) { null }
                    // A parsed URI's path is checked when there is one, otherwise the raw string.
                    // A track whose file no longer exists is skipped, not kept.
                    val path = uri?.path ?: filename
                    if (File(path).exists()) {
                        loaded.add(MusicTrack(
                            id = UUID.fromString(obj.optString("id", UUID.randomUUID().toString())),
                            title = obj.optString("title", "track"),
                            filename = filename,
                            durationMs = obj.optLong("durationMs", 0L),
                            isBuiltIn = obj.optBoolean("isBuiltIn", false)
                        ))
                    }
                }
                // Restored tracks go to the front, ahead of anything already in the list.
                if (loaded.isNotEmpty()) musicLibrary.addAll(0, loaded)
            } catch (e: Exception) { }
        }

        // Restore pending favorite/unfavorite IDs
        prefs.getString("pendingFavoriteIDs", null)?.takeIf { it.isNotEmpty() }?.let {
            // Stored as a comma-separated list. Pieces that don't parse as Int are dropped
            // silently.
            pendingFavoriteIDs.addAll(it.split(",").mapNotNull { s -> s.trim().toIntOrNull() })
        }
        prefs.getString("pendingUnfavoriteIDs", null)?.takeIf { it.isNotEmpty() }?.let {
            pendingUnfavoriteIDs.addAll(it.split(",").mapNotNull { s -> s.trim().toIntOrNull() })
        }

        // Counts every AppState construction. apply() writes asynchronously.
        val launchCount = prefs.getInt("appLaunchCount", 0) + 1
        prefs.edit().putInt("appLaunchCount", launchCount).apply()

        // Merge bundled built-in tracks into the music library in the background.
        viewModelScope.launch(Dispatchers.IO) { mergeBuiltInTracks() }

        // Restore the saved session and keep the splash visible for at least 3.6 seconds
        viewModelScope.launch {
            // The minimum splash time counts from here and includes token validation. If
            // validation takes 1000 ms, the delay is 2600 ms. If it takes 4000 ms, there is no
            // extra delay.
            val sessionStartTime = System.currentTimeMillis()
            // Re-reads the token from prefs rather than the authToken state.
            val token = prefs.getString("authToken", null)
            if (!token.isNullOrEmpty()) {
                // The session counts as logged in before validateToken returns, so the UI is not
                // blocked on the network.
                ApiService.authToken = token
                isLoggedIn = true
                validateToken(token)
            }

            val elapsedTime = System.currentTimeMillis() - sessionStartTime
            val minSplashTimeMs = 3600L
            if (elapsedTime < minSplashTimeMs) {
                delay(minSplashTimeMs - elapsedTime)
            }
            splashDone = true
        }
    }

    // Restore Avatar
    var avatarBytes by mutableStateOf(prefs.getString("avatarBase64", null)?.let { Base64.decode(it, Base64.DEFAULT) })

}
