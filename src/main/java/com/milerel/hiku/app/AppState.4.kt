package com.milerel.hiku.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import android.content.SharedPreferences
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.device.clearAllDeviceParams
import com.milerel.hiku.app.device.initDeviceParams
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.sync.SyncService
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AppState(application: Application) : AndroidViewModel(application) {

    // ── Saved multi-accounts ──
    private val savedAccounts = mutableStateListOf<SavedAccount>()

    // ── Device state ──
    private val devices = mutableStateListOf<DeviceModel>()
    private var seenNewDeviceIDs = mutableStateOf<Set<String>>(emptySet())

    // ── Messages ──
    private val messages = mutableStateListOf<MessageModel>()

    lateinit var prefs: SharedPreferences
        private set

    // ── 设备分组数据 ──
    private val deviceGroups = mutableStateListOf<ApiService.DeviceGroup>()

    // ── 控制页独立收藏夹 ──
    private val favorites = mutableStateListOf<FavoriteMode>()

    val musicLibrary = mutableStateListOf<MusicTrack>()

    private fun loadControlFavoriteCache(uid: Int) {
        val prefix = "u${uid}_"
        // 1. 从独立缓存加载
        val cacheJson = prefs.getString(prefix + "favorites", null)
        // Clear first so entries from a previous uid never mix in. Whatever parsed before an
        // exception is still handed to SyncService.
        favorites.clear()
        if (cacheJson != null) {
            try {
                val arr = JSONArray(cacheJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // colorHexes：可选的 int 数组，只保留 0..0xFFFFFF 范围内的颜色
                    val chArr = obj.optJSONArray("colorHexes")
                    // Non-int entries become -1 and are filtered out. A list with no valid colors
                    // becomes null, not empty.
                    val hexes: List<Int>? = chArr?.let { arr ->
                        (0 until arr.length()).map { arr.optInt(it, -1) }.filter { it in 0..0xFFFFFF }.ifEmpty { null }
                    }
                    favorites.add(FavoriteMode(
                        id = UUID.fromString(obj.optString("id", UUID.randomUUID().toString())),
                        index = obj.optInt("index", 0),
                        nameZh = obj.optString("name", ""),
                        nameEn = obj.optString("nameEn", ""),
                        brightness = obj.optDouble("brightness", 50.0),
                        speed = obj.optDouble("speed", 50.0),
                        ratio = obj.optDouble("ratio", 50.0),
                        direction = obj.optInt("direction", 0),
                        colorIndex = obj.optInt("colorIndex", 0),
                        colorHex = obj.optInt("colorHex", 0),
                        colorHexes = hexes,
                        colorIndexGroup = obj.optInt("colorGroup", 0),
                        deviceId = obj.optString("deviceId", "")
                    ))
                }
            } catch (_: Exception) {}
        }
        // 2. 从 SyncService 缓存覆盖
        val cachedFavs = SyncService.restoreFavoriteCache(this, uid, favorites.toList())
        // Swap inside one snapshot so observers never see the cleared, empty list between the two
        // steps.
        Snapshot.withMutableSnapshot {
            favorites.clear()
            favorites.addAll(cachedFavs)
        }
    }

    // ── 分享广场数据 ──
    val sharedModes = mutableStateListOf<SharedMode>()
    // 热门模式
    val popularModes = mutableStateListOf<SharedMode>()

    // 我分享的模式
    val myCreations = mutableStateListOf<SharedMode>()

    val myFavoriteIDs = mutableStateSetOf<Int>()

    fun clearUserData() {
        devices.clear(); favorites.clear(); messages.clear(); sharedModes.clear(); popularModes.clear(); myCreations.clear(); myFavoriteIDs.clear()
        // Built-in tracks survive a logout, and only user-added ones are dropped.
        musicLibrary.removeAll { !it.isBuiltIn() }
        seenNewDeviceIDs.value = emptySet()
        clearAllDeviceParams()
        avatarBytes = null
        deviceGroups.clear()
        hasFirmwareUpdate = false
        firmwareUpdateInfo = null
        testFirmwareInfo = null
        firmwareUpdateDeviceId = null
        // Changes on every clear, so a generation value captured earlier no longer matches.
        firmwareCheckGeneration++
        isCheckingFirmware = false
    }

    // ═══ Multi-Account Support ═══

    fun saveCurrentAccountToList(authProvider: String? = null) {
        // Nothing is saved without a positive user id and a token.
        val id = userId.takeIf { it > 0 } ?: return
        val token = authToken ?: return
        prefs.edit().putString("authToken_$id", token).apply()
        val existingAuthProvider = savedAccounts.indexOfFirst { it.id == id }
        // When no provider is passed, keep the one already stored for this account.
        val resolvedAuthProvider = authProvider ?: existingAuthProvider.let { index ->
            if (index >= 0) savedAccounts[index].authProvider else null
        }
        val account = SavedAccount(
            id = id,
            email = userEmail.ifEmpty { userProfile?.email ?: "" },
            nickname = userName,
            avatarBytes = avatarBytes,
            authProvider = resolvedAuthProvider,
            lastLoginAt = System.currentTimeMillis()
        )
        if (existingAuthProvider >= 0) savedAccounts[existingAuthProvider] = account
        else savedAccounts.add(account)
        persistSavedAccounts()
    }

    fun switchAccount(account: SavedAccount, onNeedLogin: () -> Unit, onDone: () -> Unit) {
        val token = prefs.getString("authToken_${account.id}", null)
        // No stored token means a fresh login is needed, and the current session is left
        // untouched.
        if (token.isNullOrBlank()) { onNeedLogin(); return }

        val oldId = this.userId
        val oldToken = authToken
        // Persist the outgoing account before any of its state is cleared.
        saveCurrentAccountToList()
        saveUserData(oldId)

        viewModelScope.launch {
            setLoading(true)
            try {
                // Set the new token first so getProfile runs as the target account.
                ApiService.authToken = token
                val p = ApiService.getProfile()

                // 先清理所有旧 on-device 状态，再载入新账号数据
                clearUserData()
                initDeviceParams(getApplication<Application>(), p.id)
                loadUserData(p.id)

                authToken = token
                userProfile = p; userName = p.nickname ?: p.email ?: "User"; userEmail = p.email ?: ""
                isLoggedIn = true
                prefs.edit().putString("authToken", token).putString("userName", userName).apply()
                ApiService.authToken = token

                val idx = savedAccounts.indexOfFirst { it.id == account.id }
                if (idx >= 0) {
                    // The entry is refreshed only if it is still in the list, and it is never
                    // re-added here.
                    savedAccounts[idx] = SavedAccount(account.id, p.email?:account.email, userName, avatarBytes, account.authProvider, System.currentTimeMillis())
                }
                persistSavedAccounts()
                SyncService.pullAllOnLogin(this@AppState)
                // 头像 URL 下载
                p.avatarUrl?.let { if (it.isNotEmpty()) downloadAvatarFromUrl(it) }

                JPushReceiver.reportPendingToken(getApplication<Application>())
                loadMessages()
                loadGroups()
                saveUserData(p.id)
                onDone()
            } catch (e: Exception) {
                // Every failure restores the previous token, not just a 401.
                ApiService.authToken = oldToken
                authToken = oldToken
                // 只有 401 才删 token
                if (e is ApiError.Unauthorized) {
                    prefs.edit().remove("authToken_${account.id}").apply()
                    savedAccounts.removeAll { it.id == account.id }
                    persistSavedAccounts()
                }
                onNeedLogin()
            } finally { setLoading(false) }
        }
    }

    fun removeSavedAccount(account: SavedAccount) {
        prefs.edit().remove("authToken_${account.id}").apply()
        savedAccounts.removeAll { it.id == account.id }
        persistSavedAccounts()
    }

    // ═══ Admin check — 优先用资料中的 isAdmin，否则解析 token 中的 is_admin ═══
    val isAdmin: Boolean get() {
        // A profile value, true or false, always wins over the token claim.
        userProfile?.isAdmin?.let { return it }
        val tok = authToken ?: return false
        return try {
            val parts = tok.split(".")
            // Anything other than three dot-separated segments is treated as non-admin.
            if (parts.size != 3) return false
            // The JWT payload uses the URL-safe alphabet. Map it to the standard one so
            // Base64.DEFAULT can decode it.
            val b64 = parts[1].replace("-", "+").replace("_", "/")
            // Base64url drops padding, so restore it to a multiple of four. A 10-char segment gets
            // (4 - 2) % 4 = 2 "=", and a 12-char one gets none.
            val padded = b64 + "=".repeat((4 - b64.length % 4) % 4)
            val decoded = String(android.util.Base64.decode(padded, android.util.Base64.DEFAULT))
            JSONObject(decoded).optInt("is_admin", 0) == 1
        } catch (_: Exception) { false }
    }
    var firmwareCheckGeneration = 0

    companion object {
        @JvmStatic
        lateinit var instance: AppState
    }
}
