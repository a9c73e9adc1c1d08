package com.milerel.hiku.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppState(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences =
        application.getSharedPreferences("LoraApp", Context.MODE_PRIVATE)

    fun loadLEDPresetsFromLocal() {
        val json = prefs.getString("ledLengthPresets", null)
        if (json != null) {
            try {
                val array = org.json.JSONArray(json)
                val list = mutableListOf<Pair<String, Int>>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(Pair(obj.getString("label"), obj.getInt("count")))
                }
                // Any parse error keeps the presets already loaded; stored format is an array of
                // {label, count}.
                ledLengthPresets = list
            } catch (_: Exception) {}
        }
    }

    fun fetchLEDPresets(scope: CoroutineScope) {
        // Without a token no request is made; a failed fetch keeps the current presets.
        val token = authToken ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val presets = ApiService.getLedLengthPresets(token)
                ledLengthPresets = presets
            } catch (_: Exception) {}
        }
    }

    private val _devices = mutableStateListOf<DeviceModel>()
    val devices: SnapshotStateList<DeviceModel> get() = _devices

    private val _groups = mutableStateListOf<GroupModel>()
    val groups: SnapshotStateList<GroupModel> get() = _groups

    private var firmwareCheckGeneration: Int = 0                                  // 递增防竞态：升级检查用的版本戳

    fun hasFirmwareUpdateForDevice(deviceId: String): Boolean {
        if (firmwareUpdateDeviceId != deviceId) return false
        firmwareUpdateInfo?.let { fw ->
            val installedVer = installedVersionOf(deviceId)
            // Matches by id, serial or BLE UUID; with no matching device the given id is used as
            // the serial for the ignore key.
            val serialNumber = devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId || it.bleUuid == deviceId }?.serialNumber ?: deviceId
            val sp = getApplication<Application>().getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
            val ignored = sp.getBoolean("ota_forced_${serialNumber}_${fw.version}", false)
            // These two versions are offered even when already installed or when the installed
            // version is unknown, unless the user dismissed them for this serial and version.
            if ((fw.version == "26.0.1" || fw.version == "26.0.2") && !ignored) {
                if (installedVer.isEmpty() || installedVer == fw.version) return true
            }
            val shouldUpgrade = isFirmwareUpgrade(fw, deviceId)
            if (shouldUpgrade) return true
        }
        // Admin and test users are also offered the test build, after the regular release fails to
        // qualify.
        if (isAdmin || isTest) {
            testFirmwareInfo?.let { fw ->
                val shouldUpgrade = isFirmwareUpgrade(fw, deviceId)
                if (shouldUpgrade) return true
            }
        }
        return false
    }

    var lastGeocodedLat: Double = 0.0
    var lastGeocodedLng: Double = 0.0

    // 定位缓存
    private val locationCityState = mutableStateOf("")
    var locationCity: String
        get() = locationCityState.value
        set(value) { locationCityState.value = value }
    private val locationDistrictState = mutableStateOf("")
    var locationDistrict: String
        get() = locationDistrictState.value
        set(value) { locationDistrictState.value = value }
    private val locationFullAddressState = mutableStateOf("")
    var locationFullAddress: String
        get() = locationFullAddressState.value
        set(value) { locationFullAddressState.value = value }

    fun checkFirmwareUpdate(deviceId: String, scope: CoroutineScope) {
        if (isCheckingFirmware || OTAService.isActive()) return
        // Each call takes a fresh stamp, so any later check makes this one's result stale.
        val saveGen = ++firmwareCheckGeneration
        val saveUserId = userId
        isCheckingFirmware = true
        scope.launch(Dispatchers.IO) {
            try {
                val info = ApiService.checkFirmwareUpdate(deviceId)
                // Drop results of a superseded check or of another user
                if (saveGen == firmwareCheckGeneration && saveUserId == userId) {
                    firmwareUpdateInfo = info
                    firmwareUpdateDeviceId = deviceId
                }
            } catch (_: Exception) {
            } finally {
                // Only the check holding the current stamp clears the busy flag, so a stale finish
                // cannot unblock a newer check still in flight.
                if (saveGen == firmwareCheckGeneration) isCheckingFirmware = false
            }
        }
    }

    fun openAppUpdate(context: Context) {
        val url = appUpdateDownloadUrl ?: return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Required when the context is not an Activity; a missing handler for the URL is
            // ignored.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {}
    }

    // ===== 定位缓存 =====
    fun saveLocation(city: String, district: String, lat: Double, lng: Double, fullAddress: String = "") {
        locationCity = city
        locationDistrict = district
        // With no full address, joins the non-empty parts district first, e.g. district "A", city
        // "B" gives "A B", and city alone gives "B".
        locationFullAddress = fullAddress.ifEmpty { listOf(district, city).filter { it.isNotEmpty() }.joinToString(" ") }
        lastGeocodedLat = lat
        lastGeocodedLng = lng
        // Coordinates are persisted as Float, so reloaded values keep only about seven significant
        // digits.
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
        // Orders city before district, the reverse of the fallback full address.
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
        lastGeocodedLat = 0.0
        lastGeocodedLng = 0.0
        prefs.edit()
            .remove("locationCity")
            .remove("locationDistrict")
            .remove("lastGeocodedLat")
            .remove("lastGeocodedLng")
            .apply()
    }

    // ===== New device tracking =====
    var seenNewDeviceIDs: MutableState<Set<String>> = mutableStateOf(emptySet())
    fun isNewDevice(id: String): Boolean = id !in seenNewDeviceIDs.value
    fun markDeviceAsSeen(id: String) {
        // Assigns a new set rather than mutating, so Compose sees the change and SharedPreferences
        // never holds a set that is later modified.
        seenNewDeviceIDs.value = seenNewDeviceIDs.value + id
        prefs.edit().putStringSet("seenNewDeviceIDs", seenNewDeviceIDs.value).apply()
    }

    // ===== 创意广场本地缓存（持久化） =====
    val cachedIdeas = mutableStateListOf<ApiService.IdeaItem>()

    @Throws(JSONException::class)
    fun persistCachedIdeas() {
        val arr = JSONArray()
        for (idea in cachedIdeas) {
            // Null text fields are stored as "", so a reader cannot tell null from empty;
            // cachedSupporters is omitted entirely when null.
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
        prefs.edit().putString("cachedIdeas", arr.toString()).apply()
    }

    // ===== 消息系统 =====
    val messages = mutableStateListOf<MessageModel>()
    private val unreadMessageCountState = mutableStateOf(0)
    var unreadMessageCount: Int
        get() = unreadMessageCountState.value
        set(value) { unreadMessageCountState.value = value }
    val hasUnreadMessages: Boolean get() = unreadMessageCount > 0

    private var isLoadingGroups = false

    fun loadGroups() {
        // Prevents overlapping loads; the flag is reset in finally so a failed load does not block
        // later ones.
        if (isLoadingGroups) return
        isLoadingGroups = true
        viewModelScope.launch {
            try {
                val remote = ApiService.getGroupList()
                deviceGroups.clear()
                deviceGroups.addAll(remote)
            } finally { isLoadingGroups = false }
        }
    }

    val deviceGroups = mutableStateListOf<ApiService.DeviceGroup>()

    fun addGroup(group: ApiService.DeviceGroup) {
        // Removing any entry with the same id first keeps ids unique, and the group goes to the
        // top.
        deviceGroups.removeAll { it.id == group.id }
        deviceGroups.add(0, group)
    }

    fun removeGroup(groupId: String) {
        // Removed locally at once; a failed server delete is ignored and the group is not
        // restored.
        deviceGroups.removeAll { it.id == groupId }
        viewModelScope.launch {
            try { ApiService.deleteGroup(groupId) } catch (_: Exception) {}
        }
    }

    fun markAllRead() {
        // Local state is updated and saved first; the server calls then run one by one, and a
        // failed call is skipped without undoing the local read flag.
        messages.replaceAll { it.copy(isRead = true) }
        unreadMessageCount = 0
        save()
        viewModelScope.launch {
            messages.forEach { msg ->
                try { ApiService.markMessageRead(msg.id) } catch (_: Exception) {}
            }
        }
    }

    fun markMessageRead(id: Int) {
        val idx = messages.indexOfFirst { it.id == id }
        if (idx >= 0) {
            messages[idx] = messages[idx].copy(isRead = true)
            // Floored at zero so the count never goes negative.
            if (unreadMessageCount > 0) unreadMessageCount--
            save()
        }
        val uid = userProfile?.id
        // The server is told even when the message is not in the local list.
        viewModelScope.launch {
            try { ApiService.markMessageRead(id) } catch (_: Exception) {}
        }
    }

    // 验证当前登录用户的密码
    fun verifyPassword(password: String, onResult: (Boolean) -> Unit) {
        // Uses the profile email, then the stored email; with neither, reports false without a
        // network call.
        val email = userProfile?.email ?: if (userEmail.isNotEmpty()) userEmail else { onResult(false); return }
        viewModelScope.launch {
            // A network error counts as a wrong password.
            val ok = try { ApiService.verifyPassword(email, password) } catch (_: Exception) { false }
            onResult(ok)
        }
    }

}
