/*
 * Holds the app's shared UI state as one Compose-observable view model: session and saved
 * accounts, devices, favorites, messages, shared modes, music library, location and
 * firmware-update decisions. Property initializers run in declaration order and rebuild each list
 * from JSON stored in SharedPreferences. The init block then restores favorites, music and pending
 * favorite IDs, and starts token validation and the merge of built-in tracks. Many mutating
 * methods change snapshot state on the caller's thread and then call save(), which rewrites the
 * global keys and, when a user id is known, the per-user "u<id>_" keys through saveUserData.
 * Network calls run in coroutines, and most of them swallow failures so that local state stays as
 * the fallback.
 */
package com.milerel.hiku.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Geocoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.ble.DebugLogStore
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.ble.isUsableBluetoothAddress
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.device.clearAllDeviceParams
import com.milerel.hiku.app.device.initDeviceParams
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.network.UserProfile
import com.milerel.hiku.app.sync.SyncService
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The init block assigns the companion's instance, so every construction replaces the reference
 * that getInstance() returns.
 */
class AppState(app: Application) : AndroidViewModel(app) {
    companion object {
        /**
         * lateinit means that reading instance before the first AppState has been constructed
         * throws UninitializedPropertyAccessException instead of returning null.
         */
        @JvmStatic
        lateinit var instance: AppState

        @JvmName("instanceOrThrow") fun getInstance(): AppState = instance

        // Reverse-geocodes a position to one address line; "" when none is found.
        @Suppress("DEPRECATION")
        fun geocodeAddress(context: Context, lat: Double, lng: Double): String =
            try { Geocoder(context).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0) ?: "" } catch (_: Exception) { "" }
    }

    /**
     * This single preferences file holds both the global keys and the per-user "u<id>_" keys;
     * firmware state and forced-OTA flags live in separate files.
     */
    val prefs: SharedPreferences = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    // --- 语言 ---
    // Saved language, else derived from the system locale.
    private val _language: MutableState<String> = mutableStateOf(
        prefs.getString("language", null) ?: run {
            // The locale is consulted only when no "language" key is saved, and save() writes that
            // key. For example, zh_TW, zh_HK and zh-Hant all map to "zh-TW", zh_CN maps to "zh",
            // and fr_FR maps to "en".
            val locale = Locale.getDefault()
            val lang = locale.language
            val country = locale.country
            val script = locale.script
            if (lang == "zh" && (country == "TW" || country == "HK" || script == "Hant")) {
                "zh-TW"
            } else if (lang == "zh") {
                "zh"
            } else {
                "en"
            }
        }
    )

    /**
     * checkAppUpdate fills these four fields; the URL is set only when a newer version was found.
     */
    var hasAppUpdate by mutableStateOf(false)
    var latestAppVersion by mutableStateOf<String?>(null)
    var appUpdateDownloadUrl by mutableStateOf<String?>(null)
    var isAppUpdateCheckComplete by mutableStateOf(false)
    /**
     * Defaults to grid mode. Both saveGridMode and save() write this key.
     */
    var isGridMode by mutableStateOf(prefs.getBoolean("isGridMode", true))
    /**
     * Matches the stored name against the enum entries; a missing or unknown name falls back to
     * SYSTEM.
     */
    var appearanceMode by mutableStateOf(
        AppearanceMode.entries.firstOrNull { it.name == prefs.getString("appearanceMode", null) }
            ?: AppearanceMode.SYSTEM
    )
    /**
     * Becomes true only in the init session coroutine, after token validation and the minimum
     * splash delay.
     */
    var splashDone by mutableStateOf(false)
    var isLoggedIn by mutableStateOf(false)
    var isDeletionPending by mutableStateOf(false)
    /**
     * deletionDaysRemaining and deletionDeadline are filled by loadAccountStatus alongside
     * isDeletionPending.
     */
    var deletionDaysRemaining by mutableStateOf(0)
    var deletionDeadline by mutableStateOf<Long?>(null)
    var serverUnreachable by mutableStateOf(false)
    var locationPermissionGranted by mutableStateOf(false)
    var showAccountSelect by mutableStateOf(false)
    var pendingLoginEmail by mutableStateOf<String?>(null)
    var pendingReauthProvider by mutableStateOf<String?>(null)
    var pendingOpenMessages by mutableStateOf(false)
    var pendingMessageId by mutableStateOf<Int?>(null)
    var bannerMessage by mutableStateOf<MessageModel?>(null)
    /**
     * This is a plain set, not snapshot state, so adding an id does not trigger recomposition.
     */
    val shownBannerIds: MutableSet<Int> = mutableSetOf()
    var bannerDismissJob: Job? = null

    // Restore User Profile
    var userName by mutableStateOf(prefs.getString("userName", "") ?: "")
    /**
     * Not restored from preferences; it stays empty until a profile is loaded or a login sets it.
     */
    var userEmail by mutableStateOf("")
    var userProfile by mutableStateOf<UserProfile?>(null)
    /**
     * Restored from the global "authToken" key. save() writes it back or removes it to match this
     * value.
     */
    var authToken by mutableStateOf<String?>(prefs.getString("authToken", null))
    var isLoading by mutableStateOf(false)
    var authError by mutableStateOf<String?>(null)

    // Restore saved accounts
    val savedAccounts: SnapshotStateList<SavedAccount> = mutableStateListOf<SavedAccount>().apply {
        // Each entry must have an integer "id". A missing id or malformed JSON throws, and the
        // empty catch keeps the accounts already added before the failing entry.
        val saved = prefs.getString("savedAccounts", null)
        if (saved != null) {
            try {
                val arr = JSONArray(saved)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val avatarStr = obj.optString("avatar", "").takeIf { it.isNotEmpty() }
                    // The avatar is Base64 with DEFAULT flags, the same encoding
                    // persistSavedAccounts writes; an empty or missing string leaves the avatar
                    // null.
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
    /**
     * hasFirmwareUpdateForDevice considers this build only for admin or test users.
     */
    var testFirmwareInfo by mutableStateOf<ApiService.FirmwareInfo?>(null)
    var hasFirmwareUpdate by mutableStateOf(false)
    /**
     * hasFirmwareUpdateForDevice reads firmwareUpdateInfo only when the id it is asked about
     * equals this value exactly.
     */
    var firmwareUpdateDeviceId by mutableStateOf<String?>(null)
    var isCheckingFirmware by mutableStateOf(false)
    // LED count presets (name to length) used by the layout page.
    var ledLengthPresets by mutableStateOf<List<Pair<String, Int>>>(emptyList())

    var locationCity by mutableStateOf(prefs.getString("locationCity", "") ?: "")
    var locationDistrict by mutableStateOf(prefs.getString("locationDistrict", "") ?: "")
    var locationFullAddress by mutableStateOf(prefs.getString("locationFullAddress", "") ?: "")
    /**
     * The coordinates are stored as Float, so they come back with only about seven significant
     * digits. clearLocationCache resets both to 0.0.
     */
    var lastGeocodedLat: Double = prefs.getFloat("lastGeocodedLat", 0.0f).toDouble()
    var lastGeocodedLng: Double = prefs.getFloat("lastGeocodedLng", 0.0f).toDouble()
    /**
     * Holds an immutable Set that markDeviceAsSeen replaces as a whole, so the State sees each
     * change.
     */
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
                    // The reconnect address is the saved "bleUuid" (or "ble_uuid" when that is
                    // empty). Failing both, it is the raw id if the raw id passes
                    // isUsableBluetoothAddress, and otherwise "".
                    val rawId = obj.optString("id")
                    val rawSerialNumber = obj.optString("serialNumber", "")
                    val persistedBleUuid = obj.optString("bleUuid", "").ifEmpty {
                        obj.optString("ble_uuid", "")
                    }.takeIf { it.isNotBlank() }
                    val usableFallbackAddress = rawId.takeIf { candidate -> isUsableBluetoothAddress(candidate) }
                    val reconnectAddress = persistedBleUuid ?: usableFallbackAddress.orEmpty()
                    // When the raw id is usable as an address and a serial exists, the serial
                    // becomes the displayed id and the address is kept only as bleUuid.
                    val displayId = if (usableFallbackAddress != null && rawSerialNumber.isNotBlank()) {
                        rawSerialNumber
                    } else {
                        rawId
                    }
                    // This case can only occur when the raw id was kept as displayId. For example,
                    // raw id "X0A1" with serial "x0B2" gives serialNumber "X0A1"; any serial
                    // without the X0 prefix is kept as stored.
                    val serialNumber = if (
                        displayId.startsWith("X0", ignoreCase = true) &&
                        rawSerialNumber.startsWith("X0", ignoreCase = true) &&
                        rawSerialNumber != displayId
                    ) {
                        displayId
                    } else {
                        rawSerialNumber
                    }

                    // Missing fields get defaults: battery and powerState -1, ledCount 48. Any
                    // connectType other than "WIFI" means BLE.
                    add(DeviceModel(
                        id = displayId,
                        name = obj.optString("name"),
                        battery = obj.optInt("battery", -1),
                        isOnline = obj.optBoolean("isOnline", false),
                        connectType = if (obj.optString("connectType") == "WIFI") ConnectType.WIFI else ConnectType.BLE,
                        powerState = if (obj.has("powerState")) obj.optInt("powerState", -1) else -1,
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
        // The stable sort moves devices with a non-blank bleUuid to the front, and the filter
        // keeps only the first device for each key, because Set.add is true only on first insert.
        // For example, two entries for serial "S1", where only the second has a bleUuid, keep just
        // the second.
        val sortedCachedDevices = sortedWith(compareBy<DeviceModel> { it.bleUuid.isBlank() }).filter { device ->
            val key = device.serialNumber.ifBlank { device.id }
            dedupedDevices.add(key)
        }
        // The list is replaced inside apply, before anything can observe it, so the deduplicated
        // order is the first one readers see.
        clear()
        addAll(sortedCachedDevices)
    }

    val groups: SnapshotStateList<GroupModel> = mutableStateListOf()

    // Restore cached ideas
    val cachedIdeas: SnapshotStateList<ApiService.IdeaItem> = mutableStateListOf<ApiService.IdeaItem>().apply {
        // persistCachedIdeas writes "" for null text fields, and each takeIf here turns "" back
        // into null.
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
                        nickname = o.optString("nickname", null).takeIf { it.isNotEmpty() },
                        avatarUrl = o.optString("avatarUrl", null).takeIf { it.isNotEmpty() },
                        likesCount = o.optInt("likesCount"),
                        userLiked = o.optBoolean("userLiked"),
                        status = o.optString("status", null).takeIf { it.isNotEmpty() },
                        adminReply = o.optString("adminReply", null).takeIf { it.isNotEmpty() },
                        repliesJson = o.optString("repliesJson", null).takeIf { it.isNotEmpty() },
                        cachedSupporters = o.optJSONArray("cachedSupporters")?.let { supportersArr ->
                            (0 until supportersArr.length()).map { index ->
                                val s = supportersArr.getJSONObject(index)
                                // Supporter entries go through the same "" to null mapping for
                                // nickname and avatarUrl.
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
        // Each entry is rebuilt by MessageModel.fromJson from the snake_case keys that save()
        // writes. A bad entry stops the loop and keeps the messages added before it.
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
     * Computed once from the restored messages. After that, markMessageRead, markAllRead and
     * loadMessages keep it up to date.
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
        // parseSharedModeListPublic runs before addAll, so if parsing throws, the list stays empty
        // rather than partly filled.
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
        // Restored the same way as sharedModes, from its own key.
        val popularJson = prefs.getString("popularModes", null)
        if (popularJson != null) {
            try {
                val arr = JSONArray(popularJson)
                addAll(ApiService.parseSharedModeListPublic(arr))
            } catch (e: Exception) { }
        }
    }

    /**
     * myCreations and myFavoriteIDs are filled only from the server and are not written by save().
     */
    val myCreations: SnapshotStateList<SharedMode> = mutableStateListOf()
    val myFavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()
    /**
     * These sets hold ids whose favorite or unfavorite request failed. save() persists them and
     * flushPendingFavorites retries them. Each local toggle removes the id from the opposite set.
     */
    val pendingFavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()
    val pendingUnfavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()

    init {
        // Assigned before any other init step, so getInstance() already returns this object while
        // those steps run.
        instance = this
        setCurrentLanguage(_language.value)
        // Loads only the locally cached presets; fetchLEDPresets refreshes them from the server
        // later.
        loadLEDPresetsFromLocal()

        // Restore favorites stored under the user id from the saved token, then the sync cache.
        val currentUserId = try {
            // Reads the JWT payload, which is the second dot-separated segment, decodes it as
            // URL-safe Base64 without padding, and takes its "id". A missing token or any decoding
            // failure yields 0.
            val payload = authToken?.split('.')?.getOrNull(1)
            if (payload != null) {
                val decoded = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
                JSONObject(decoded).optInt("id", 0)
            } else {
                0
            }
        } catch (e: Throwable) { 0 }
        // With id 0 the "u0_favorites" key may be read, but takeIf discards it, so favorites are
        // restored only for a real user id.
        val favoritesJson = prefs.getString("u${currentUserId}_favorites", null)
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
            // Whatever SyncService returns replaces the favorites just parsed from preferences.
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

                    // The filename may be a URI string or a plain path. A plain path parses to a
                    // URI whose path is the same string, so both forms reach the existence check.
                    val uri = try { Uri.parse(filename) } catch (e: Exception) { null }
                    val path = uri?.path ?: filename
                    // Tracks whose file no longer exists are dropped silently; the next save()
                    // then drops them from storage too.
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
                // Restored tracks go to the front. Built-in entries restored here make
                // mergeBuiltInTracks skip those asset names.
                if (loaded.isNotEmpty()) musicLibrary.addAll(0, loaded)
            } catch (e: Exception) { }
        }

        // Restore pending favorite/unfavorite IDs
        prefs.getString("pendingFavoriteIDs", null)?.takeIf { it.isNotEmpty() }?.let {
            // These are the comma-separated lists written by save(); blank or non-numeric items
            // are dropped.
            pendingFavoriteIDs.addAll(it.split(",").mapNotNull { s -> s.trim().toIntOrNull() })
        }
        prefs.getString("pendingUnfavoriteIDs", null)?.takeIf { it.isNotEmpty() }?.let {
            pendingUnfavoriteIDs.addAll(it.split(",").mapNotNull { s -> s.trim().toIntOrNull() })
        }

        // Incremented once for each construction of AppState.
        val launchCount = prefs.getInt("appLaunchCount", 0) + 1
        prefs.edit().putInt("appLaunchCount", launchCount).apply()

        // Merge bundled built-in tracks into the music library in the background.
        viewModelScope.launch(Dispatchers.IO) { mergeBuiltInTracks() }

        // Restore the saved session and keep the splash visible for at least 3.6 seconds. Dispatched
        // (not immediate): a profile answer that comes back at once would otherwise run validateToken
        // inside the constructor, before the properties below (avatarBytes, ...) are initialised.
        viewModelScope.launch(Dispatchers.Main) {
            // The start time is taken inside the coroutine, so the 3.6 seconds include the time
            // validateToken takes. For example, validation taking 1000 ms leaves a 2600 ms delay,
            // while 5000 ms leaves none.
            val sessionStartTime = System.currentTimeMillis()
            val token = prefs.getString("authToken", null)
            // An empty stored token counts as no session, and splashDone is still set after the
            // delay.
            if (!token.isNullOrEmpty()) {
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

    var language: String
        get() = _language.value
        set(value) {
            // The setter does not write preferences itself; the new value is persisted on the next
            // save().
            _language.value = value
            setCurrentLanguage(value)
            if (isLoggedIn && authToken != null) {
                // The language sync runs in a new scope that is not tied to viewModelScope, so it
                // is not cancelled with the view model.
                CoroutineScope(Dispatchers.IO).launch { AuthRepository.syncLanguage(value) }
            }
        }

    /**
     * Only "en" counts as English; "zh" and "zh-TW" do not.
     */
    val isEnglish: Boolean get() = language == "en"

    /**
     * Reads preferences on each access, so the value includes the increment made in init.
     */
    val appLaunchCount: Int
        get() = prefs.getInt("appLaunchCount", 0)

    private var ratingShownThisSession = false

    fun markRatingShown() {
        ratingShownThisSession = true
        // Stores the time in epoch milliseconds under "lastRatingShownAt".
        prefs.edit().putLong("lastRatingShownAt", System.currentTimeMillis()).apply()
    }

    suspend fun checkAppUpdate() {
        // The fields are reset before the request, so a failed or older check leaves no stale
        // update offer.
        isAppUpdateCheckComplete = false
        hasAppUpdate = false
        latestAppVersion = null
        appUpdateDownloadUrl = null
        try {
            val update = ApiService.checkAppUpdate()
            // The "-debug" suffix is stripped so debug builds compare on the same numbers; if
            // reading the version fails, "1.0.0" is used.
            val currentVersion = try { BuildConfig.VERSION_NAME.replace("-debug", "") } catch (e: Exception) { "1.0.0" }
            if (update != null && update.version != null && update.downloadUrl != null) {
                // Parts that are not plain integers are dropped, not zeroed, so later parts shift
                // left. Missing trailing parts count as 0: "1.2" equals "1.2.0", while "1.2.10" is
                // newer than "1.2.9" at index 2.
                val remote = update.version.split(".").mapNotNull { it.toIntOrNull() }
                val local = currentVersion.split(".").mapNotNull { it.toIntOrNull() }
                val maxLen = maxOf(remote.size, local.size)
                var lt: Boolean? = null
                for (i in 0 until maxLen) {
                    val r = remote.getOrElse(i) { 0 }
                    val l = local.getOrElse(i) { 0 }
                    if (r != l) { lt = r > l; break }
                }
                if (lt == true) {
                    hasAppUpdate = true
                    latestAppVersion = update.version
                    appUpdateDownloadUrl = update.downloadUrl
                }
            }
        } catch (e: Exception) {
        } finally {
            // Set in finally so the UI always leaves the checking state, even when the request
            // throws.
            isAppUpdateCheckComplete = true
        }
    }

    /**
     * 0 when no profile is loaded; per-user writes check for a value above 0.
     */
    val userId: Int get() = userProfile?.id ?: 0

    fun persistSavedAccounts() {
        val array = JSONArray()
        for (account in savedAccounts) {
            val obj = JSONObject()
            obj.put("id", account.id)
            obj.put("email", account.email)
            obj.put("nickname", account.nickname)
            account.avatarBytes?.let { obj.put("avatar", Base64.encodeToString(it, Base64.DEFAULT)) }
            account.authProvider?.let { obj.put("authProvider", it) }
            account.lastUsedAt?.let { obj.put("lastUsedAt", it) }
            array.put(obj)
        }
        // Rewrites the whole list under one key, so removals are persisted as well.
        prefs.edit().putString("savedAccounts", array.toString()).apply()
    }

    // Stores devices, favorites, name and avatar under a per-user key prefix.
    fun saveUserData(uid: Int) {
        // A non-positive uid writes nothing, so a session without a profile never creates "u0_"
        // keys.
        if (uid <= 0) return
        val prefix = "u${uid}_"
        // Unlike save(), this per-user copy does not store powerState.
        val deviceArray = JSONArray()
        for (device in devices) {
            val obj = JSONObject()
            obj.put("id", device.id)
            obj.put("name", device.name)
            obj.put("battery", device.battery)
            obj.put("isOnline", device.isOnline)
            obj.put("connectType", device.connectType.name)
            obj.put("serialNumber", device.serialNumber)
            obj.put("bleUuid", device.bleUuid)
            obj.put("modelNumber", device.modelNumber)
            obj.put("manufacturerName", device.manufacturerName)
            obj.put("ledCount", device.ledCount)
            device.firmwareUpdatedAt?.let { obj.put("firmwareUpdatedAt", it) }
            device.firmwareUpdateOperationId?.let { obj.put("firmwareUpdateOperationId", it) }
            deviceArray.put(obj)
        }
        val favoriteArray = JSONArray()
        for (favorite in favorites) {
            val obj = JSONObject()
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
            favorite.colorHexes?.let { obj.put("colorHexes", JSONArray(it)) }
            favoriteArray.put(obj)
        }
        val editor = prefs.edit()
            .putString(prefix + "devices", deviceArray.toString())
            .putString(prefix + "favorites", favoriteArray.toString())
            .putString(prefix + "userName", userName)
        val avatar = avatarBytes
        if (avatar != null) {
            editor.putString(prefix + "avatarBase64", Base64.encodeToString(avatar, Base64.DEFAULT))
        } else {
            // The key is removed when there is no avatar, so a later loadUserData sets avatarBytes
            // back to null for this user.
            editor.remove(prefix + "avatarBase64")
        }
        editor.apply()
    }

    fun loadUserData(uid: Int) {
        if (uid > 0) {
            val prefix = "u${uid}_"
            val devicesJson = prefs.getString(prefix + "devices", null)
            if (devicesJson != null) {
                try {
                    val array = JSONArray(devicesJson)
                    // The list is cleared only after the JSON parses as an array. A missing key or
                    // any parse failure also leaves devices empty, instead of keeping the previous
                    // user's devices.
                    devices.clear()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val connectType = if (obj.optString("connectType") == "WIFI") ConnectType.WIFI else ConnectType.BLE
                        // Unlike the restore at construction, no address, serial or duplicate
                        // fixes are applied here, and powerState is not restored.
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
                devices.clear()
            }
            // Favorites are reloaded even when the device JSON was missing or bad.
            loadControlFavoriteCache(uid)
            val avatarBase64 = prefs.getString(prefix + "avatarBase64", null)
            avatarBytes = avatarBase64?.let { Base64.decode(it, Base64.DEFAULT) }
            // The name is overwritten only when one is stored, so otherwise the current userName
            // stays.
            prefs.getString(prefix + "userName", null)?.let { userName = it }
        }
    }

    private fun loadControlFavoriteCache(uid: Int) {
        val prefix = "u${uid}_"
        // 1. 从独立缓存加载
        val cacheJson = prefs.getString(prefix + "favorites", null)
        // Cleared before parsing, so a missing or bad cache leaves only what SyncService returns
        // below.
        favorites.clear()
        if (cacheJson != null) {
            try {
                val arr = JSONArray(cacheJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // colorHexes：可选的 int 数组，只保留 0..0xFFFFFF 范围内的颜色
                    val chArr = obj.optJSONArray("colorHexes")
                    val hexes: List<Int>? = chArr?.let { arr ->
                        (0 until arr.length()).map { arr.optInt(it, -1) }.filter { it in 0..0xFFFFFF }.ifEmpty { null }
                    }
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
                        colorHexes = hexes,
                        colorGroup = obj.optInt("colorGroup", 0),
                        deviceId = obj.optString("deviceId", "")
                    ))
                }
            } catch (_: Exception) {}
        }
        // 2. 从 SyncService 缓存覆盖
        val cachedFavs = SyncService.restoreFavoriteCache(this, uid, favorites.toList())
        // The mutable snapshot applies the clear and the refill as one change, so observers never
        // see an empty favorites list in between.
        Snapshot.withMutableSnapshot {
            favorites.clear()
            favorites.addAll(cachedFavs)
        }
    }

    fun clearUserData() {
        devices.clear(); favorites.clear(); messages.clear(); sharedModes.clear(); popularModes.clear(); myCreations.clear(); myFavoriteIDs.clear()
        // Built-in tracks are kept and user-added tracks are dropped. Saved accounts, cached
        // ideas, the pending favorite sets and the location cache are left as they are.
        musicLibrary.removeAll { !it.isBuiltIn }
        seenNewDeviceIDs.value = emptySet()
        clearAllDeviceParams()
        avatarBytes = null
        deviceGroups.clear()
        hasFirmwareUpdate = false
        firmwareUpdateInfo = null
        testFirmwareInfo = null
        firmwareUpdateDeviceId = null
        // Bumping the generation makes the finally block of a running checkFirmwareUpdate skip
        // resetting isCheckingFirmware; this method clears that flag itself on the next line.
        firmwareCheckGeneration++
        isCheckingFirmware = false
    }

    // ═══ Multi-Account Support ═══

    fun saveCurrentAccountToList(authProvider: String? = null) {
        // Requires both a loaded profile and a token. The token is kept under "authToken_<id>" so
        // switchAccount can reuse it later.
        val id = userId.takeIf { it > 0 } ?: return
        val token = authToken ?: return
        prefs.edit().putString("authToken_$id", token).apply()
        val existingAuthProvider = savedAccounts.indexOfFirst { it.id == id }
        // A null authProvider keeps the provider of the existing entry, so re-saving an email
        // account without one keeps "email".
        val resolvedAuthProvider = authProvider ?: existingAuthProvider.let { index ->
            if (index >= 0) savedAccounts[index].authProvider else null
        }
        val account = SavedAccount(
            id = id,
            email = userEmail.ifEmpty { userProfile?.email ?: "" },
            nickname = userName,
            avatarBytes = avatarBytes,
            authProvider = resolvedAuthProvider,
            lastUsedAt = System.currentTimeMillis()
        )
        // An existing entry is replaced in place to keep its position in the list; a new account
        // is appended.
        if (existingAuthProvider >= 0) savedAccounts[existingAuthProvider] = account
        else savedAccounts.add(account)
        persistSavedAccounts()
    }

    fun switchAccount(account: SavedAccount, onNeedLogin: () -> Unit, onDone: () -> Unit) {
        // With no stored token for the account, the caller is asked to log in and the current
        // session is not touched.
        val token = prefs.getString("authToken_${account.id}", null)
        if (token.isNullOrBlank()) { onNeedLogin(); return }

        val oldId = this.userId
        val oldToken = authToken
        // The outgoing account and its data are saved before any state changes, so its per-user
        // keys reflect the moment of the switch.
        saveCurrentAccountToList()
        saveUserData(oldId)

        viewModelScope.launch {
            setLoading(true)
            var committed = false
            try {
                // The new token is installed first so getProfile runs as the new account. Old
                // state is cleared only after the profile call succeeds.
                ApiService.authToken = token
                val p = ApiService.getProfile()

                // 先清理所有旧 on-device 状态，再载入新账号数据
                clearUserData()
                // The order matters: clear the old user's state, prepare the device params for the
                // new id, then load the new user's cached data.
                initDeviceParams(getApplication<Application>(), p.id)
                loadUserData(p.id)

                authToken = token
                userProfile = p; userName = p.nickname ?: p.email ?: "User"; userEmail = p.email ?: ""
                isLoggedIn = true
                prefs.edit().putString("authToken", token).putString("userName", userName).apply()
                ApiService.authToken = token
                // From here the new session is stored in preferences, so the catch below finishes
                // the switch instead of rolling it back.
                committed = true

                val idx = savedAccounts.indexOfFirst { it.id == account.id }
                if (idx >= 0) {
                    // The refreshed entry keeps its authProvider, prefers the profile email, and
                    // sets lastUsedAt to now.
                    savedAccounts[idx] = SavedAccount(account.id, p.email?:account.email, userName, avatarBytes, account.authProvider, System.currentTimeMillis())
                }
                persistSavedAccounts()
                SyncService.pullAllOnLogin(this@AppState)
                // 头像 URL 下载
                p.avatarUrl?.let { if (it.isNotEmpty()) downloadAvatarFromUrl(it) }

                JPushReceiver.reportPendingToken(getApplication<Application>())
                loadMessages()
                loadGroups()
                // Saves the per-user snapshot after messages and groups have been requested and
                // the sync pull has run.
                saveUserData(p.id)
                onDone()
            } catch (e: Exception) {
                // Once the new session is stored, a later failure keeps it instead of mixing accounts.
                if (committed) { onDone(); return@launch }
                // Every earlier failure restores the previous token, not just a 401.
                ApiService.authToken = oldToken
                // Before the commit, any failure restores the previous token in both ApiService
                // and this state.
                authToken = oldToken
                // 只有 401 才删 token
                if (e is ApiError.Unauthorized) {
                    // Only a 401 removes the stored token and the saved entry; other failures keep
                    // the account available to try again.
                    prefs.edit().remove("authToken_${account.id}").apply()
                    savedAccounts.removeAll { it.id == account.id }
                    persistSavedAccounts()
                }
                onNeedLogin()
            } finally { setLoading(false) }
        }
    }

    fun removeSavedAccount(account: SavedAccount) {
        // Matches by id only, and does not touch the current session even when the removed account
        // is the active one.
        prefs.edit().remove("authToken_${account.id}").apply()
        savedAccounts.removeAll { it.id == account.id }
        persistSavedAccounts()
    }

    // ═══ Admin check — 优先用资料中的 isAdmin，否则解析 token 中的 is_admin ═══
    val isAdmin: Boolean get() {
        // A profile value wins. The token is decoded only when no profile is loaded or the profile
        // leaves isAdmin null.
        userProfile?.isAdmin?.let { return it }
        val tok = authToken ?: return false
        return try {
            val parts = tok.split(".")
            if (parts.size != 3) return false
            // Converts the URL-safe alphabet to standard Base64 and pads to a multiple of 4. For
            // example, a payload of length 22 gets (4 - 2) % 4 = 2 "=" signs, and one of length 24
            // gets none.
            val b64 = parts[1].replace("-", "+").replace("_", "/")
            val padded = b64 + "=".repeat((4 - b64.length % 4) % 4)
            val decoded = String(android.util.Base64.decode(padded, android.util.Base64.DEFAULT))
            JSONObject(decoded).optInt("is_admin", 0) == 1
        } catch (_: Exception) { false }
    }
    /**
     * checkFirmwareUpdate and clearUserData both increment it, so an older check can tell that it
     * has been superseded.
     */
    var firmwareCheckGeneration = 0                                  // 递增防竞态：升级检查用的版本戳

    val isShipping: Boolean
        get() {
            // Same fallback order as isAdmin: the profile value, then the "is_shipping" claim
            // decoded from a three-part token.
            userProfile?.isShipping?.let { return it }
            val token = authToken ?: return false
            return try {
                val parts = token.split(".")
                if (parts.size != 3) return false
                val payload = parts[1].replace("-", "+").replace("_", "/")
                val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
                val json = String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
                org.json.JSONObject(json).optInt("is_shipping", 0) == 1
            } catch (e: Exception) { false }
        }

    // Test-accessory flag. Prefers the value in UserProfile; falls back to decoding is_test from the JWT.
    val isTest: Boolean
        get() {
            userProfile?.isTest?.let { return it }
            val token = authToken ?: return false
            return try {
                val parts = token.split(".")
                if (parts.size != 3) return false
                val payload = parts[1].replace("-", "+").replace("_", "/")
                val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
                val json = String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
                org.json.JSONObject(json).optInt("is_test", 0) == 1
            } catch (e: Exception) { false }
        }

    private fun fwStatePrefix(deviceId: String): String {
        // Key by the device serial when the device is known, else by the given id.
        val sn = devices.find { it.id == deviceId || it.serialNumber == deviceId }?.serialNumber ?: deviceId
        return "fwstate_${sn}_"
    }
    /**
     * The firmware state is kept in a separate preferences file from "app_prefs", looked up on
     * each call.
     */
    private fun fwPrefs() = getApplication<Application>()
        .getSharedPreferences("fw_state", Context.MODE_PRIVATE)

    fun installedChannel(deviceId: String): ApiService.FirmwareChannel {
        val p = fwPrefs()
        val key = fwStatePrefix(deviceId) + "channel"
        val raw = p.getString(key, null)
        // An absent or unrecognized channel string counts as PRODUCTION.
        return ApiService.FirmwareChannel.entries.firstOrNull { it.raw == raw }
            ?: ApiService.FirmwareChannel.PRODUCTION
    }

    fun installedBetaSeq(deviceId: String): Int =
        fwPrefs().getInt(fwStatePrefix(deviceId) + "betaseq", -1)

    // True once any firmware state (restore or a local install) has been recorded for this device.
    fun hasLocalFirmwareState(deviceId: String): Boolean =
        fwPrefs().contains(fwStatePrefix(deviceId) + "channel")

    // Epoch (seconds) of the last firmware install/restore recorded locally; 0 = unknown.
    fun localFirmwareStateAt(deviceId: String): Long =
        fwPrefs().getLong(fwStatePrefix(deviceId) + "at", 0L)

    // Parses a "yyyy-MM-dd HH:mm:ss" time in Asia/Shanghai to epoch seconds so it can be compared
    // with localFirmwareStateAt on the same scale. 0 if absent/unparseable.
    fun chinaTimeEpoch(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return try {
            // A new formatter is created on each call, because SimpleDateFormat instances are not
            // thread-safe.
            val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            f.timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
            (f.parse(raw)?.time ?: return 0L) / 1000
        } catch (e: Exception) { 0L }
    }

    fun recordInstalledFirmware(deviceId: String, channel: ApiService.FirmwareChannel, betaSeq: Int) {
        // The stamp is in epoch seconds, the same scale that chinaTimeEpoch and
        // localFirmwareStateAt use.
        val prefix = fwStatePrefix(deviceId)
        // Stamp the install time.
        fwPrefs().edit()
            .putLong(prefix + "at", System.currentTimeMillis() / 1000)
            .putString(prefix + "channel", channel.raw)
            .also {
            if (channel == ApiService.FirmwareChannel.TEST) {
                it.putInt(prefix + "betaseq", betaSeq)
                // "hasbeta" is only ever set to true here; a later production install removes the
                // beta seq but keeps this flag.
                it.putBoolean(prefix + "hasbeta", true)
            } else it.remove(prefix + "betaseq")
        }.apply()
    }

    // True if this device has ever installed a Test/beta build.
    fun hasInstalledBeta(deviceId: String): Boolean =
        fwPrefs().getBoolean(fwStatePrefix(deviceId) + "hasbeta", false)

    // Mirror the server's firmware state into the local store. A positive betaSeq means the device
    // is on the Test channel; otherwise it is on production and hasEverInstalledBeta is kept as is.
    fun restoreFirmwareStateFromServer(
        deviceId: String,
        betaSeq: Int?,
        hasEverInstalledBeta: Boolean = false,
        updatedAt: String? = null,
    ) {
        val prefix = fwStatePrefix(deviceId)
        val serverAt = chinaTimeEpoch(updatedAt)
        fwPrefs().edit().apply {
            // Use the server's time when it sent one, else now.
            putLong(prefix + "at", if (serverAt > 0) serverAt else System.currentTimeMillis() / 1000)
            if (betaSeq != null && betaSeq > 0) {
                putString(prefix + "channel", ApiService.FirmwareChannel.TEST.raw)
                putInt(prefix + "betaseq", betaSeq)
                putBoolean(prefix + "hasbeta", true)
            } else {
                putString(prefix + "channel", ApiService.FirmwareChannel.PRODUCTION.raw)
                // On the production path the flag is overwritten with the argument, which defaults
                // to false, so a call without it clears a recorded beta flag.
                putBoolean(prefix + "hasbeta", hasEverInstalledBeta)
                remove(prefix + "betaseq")
            }
        }.apply()
    }

    // Installed firmware version, looked up by the given id and then by the device serial.
    // Empty when neither has a version stored.
    private fun installedVersionOf(deviceId: String): String {
        // Matches the device by id, serial or bleUuid. The params under the given id are tried
        // first, then those under the serial; distinct avoids looking up the same key twice.
        val ble = devices.find { it.id == deviceId || it.serialNumber == deviceId || it.bleUuid == deviceId }
        return listOfNotNull(deviceId, ble?.serialNumber?.takeIf { it.isNotBlank() })
            .distinct()
            .mapNotNull { key -> loadDeviceParams(key).firmwareVersion.takeIf { it.isNotEmpty() } }
            .firstOrNull() ?: ""
    }

    // Whether the offered firmware should be presented as an update for this device.
    fun isFirmwareUpgrade(info: ApiService.FirmwareInfo, deviceId: String): Boolean {
        val installed = installedVersionOf(deviceId)
        // No installed-version baseline: offer only for an admin.
        if (installed.isEmpty()) return isAdmin
        // Worked case on the Test channel, installed "1.2.0" with beta seq 3: an offer of "1.1.9"
        // production gives true; "1.2.0" beta seq 4 gives true for everyone; "1.2.0" beta seq 3
        // gives true only for an admin.
        val cmp = compareFirmwareVersions(info.version, installed)
        if (cmp < 0) {
            // An older build is offered only as a production build to a device on the Test channel.
            return installedChannel(deviceId) == ApiService.FirmwareChannel.TEST && !info.isBeta
        }
        if (cmp > 0) return true
        if (info.isBeta) {
            if (installedChannel(deviceId) != ApiService.FirmwareChannel.TEST) return true
            // Admins are offered an equal or newer beta seq (>=); others only a strictly newer one (>).
            val cmp2 = info.betaSeq.compareTo(installedBetaSeq(deviceId))
            return if (isAdmin) cmp2 >= 0 else cmp2 > 0
        }
        // Same version, production build: offered to a device on the Test channel, else only to an admin.
        if (installedChannel(deviceId) == ApiService.FirmwareChannel.TEST) return true
        return isAdmin
    }

    // True ONLY when the server's offer is STRICTLY NEWER than what's on the accessory (a real
    // upgrade) — never a same-version rollback. An unknown baseline counts as newer.
    fun isFirmwareStrictlyNewer(info: ApiService.FirmwareInfo, deviceId: String): Boolean {
        val installed = installedVersionOf(deviceId)
        if (installed.isEmpty()) return true
        // Comparison pads with zeros, so installed "1.2" against an offered "1.2.0" counts as the
        // same version.
        val cmp = compareFirmwareVersions(info.version, installed)
        if (cmp != 0) return cmp > 0
        // Same version: beta is a genuine "newer" only off the production build, or to a strictly
        // newer beta seq while on test. Production at the same version → never a strict upgrade.
        if (!info.isBeta) return false
        if (installedChannel(deviceId) != ApiService.FirmwareChannel.TEST) return true
        // Installed beta seq is -1 when none is stored, so any non-negative beta seq counts as
        // newer.
        return info.betaSeq > installedBetaSeq(deviceId)
    }

    // True when a production build is offered to a device on the Test channel whose installed
    // version is known.
    fun isRevertToProduction(info: ApiService.FirmwareInfo, deviceId: String): Boolean {
        if (info.isBeta) return false
        if (installedChannel(deviceId) != ApiService.FirmwareChannel.TEST) return false
        // Requires a real installed version (never an empty baseline).
        return installedVersionOf(deviceId).isNotEmpty()
    }

    // Numeric version parts: a leading v/V and any "-beta" suffix are dropped, the rest is split
    // on '.', and parts that are not numbers count as 0.
    private fun compareFirmwareVersionsParts(v: String): List<Int> {
        val trimmed = v.trim().trimStart('v', 'V')
        // Example: "v1.2.3-beta.4" becomes "1.2.3-beta.4", then "1.2.3", then [1, 2, 3]; "1.x"
        // becomes [1, 0].
        val base = trimmed.split("-beta.", "-beta")[0]
        return base.split(".").map { it.toIntOrNull() ?: 0 }
    }

    /**
     * Returns exactly 1, 0 or -1. Missing trailing parts count as 0, so "1.2" and "1.2.0" compare
     * equal.
     */
    fun compareFirmwareVersions(v1: String, v2: String): Int {
        val p1 = compareFirmwareVersionsParts(v1)
        val p2 = compareFirmwareVersionsParts(v2)
        val maxLen = maxOf(p1.size, p2.size)
        for (i in 0 until maxLen) {
            val a = p1.getOrElse(i) { 0 }
            val b = p2.getOrElse(i) { 0 }
            if (a > b) return 1
            if (a < b) return -1
        }
        return 0
    }

    // Copies the mp3s bundled in assets/music into filesDir/music and adds every one that is not
    // yet a built-in track of the library to the front of the library.
    suspend fun mergeBuiltInTracks() {
        val app = getApplication<Application>()
        val dir = File(app.filesDir, "music")
        // Ensures the target directory exists before any copy; if creating it fails, each copy
        // fails and that asset is skipped.
        dir.mkdirs()
        val names = try {
            // A missing asset folder or a listing error yields no names, and nothing is merged.
            app.assets.list("music") ?: emptyArray<String>()
        } catch (e: Exception) { emptyArray<String>() }
        val newTracks = mutableListOf<MusicTrack>()
        for (name in names) {
            if (!name.endsWith(".mp3")) continue
            // An asset is skipped when any built-in track's filename ends with its name, which
            // includes tracks restored from preferences in init.
            if (musicLibrary.any { it.isBuiltIn && it.filename.endsWith(name) }) continue
            val dest = File(dir, name)
            // An existing copy is reused as is. A failed copy skips that asset without adding a
            // track.
            if (!dest.exists()) {
                try {
                    app.assets.open("music/$name").use { input ->
                        FileOutputStream(dest).use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) { continue }
            }
            val duration = try {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(dest.absolutePath)
                // Duration is 0 when the metadata is missing, not numeric, or cannot be read.
                val d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                retriever.release()
                d
            } catch (e: Exception) { 0L }
            newTracks.add(
                MusicTrack(
                    title = name.substringBeforeLast("."),
                    filename = dest.absolutePath,
                    durationMs = duration,
                    isBuiltIn = true,
                )
            )
        }
        if (newTracks.isNotEmpty()) {
            // The new tracks are added on Main, at the front of the list, ahead of everything
            // already in it.
            withContext(Dispatchers.Main) { musicLibrary.addAll(0, newTracks) }
        }
    }

    fun loadLEDPresetsFromLocal() {
        val json = prefs.getString("ledLengthPresets", null)
        if (json != null) {
            try {
                val array = org.json.JSONArray(json)
                val list = mutableListOf<Pair<String, Int>>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // Each entry needs "label" and "count". One bad entry aborts the parse, and
                    // the presets already in memory stay unchanged, because the list is assigned
                    // only after the loop finishes.
                    list.add(Pair(obj.getString("label"), obj.getInt("count")))
                }
                ledLengthPresets = list
            } catch (_: Exception) {}
        }
    }

    fun fetchLEDPresets(scope: CoroutineScope) {
        // Without a token nothing is launched; the request runs in the caller's scope, so it is
        // cancelled with that scope.
        val token = authToken ?: return
        scope.launch(Dispatchers.IO) {
            try {
                fetchLedPresets(this@AppState, token)
            } catch (_: Exception) {}
        }
    }

    fun hasFirmwareUpdateForDevice(deviceId: String): Boolean {
        // Only the device that the last check was made for can report an update; any other id
        // returns false.
        if (firmwareUpdateDeviceId != deviceId) return false
        firmwareUpdateInfo?.let { fw ->
            val installedVer = installedVersionOf(deviceId)
            val serialNumber = devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId || it.bleUuid == deviceId }?.serialNumber ?: deviceId
            // The forced-offer flag is keyed by serial and version in the separate "ota_prefs"
            // file.
            val sp = getApplication<Application>().getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
            val ignored = sp.getBoolean("ota_forced_${serialNumber}_${fw.version}", false)
            // For the two listed versions, unless the flag is set, the offer is made when the
            // installed version is unknown or equals the offered one, before the general upgrade
            // rule applies.
            if ((fw.version == "26.0.1" || fw.version == "26.0.2") && !ignored) {
                if (installedVer.isEmpty() || installedVer == fw.version) return true
            }
            val shouldUpgrade = isFirmwareUpgrade(fw, deviceId)
            if (shouldUpgrade) return true
        }
        // A test build is considered only for admin or test users, under the same upgrade rule.
        if (isAdmin || isTest) {
            testFirmwareInfo?.let { fw ->
                val shouldUpgrade = isFirmwareUpgrade(fw, deviceId)
                if (shouldUpgrade) return true
            }
        }
        return false
    }

    fun checkFirmwareUpdate(deviceId: String, scope: CoroutineScope) {
        // Ignored while a check is running or an OTA transfer is active, so at most one check runs
        // at a time.
        if (isCheckingFirmware || OTAService.isActive()) return
        val saveGen = ++firmwareCheckGeneration
        // The generation and the user id are captured at start so the worker can drop results
        // after a newer check or an account change.
        val saveUserId = userId
        isCheckingFirmware = true
        scope.launch(Dispatchers.IO) {
            try {
                // Drops results of a superseded check or of another user
                com.milerel.hiku.app.checkFirmwareUpdate(deviceId, this@AppState, saveUserId, saveGen)
            } catch (_: Exception) {
            } finally {
                // Example: a check starts as generation 5 and clearUserData bumps it to 6; this
                // finally sees 5 != 6 and leaves the flag alone.
                if (saveGen == firmwareCheckGeneration) isCheckingFirmware = false
            }
        }
    }

    fun openAppUpdate(context: Context) {
        val url = appUpdateDownloadUrl ?: return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets this start from a non-Activity context. A missing handler for the URL
            // is swallowed by the catch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {}
    }

    // ===== 定位缓存 =====
    fun saveLocation(city: String, district: String, lat: Double, lng: Double, fullAddress: String = "") {
        locationCity = city
        locationDistrict = district
        // Without a full address, the district and city are joined with a space. For example, city
        // "A" with district "B" gives "B A", while locationLabel shows "A B".
        locationFullAddress = fullAddress.ifEmpty { listOf(district, city).filter { it.isNotEmpty() }.joinToString(" ") }
        lastGeocodedLat = lat
        lastGeocodedLng = lng
        // The location is written at once instead of waiting for save(), which persists only the
        // coordinates.
        prefs.edit()
            .putString("locationCity", city)
            .putString("locationDistrict", district)
            .putString("locationFullAddress", locationFullAddress)
            .putFloat("lastGeocodedLat", lat.toFloat())
            .putFloat("lastGeocodedLng", lng.toFloat())
            .apply()
    }

    val locationLabel: String get() {
        val c = locationCity; val d = locationDistrict
        // The placeholder shows only when both parts are empty; with one part empty, the other is
        // shown alone.
        return when {
            c.isEmpty() && d.isEmpty() -> "定位中..."
            d.isEmpty() -> c
            c.isEmpty() -> d
            else -> "$c $d"
        }
    }

    fun clearLocationCache() {
        locationCity = ""
        locationDistrict = ""
        locationFullAddress = ""
        lastGeocodedLat = 0.0
        lastGeocodedLng = 0.0
        prefs.edit()
            .remove("locationCity")
            .remove("locationDistrict")
            .remove("locationFullAddress")
            .remove("lastGeocodedLat")
            .remove("lastGeocodedLng")
            .apply()
    }

    // ===== New device tracking =====
    fun isNewDevice(id: String): Boolean = id !in seenNewDeviceIDs.value
    fun markDeviceAsSeen(id: String) {
        // Adding to the immutable set makes a new Set, so the State sees the change. The whole set
        // is then rewritten to preferences.
        seenNewDeviceIDs.value = seenNewDeviceIDs.value + id
        prefs.edit().putStringSet("seenNewDeviceIDs", seenNewDeviceIDs.value).apply()
    }

    // ===== 创意广场本地缓存（持久化） =====
    @Throws(JSONException::class)
    fun persistCachedIdeas() {
        // Null text fields are written as "", which the restore at construction reads back as
        // null.
        val arr = JSONArray()
        for (idea in cachedIdeas) {
            JSONObject().apply {
                put("id", idea.id)
                put("userId", idea.userId)
                put("title", idea.title)
                put("description", idea.description)
                put("titleJson", idea.titleJson ?: "")
                put("descriptionJson", idea.descriptionJson ?: "")
                put("createdAt", idea.createdAt)
                put("nickname", idea.nickname ?: "")
                put("avatarUrl", idea.avatarUrl ?: "")
                put("likesCount", idea.likesCount)
                put("userLiked", idea.userLiked)
                put("status", idea.status ?: "")
                put("adminReply", idea.adminReply ?: "")
                put("repliesJson", idea.repliesJson ?: "")
                idea.cachedSupporters?.let { supporters ->
                    val supArr = JSONArray()
                    for (s in supporters) {
                        JSONObject().apply {
                            put("id", s.id)
                            put("nickname", s.nickname ?: "")
                            put("avatarUrl", s.avatarUrl ?: "")
                        }.also { supArr.put(it) }
                    }
                    put("cachedSupporters", supArr)
                }
            }.also { arr.put(it) }
        }
        // Cached ideas are written only here; save() does not include them.
        prefs.edit().putString("cachedIdeas", arr.toString()).apply()
    }

    val hasUnreadMessages: Boolean get() = unreadMessageCount > 0

    private var isLoadingGroups = false

    fun loadGroups() {
        // The flag is checked and set on the caller's thread and cleared in finally, so
        // overlapping calls are dropped until the current load ends.
        if (isLoadingGroups) return
        isLoadingGroups = true
        viewModelScope.launch {
            try {
                val remote = ApiService.getGroupList()
                // The list is replaced only after the fetch succeeds; a failure leaves the
                // previous groups.
                deviceGroups.clear()
                deviceGroups.addAll(remote)
            } catch (_: Exception) {
            } finally { isLoadingGroups = false }
        }
    }

    fun addGroup(group: ApiService.DeviceGroup) {
        // Any group with the same id is removed first, so the added group appears once, at the
        // front.
        deviceGroups.removeAll { it.id == group.id }
        deviceGroups.add(0, group)
    }

    fun removeGroup(groupId: String) {
        // The group is removed locally at once; a failed server delete is ignored and the group is
        // not restored.
        deviceGroups.removeAll { it.id == groupId }
        viewModelScope.launch {
            try { ApiService.deleteGroup(groupId) } catch (_: Exception) {}
        }
    }

    fun markAllRead() {
        // The local change and its save happen before any request, so the UI updates even if every
        // request fails.
        messages.replaceAll { it.copy(isRead = true) }
        unreadMessageCount = 0
        save()
        viewModelScope.launch {
            // Sends one request per message, including messages already read; each failure is
            // ignored on its own.
            messages.forEach { msg ->
                try { ApiService.markMessageRead(msg.id) } catch (_: Exception) {}
            }
        }
    }

    fun markMessageRead(id: Int) {
        val idx = messages.indexOfFirst { it.id == id }
        if (idx >= 0) {
            val wasUnread = !messages[idx].isRead
            messages[idx] = messages[idx].copy(isRead = true)
            // The count drops only for a message that was unread, and never below 0.
            if (wasUnread && unreadMessageCount > 0) unreadMessageCount--
            save()
        }
        val uid = userProfile?.id
        viewModelScope.launch {
            try { ApiService.markMessageRead(id) } catch (_: Exception) {}
        }
    }

    // 验证当前登录用户的密码
    fun verifyPassword(password: String, onResult: (Boolean) -> Unit) {
        // Uses the profile email first, then userEmail. With neither, the callback gets false
        // synchronously and no request is made.
        val email = userProfile?.email ?: if (userEmail.isNotEmpty()) userEmail else { onResult(false); return }
        viewModelScope.launch {
            val ok = try { ApiService.verifyPassword(email, password) } catch (_: Exception) { false }
            onResult(ok)
        }
    }

    fun loadMessages() {
        val token = authToken
        // No request is made without a non-blank token.
        if (token.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val dtos = ApiService.fetchMessages()
                try {
                    for (dto in dtos) {
                        val idx = messages.indexOfFirst { it.id == dto.id }
                        // Unknown server ids are appended at the end. Local messages the server no
                        // longer returns are kept.
                        if (idx < 0) {
                            messages.add(MessageModel(
                                id = dto.id,
                                type = try { MessageType.valueOf(dto.type?.uppercase() ?: "SYSTEM") } catch (_: Exception) { MessageType.SYSTEM },
                                title = dto.title,
                                titleEn = dto.titleEn ?: "",
                                body = dto.body,
                                bodyEn = dto.bodyEn ?: "",
                                bodyJson = dto.bodyJson,
                                date = try { MessageModel.parseDate(dto.createdAt) } catch (_: Exception) { Date() },
                                isRead = dto.read,
                                titleJson = dto.titleJson
                            ))
                        } else {
                            val existing = messages[idx]
                            // Update from backend, keeping local values where the backend has none
                            messages[idx] = existing.copy(
                                title = dto.title,
                                titleEn = dto.titleEn ?: existing.titleEn,
                                titleJson = dto.titleJson.ifEmpty { existing.titleJson },
                                body = dto.body,
                                bodyEn = dto.bodyEn ?: existing.bodyEn,
                                bodyJson = dto.bodyJson.ifEmpty { existing.bodyJson },
                                isRead = existing.isRead || dto.read
                            )
                        }
                    }
                    // Recounted from the merged list, so the count reflects both new and updated
                    // messages.
                    unreadMessageCount = messages.count { !it.isRead }
                    save()
                    userId.takeIf { it > 0 }?.let { saveUserData(it) }
                } catch (e: Exception) {
                }
            } catch (_: Exception) {}
        }
    }

    fun addBatteryAlert(title: String, body: String) {
        viewModelScope.launch(Dispatchers.Main) {
            // Only shows a long toast; nothing is added to messages.
            Toast.makeText(getApplication(), "$title\n$body", Toast.LENGTH_LONG).show()
        }
    }

    fun hideMessage(id: Int) {
        viewModelScope.launch {
            // Local state is left alone here; localHideMessage and localRestoreMessage change the
            // list separately.
            hideMessageRemote(id)
        }
    }

    /** Removes a message from local state. */
    fun localHideMessage(id: Int) {
        messages.removeAll { it.id == id }
    }

    /** Restores a previously removed message to local state. */
    fun localRestoreMessage(msg: MessageModel) {
        if (messages.none { it.id == msg.id }) {
            // A message is re-added at the front only if no message with its id exists, so
            // restoring twice cannot duplicate it.
            messages.add(0, msg)
        }
    }

/**
 * Called once from the init session coroutine after ApiService.authToken has been set to the
 * stored token.
 */
private suspend fun validateToken(token: String) {
        try {
            val profile = ApiService.getProfile()
            initDeviceParams(getApplication(), profile.id)
            val hasLegacy = prefs.getString("devices", null) != null
            val hasNew = prefs.getString("u${profile.id}_devices", null) != null
            // Per-user devices are loaded only when the per-user key exists and the global
            // "devices" key does not; otherwise the list restored at construction is kept.
            if (hasNew && !hasLegacy) {
                loadUserData(profile.id)
            }
            // Favorites are always reloaded from the per-user and sync caches for the validated
            // user.
            loadControlFavoriteCache(profile.id)
            authToken = token
            userProfile = profile
            userName = profile.nickname ?: profile.email ?: "User"
            userEmail = profile.email ?: ""
            isLoggedIn = true
            // Persists the validated session before the sync and message calls below, which may
            // take longer or fail.
            save()
            // Sync devices and favorites with the cloud
            SyncService.pullDevices(this@AppState)
            SyncService.refreshFavorites(this@AppState)
            // Fetch avatar from URL
            profile.avatarUrl?.let { url ->
                if (url.isNotEmpty()) downloadAvatarFromUrl(url)
            }
            try { ApiService.reportDeviceInfo() } catch (_: Exception) {}
            // JPush: report pending token
            JPushReceiver.reportPendingToken(getApplication())
            loadMessages()
            // Check account deletion status
            loadAccountStatus()
            return
        } catch (_: ApiError.Unauthorized) {
            // A 401 ends the stored session: the token is removed from preferences, ApiService and
            // state, and the user is shown as logged out.
            prefs.edit().remove("authToken").apply()
            ApiService.setAuthToken(null)
            authToken = null
            isLoggedIn = false
            return
        } catch (_: Exception) {
        }
        // Any other failure keeps the stored session
        authToken = token
        ApiService.setAuthToken(token)
        userName = prefs.getString("userName", "User") ?: "User"
        isLoggedIn = true
    }

    // Auth
    fun login(email: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            loading = true; authError = null
            try {
                // The current language is sent with the login request.
                val data = ApiService.login(email, password, language)
                ApiService.setAuthToken(data.token)
                authToken = data.token
                userProfile = data.user
                userName = data.user.nickname ?: data.user.email ?: "User"
                userEmail = data.user.email ?: ""
                // Clear previous user's data and load the new user's data
                clearUserData(); loadUserData(data.user.id)
                loggedIn = true
                initDeviceParams(getApplication(), data.user.id)
                save()
                // The account is recorded with provider "email", and its token is stored for later
                // switching.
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

                onSuccess()
            } catch (e: ApiError.ServerError) {
                // Server errors and 401s both show the invalid-credentials text; any other error
                // shows its own message or a generic failure text.
                authError = t("invalid_credentials")
            } catch (e: ApiError.NetworkError) {
                authError = t("network_error_please_check_your_connection")
            } catch (e: ApiError.Unauthorized) {
                authError = t("invalid_credentials")
            } catch (e: Exception) {
                authError = e.message?.takeIf { it.isNotBlank() } ?: t("login_failed")
            } finally { loading = false }
        }
    }

    fun sendCode(email: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            loading = true
            // onSuccess runs inside the try, so an exception thrown by the callback itself is
            // reported through onError.
            try { ApiService.sendCode(email); onSuccess() }
            catch (e: ApiError.ServerError) { onError(e.msg) }
            catch (e: Exception) { onError(e.message ?: t("network_error")) }
            finally { loading = false }
        }
    }

    fun verifyCode(email: String, code: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val data = ApiService.verifyCode(email, code)
                // The temporary token returned here is what register expects as its tempToken
                // argument.
                val tempToken = data.tempToken ?: throw Exception("No temp token")
                onSuccess(tempToken)
            } catch (e: ApiError.ServerError) {
                onError(e.msg)
            } catch (e: Exception) {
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
                // The server token is installed in ApiService and in state before the follow-up
                // calls, which run as the new user.
                val data = ApiService.register(email, nickname, password, tempToken)
                ApiService.setAuthToken(data.token)
                setAuthToken(data.token)
                setUserProfile(data.user)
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
                    ApiService.reportDeviceInfo()
                } catch (e: Exception) { /* ignore */ }
                JPushReceiver.reportPendingToken(getApplication())
                loadMessages()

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
        // The per-user cache keys are removed while userId still reflects the profile, because
        // clearUserData below leaves userProfile set to null only after this runs.
        if (uid > 0) {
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
                savedAccounts[idx] = SavedAccount(old.id, old.email, old.nickname, old.avatarBytes, old.authProvider, old.lastUsedAt)
            }
            // The token stored under "authToken_<id>" is kept, so the account stays in the
            // switcher.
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
        // Only the global token key is removed here; the other global keys keep their values until
        // the next save().
        prefs.edit().remove("authToken").apply()
    }

    // ========== Profile & Avatar ==========

    fun updateProfile(nickname: String? = null, lang: String? = null, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            // The request, state update and callbacks all run in viewModelScope.
            updateProfileRequest(nickname, lang, onSuccess, onError)
        }
    }

    fun uploadAvatar(bytes: ByteArray, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            uploadAvatarRequest(bytes, onSuccess, onError)
        }
    }

    /**
     * The download runs on IO.
     */
    private suspend fun downloadAvatarFromUrl(url: String) {
        withContext(Dispatchers.IO) {
            downloadAvatarData(url, this@AppState)
        }
    }

    /**
     * Returns the Job so callers can wait for the list to be refreshed and saved.
     */
    fun fetchSharedModes(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getSharedModes()
            // Replace the list atomically so observers never see it half-filled
            Snapshot.withMutableSnapshot {
                sharedModes.clear()
                sharedModes.addAll(modes)
            }
            save()
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for shared modes
        }
    }

    fun fetchPopularModes(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getPopularModes()
            // The clear and the refill happen as two separate list changes.
            popularModes.clear()
            popularModes.addAll(modes)
            save()
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for popular modes
        }
    }

    fun fetchMyCreations(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getMyCreations()
            myCreations.clear()
            myCreations.addAll(modes)
            // myCreations is not part of save(); it lives only in memory until the next fetch.
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for creations
        }
    }

    fun fetchMyFavorites(): Job = viewModelScope.launch {
        try {
            val modes = ApiService.getMyFavoriteModes()
            myFavoriteIDs.clear()
            // Replaced by the server's ids, so local favorites that have not yet reached the
            // server drop out until they are retried.
            myFavoriteIDs.addAll(modes.map { it.id })
            userId.takeIf { it > 0 }?.let { saveUserData(it) }
        } catch (e: Exception) {
            // Silently ignore fetch errors for favorites
        }
    }

    fun favoriteSharedMode(id: Int) {
        val myAvatarUrl = userProfile?.avatarUrl
        sharedModes.replaceAll {
            if (it.id == id) {
                val newUseCount = it.useCount + 1
                // Puts my avatar first, removes its older copy, de-duplicates and keeps five. For
                // example, [a,b,c,d,e] with mine m becomes [m,a,b,c,d], and with mine b becomes
                // [b,a,c,d,e]. Without an avatar, the list is unchanged.
                val newRecent = listOfNotNull(if (myAvatarUrl != null && myAvatarUrl.isNotEmpty()) myAvatarUrl else null) +
                    it.recentFavoritors.filter { u -> u != myAvatarUrl }
                it.copy(
                    useCount = newUseCount,
                    recentFavoritors = newRecent.distinct().take(5)
                )
            } else {
                it
            }
        }
        // The local state and the save happen before the request, so the UI shows the favorite at
        // once; only sharedModes is adjusted, not popularModes.
        myFavoriteIDs.add(id)
        pendingUnfavoriteIDs.remove(id)
        save()

        viewModelScope.launch {
            try {
                ApiService.favoriteMode(id)
            } catch (e: Exception) {
                // Queue for a later retry
                pendingFavoriteIDs.add(id)
                save()
            }
        }
    }

    fun unfavoriteSharedMode(id: Int) {
        val myAvatarUrl = userProfile?.avatarUrl
        sharedModes.replaceAll {
            if (it.id == id) {
                // The count never goes below 0, and my avatar is removed from the recent list.
                val newUseCount = maxOf(0, it.useCount - 1)
                val newRecent = it.recentFavoritors.filter { u -> u != myAvatarUrl }
                it.copy(
                    useCount = newUseCount,
                    recentFavoritors = newRecent
                )
            } else {
                it
            }
        }
        myFavoriteIDs.remove(id)
        pendingFavoriteIDs.remove(id)
        save()

        viewModelScope.launch {
            try {
                ApiService.unfavoriteMode(id)
            } catch (e: Exception) {
                // Queue for a later retry
                pendingUnfavoriteIDs.add(id)
                save()
            }
        }
    }

    suspend fun flushPendingFavorites() {
        // Copies of the sets are iterated, so ids can be removed from the live sets inside the
        // loops.
        val favIDs = pendingFavoriteIDs.toSet()
        val unfavIDs = pendingUnfavoriteIDs.toSet()

        // All queued favorites are sent before any queued unfavorites, one request at a time; an
        // id stays queued only if its request throws.
        for (id in favIDs) {
            try {
                ApiService.favoriteMode(id)
                pendingFavoriteIDs.remove(id)
            } catch (e: Exception) {
                // Keep pending if failed
            }
        }
        for (id in unfavIDs) {
            try {
                ApiService.unfavoriteMode(id)
                pendingUnfavoriteIDs.remove(id)
            } catch (e: Exception) {
                // Keep pending if failed
            }
        }
        // Saves whenever anything was attempted, even if every request failed.
        if (favIDs.isNotEmpty() || unfavIDs.isNotEmpty()) {
            save()
        }
    }

    fun updateDeviceIdentity(bleUuid: String, serial: String, modelNumber: String?, manufacturerName: String?) {
        // A blank address or serial makes this a no-op.
        if (bleUuid.isBlank() || serial.isBlank()) {
            return
        }
        // Match by BLE UUID first, then fall back to serial number or id
        val i = devices.indexOfFirst { it.bleUuid == bleUuid }.takeIf { it >= 0 }
            ?: devices.indexOfFirst { it.serialNumber == serial || it.id == serial }
        if (i >= 0) {
            val device = devices[i]
            // The current serial is the stored serialNumber, or, when that is blank, an id
            // starting with "X0" or "Y0".
            val existing = device.serialNumber.takeIf { it.isNotBlank() }
                ?: device.id.takeIf { it.startsWith("X0") || it.startsWith("Y0") }
            if (existing != null && existing != serial) {
                // An existing serial is never replaced by a different X0/Y0 serial
                if (serial.startsWith("X0") || serial.startsWith("Y0")) {
                    Log.w("AppState", "[SERIAL_BLOCKED] updateDeviceIdentity: id=${device.id} existing=$existing new=$serial uuid=$bleUuid")
                    DebugLogStore.sysLog("[SERIAL_BLOCKED] updateDeviceIdentity: id=${device.id} existing=$existing new=$serial uuid=$bleUuid", device.id)
                    return
                }
                Log.w("AppState", "[SERIAL_CHANGED] updateDeviceIdentity: id=${device.id} $existing → $serial uuid=$bleUuid")
                DebugLogStore.sysLog("[SERIAL_CHANGED] updateDeviceIdentity: id=${device.id} $existing → $serial uuid=$bleUuid", device.id)
            }
            // An empty model or manufacturer keeps the stored value.
            devices[i] = devices[i].copy(
                serialNumber = serial,
                bleUuid = bleUuid,
                modelNumber = if (!modelNumber.isNullOrEmpty()) modelNumber else devices[i].modelNumber,
                manufacturerName = if (!manufacturerName.isNullOrEmpty()) manufacturerName else devices[i].manufacturerName,
            )
            save()
        }
    }

    /**
     * Writes only this flag, without the full rewrite that save() does.
     */
    fun saveGridMode() { prefs.edit().putBoolean("isGridMode", isGridMode).apply() }

    fun save() {
        // Local favorites are handed to SyncService before any preferences are written.
        SyncService.recordLocalFavorites(this)
        val arr = JSONArray()
        // Logs every device's id and serial, with "nil" for a blank serial.
        Log.d("SERIAL_TRACK", "save() devices: [${devices.joinToString(", ") { "${it.id}→${it.serialNumber.ifBlank { "nil" }}" }}]")
        for (d in devices) {
            val o = JSONObject()
            o.put("id", d.id)
            o.put("name", d.name)
            o.put("battery", d.battery)
            o.put("isOnline", d.isOnline)
            o.put("connectType", d.connectType.name)
            o.put("serialNumber", d.serialNumber)
            o.put("bleUuid", d.bleUuid)
            o.put("modelNumber", d.modelNumber)
            o.put("manufacturerName", d.manufacturerName)
            o.put("ledCount", d.ledCount)
            d.firmwareUpdatedAt?.let { o.put("firmwareUpdatedAt", it) }
            d.firmwareUpdateOperationId?.let { o.put("firmwareUpdateOperationId", it) }
            // A negative powerState is not persisted
            if (d.powerState >= 0) o.put("powerState", d.powerState)
            
            arr.put(o)
        }
        
        val editor = prefs.edit()
            .putString("devices", arr.toString())
            .putBoolean("isGridMode", isGridMode)
            .putString("language", language)
            .putString("appearanceMode", appearanceMode.name)
            .putString("userName", userName)
            .putFloat("lastGeocodedLat", lastGeocodedLat.toFloat())
            .putFloat("lastGeocodedLng", lastGeocodedLng.toFloat())

        authToken?.let {
            // A null token removes the key, so the restore at construction does not bring back a
            // logged-out session.
            editor.putString("authToken", it)
        } ?: editor.remove("authToken")

        avatarBytes?.let {
            editor.putString("avatarBase64", Base64.encodeToString(it, Base64.DEFAULT))
        } ?: editor.remove("avatarBase64")
            
        // Persist pending favorite operations as comma-separated ID lists
        editor.putString("pendingFavoriteIDs",   pendingFavoriteIDs.joinToString(","))
            .putString("pendingUnfavoriteIDs", pendingUnfavoriteIDs.joinToString(","))
        
        // Persist messages with read state
        val msgArr = JSONArray()
        // The pattern includes the zone offset, so each message's instant survives a change of
        // device time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        for (m in messages) {
            val o = JSONObject()
            o.put("id", m.id)
            o.put("type", m.type.name.lowercase())
            o.put("title", m.title)
            o.put("title_en", m.titleEn)
            o.put("body", m.body)
            o.put("body_en", m.bodyEn)
            if (m.titleJson.isNotEmpty()) {
                val jObj = JSONObject()
                m.titleJson.forEach { (k, v) -> jObj.put(k, v) }
                o.put("title_json", jObj)
            }
            if (m.bodyJson.isNotEmpty()) {
                val jObj = JSONObject()
                m.bodyJson.forEach { (k, v) -> jObj.put(k, v) }
                o.put("body_json", jObj)
            }
            o.put("created_at", sdf.format(m.date))
            if (m.isRead) {
                // The restore at construction reads read state from this key.
                o.put("user_read_at", "1") // Dummy value to indicate it was read
            }
            msgArr.put(o)
        }
        editor.putString("messages", msgArr.toString())

        // Persist shared modes
        val sharedArr = JSONArray()
        for (m in sharedModes) { sharedArr.put(m.toJson()) }
        editor.putString("sharedModes", sharedArr.toString())

        // Persist popular modes
        val popArr = JSONArray()
        for (m in popularModes) { popArr.put(m.toJson()) }
        editor.putString("popularModes", popArr.toString())

        // Persist favorites
        val favArr = JSONArray()
        for (f in favorites) {
            val fj = JSONObject()
            fj.put("id", f.id.toString())
            fj.put("index", f.index)
            fj.put("name", f.name)
            fj.put("nameEn", f.nameEn)
            fj.put("brightness", f.brightness)
            fj.put("speed", f.speed)
            fj.put("ratio", f.ratio)
            fj.put("direction", f.direction)
            fj.put("colorIndex", f.colorIndex)
            fj.put("colorHex", f.colorHex)
            fj.put("colorGroup", f.colorGroup)
            fj.put("deviceId", f.deviceId)
            f.colorHexes?.let { fj.put("colorHexes", JSONArray(it)) }
            favArr.put(fj)
        }
        editor.putString("favorites", favArr.toString())

        // Persist music library
        val musicArr = JSONArray()
        for (t in musicLibrary) {
            val tj = JSONObject()
            tj.put("id", t.id.toString())
            tj.put("title", t.title)
            tj.put("filename", t.filename)
            tj.put("durationMs", t.durationMs)
            tj.put("isBuiltIn", t.isBuiltIn)
            musicArr.put(tj)
        }
        // The whole library is written, so tracks removed from the list drop out of storage.
        editor.putString("musicLibrary", musicArr.toString())

        editor.apply()
        // Also persist the signed-in user's data
        if (userId > 0) saveUserData(userId)
    }

    val canRate: Boolean get() = false

    val shouldShowAutoRating: Boolean get() = false

    val isHuawei: Boolean get() = false

    data class SavedAccount(
        val id: Int,
        val email: String,
        val nickname: String,
        val avatarBytes: ByteArray? = null,
        val authProvider: String? = null,
        val lastUsedAt: Long? = null,
    ) {
        // Equality covers id, email, nickname and avatar contents only
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SavedAccount) return false
            // The identity check also covers both avatars being null.
            return id == other.id && email == other.email && nickname == other.nickname &&
                (avatarBytes === other.avatarBytes ||
                    (avatarBytes != null && other.avatarBytes != null && avatarBytes.contentEquals(other.avatarBytes)))
        }

        /**
         * Uses exactly the fields equals compares, with contentHashCode, so accounts with equal
         * avatar bytes hash the same.
         */
        override fun hashCode(): Int {
            var result = id
            result = 31 * result + email.hashCode()
            result = 31 * result + nickname.hashCode()
            result = 31 * result + (avatarBytes?.contentHashCode() ?: 0)
            return result
        }
    }

    /**
     * Read-only here; this view model never writes that key.
     */
    val accountLoginMethod: String get() = prefs.getString("accountLoginMethod", "") ?: ""

    // Names the callers use for the members above
    @get:JvmName("applicationRef") val application: Application get() = getApplication()
    val app: Application get() = getApplication()
    /**
     * The setter of loading would otherwise have the same JVM signature as fun setLoading;
     * loggedIn and checkingFirmware are renamed for the same reason.
     */
    @set:JvmName("setLoadingAlias") var loading: Boolean get() = isLoading; set(value) { isLoading = value }
    @set:JvmName("setLoggedInAlias") var loggedIn: Boolean get() = isLoggedIn; set(value) { isLoggedIn = value }
    @set:JvmName("setCheckingFirmwareAlias") var checkingFirmware: Boolean get() = isCheckingFirmware; set(value) { isCheckingFirmware = value }
    /**
     * These function names would otherwise clash with the getters the properties already generate.
     */
    @JvmName("isEnglishFn") fun isEnglish() = isEnglish
    @JvmName("isLoggedInFn") fun isLoggedIn() = isLoggedIn
    @JvmName("isAdminFn") fun isAdmin() = isAdmin
    @JvmName("getLanguageFn") fun getLanguage() = language
    @JvmName("setLoadingFn") fun setLoading(value: Boolean) { isLoading = value }
    @JvmName("setAuthErrorFn") fun setAuthError(value: String?) { authError = value }
    /**
     * The JVM name is changed because the authToken property's setter already has the name
     * setAuthToken; the setters below follow the same pattern.
     */
    @JvmName("setAuthTokenFn") fun setAuthToken(value: String?) { authToken = value }
    @JvmName("setUserProfileFn") fun setUserProfile(value: UserProfile?) { userProfile = value }
    @JvmName("setUserNameFn") fun setUserName(value: String) { userName = value }
    @JvmName("setUserEmailFn") fun setUserEmail(value: String) { userEmail = value }
    @JvmName("setLoggedInFn") fun setLoggedIn(value: Boolean) { isLoggedIn = value }
    @JvmName("setShowAccountSelectFn") fun setShowAccountSelect(value: Boolean) { showAccountSelect = value }
    @JvmName("setLocationPermissionGrantedFn") fun setLocationPermissionGranted(value: Boolean) { locationPermissionGranted = value }
    /**
     * Forwards to checkAppUpdate with the same effects on the update fields.
     */
    suspend fun checkForAppUpdate() = checkAppUpdate()
    val activeAccountId: Int get() = userId
    // removeSavedAccount matches by id only
    fun confirmRemoveAccount(id: Int) = removeSavedAccount(SavedAccount(id, "", ""))
    fun getIdeaTitle(item: ApiService.IdeaItem): String = item.displayTitle()
    // False when my favourites are full (10), as the popular list's heart checks; nothing is sent then.
    fun addFavorite(mode: SharedMode): Boolean {
        // The limit counts every id in myFavoriteIDs, including ones added locally before the
        // server confirmed them.
        if (myFavoriteIDs.size >= 10) return false
        favoriteSharedMode(mode.id); return true
    }

    /** The account's deletion status from the server (pending, days left, deadline). */
    suspend fun loadAccountStatus() {
        try {
            val status = ApiService.getAccountStatus()
            // Any status other than "pending" clears the flag. A null daysRemaining counts as 0.
            // On failure, the previous values stay.
            isDeletionPending = status.status == "pending"
            deletionDaysRemaining = status.daysRemaining ?: 0
            deletionDeadline = status.deadlineTs
        } catch (_: Exception) {}
    }

    fun removeTrack(index: Int, context: Context): Boolean {
        // An out-of-range index returns false and changes nothing.
        if (index !in musicLibrary.indices) return false
        // Only the list entry is removed, not the file. A removed built-in track is added back by
        // mergeBuiltInTracks on the next launch.
        musicLibrary.removeAt(index)
        save()
        return true
    }

    private suspend fun updateProfileRequest(nickname: String?, lang: String?, onSuccess: () -> Unit, onError: (String) -> Unit) {
        try {
            val p = ApiService.updateProfile(nickname, lang)
            userProfile = p
            // A null nickname from the server keeps the current userName.
            userName = p.nickname ?: userName
            save()
            onSuccess()
        } catch (e: Exception) { onError(e.message ?: t("action_failed")) }
    }

    private suspend fun uploadAvatarRequest(bytes: ByteArray, onSuccess: () -> Unit, onError: (String) -> Unit) {
        try {
            // Uploaded as unwrapped Base64. The local avatar changes only after the upload
            // succeeds, and save() stores it with DEFAULT flags.
            ApiService.uploadAvatar(Base64.encodeToString(bytes, Base64.NO_WRAP))
            avatarBytes = bytes
            save()
            onSuccess()
        } catch (e: Exception) { onError(e.message ?: t("action_failed")) }
    }
}
