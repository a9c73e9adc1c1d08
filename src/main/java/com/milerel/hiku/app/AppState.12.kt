package com.milerel.hiku.app

import android.app.Application
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.lifecycle.AndroidViewModel
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.ble.DebugLogStore
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.sync.SyncService
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the in-memory app state and mirrors it into SharedPreferences. prefs and instance must be
 * assigned before save() or any access, or they throw.
 */
class AppState(application: Application) : AndroidViewModel(application) {
    companion object {
        @JvmStatic
        lateinit var instance: AppState
    }

    internal lateinit var prefs: SharedPreferences

    // ── Devices ──────────────────────────────────
    private val devices: SnapshotStateList<DeviceModel> = mutableStateListOf()

    /**
     * Updates the identity of the device found by BLE UUID, or failing that by serial or id. It
     * persists only when a device matched, and a call with no match changes nothing.
     */
    fun updateDeviceIdentity(bleUuid: String, serial: String, modelNumber: String?, manufacturerName: String?) {
        // A blank UUID or serial would match or overwrite the wrong entry, so the call is ignored.
        if (bleUuid.isBlank() || serial.isBlank()) {
            return
        }
        // Match by BLE UUID first, then fall back to serial number or id
        val i = devices.indexOfFirst { it.bleUuid == bleUuid }.takeIf { it >= 0 }
            ?: devices.indexOfFirst { it.serialNumber == serial || it.id == serial }
        if (i >= 0) {
            val device = devices[i]
            // The current serial is the stored serial number, or else an id that itself starts
            // with X0 or Y0.
            val existing = device.serialNumber.takeIf { it.isNotBlank() }
                ?: device.id.takeIf { it.startsWith("X0") || it.startsWith("Y0") }
            // A differing serial that does not start with X0 or Y0 is still applied, but it is
            // logged as a change.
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
            // Null or empty model and manufacturer values keep the stored ones, so a partial read
            // does not erase them.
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
     * Writes only the grid flag, not the full state.
     */
    fun saveGridMode() { prefs.edit().putBoolean("isGridMode", isGridMode).apply() }

    private var lastGeocodedLat = 0.0
    private var lastGeocodedLng = 0.0

    
    private val messages: SnapshotStateList<MessageModel> = mutableStateListOf()

    // ── Favorites (收藏灯效) ──────────────────────
    private val favorites: SnapshotStateList<FavoriteMode> = mutableStateListOf()
    
    // ── Music Library ────────────────────────────
    private val musicLibrary: SnapshotStateList<MusicTrack> = mutableStateListOf()
    
    // ── Mode Square ──────────────────────────────
    private val sharedModes: SnapshotStateList<SharedMode> = mutableStateListOf()
    private val popularModes: SnapshotStateList<SharedMode> = mutableStateListOf()

    // ── Persistence ──────────────────────────────
    private val pendingFavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()
    private val pendingUnfavoriteIDs: SnapshotStateSet<Int> = mutableStateSetOf()

    /**
     * Rewrites every persisted collection and setting in one editor, so each call costs the full
     * size of all lists.
     */
    fun save() {
        // Favorites are handed to the sync service before anything is written to preferences.
        SyncService.recordLocalFavorites(this)
        val arr = JSONArray()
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
        
        // Coordinates are narrowed to Float, which keeps about seven significant digits. For
        // example, 37.123456789 reads back close to 37.12346.
        val editor = prefs.edit()
            .putString("devices", arr.toString())
            .putBoolean("isGridMode", isGridMode)
            .putString("language", language)
            .putString("appearanceMode", appearanceMode.name)
            .putString("userName", userName)
            .putFloat("lastGeocodedLat", lastGeocodedLat.toFloat())
            .putFloat("lastGeocodedLng", lastGeocodedLng.toFloat())

        // A null token removes the key, so signing out leaves no stale token behind.
        authToken?.let {
            editor.putString("authToken", it)
        } ?: editor.remove("authToken")

        // The avatar is stored as Base64 text because preferences hold only strings.
        avatarBytes?.let {
            editor.putString("avatarBase64", Base64.encodeToString(it, Base64.DEFAULT))
        } ?: editor.remove("avatarBase64")
            
        // Persist pending favorite operations as comma-separated ID lists
        editor.putString("pendingFavoriteIDs",   pendingFavoriteIDs.joinToString(","))
            .putString("pendingUnfavoriteIDs", pendingUnfavoriteIDs.joinToString(","))
        
        // Persist messages with read state
        val msgArr = JSONArray()
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        for (m in messages) {
            val o = JSONObject()
            o.put("id", m.id)
            o.put("type", m.type.name.lowercase())
            o.put("title", m.title)
            o.put("title_en", m.titleEn)
            o.put("body", m.body)
            o.put("body_en", m.bodyEn)
            // The title_json and body_json keys are written only when non-empty, so readers must
            // allow them to be absent.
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
            // Ids are written as strings, not numbers.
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
        editor.putString("musicLibrary", musicArr.toString())

        // apply() writes to disk asynchronously. The saveUserData call below does not wait for it.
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
            // authProvider and lastUsedAt are left out, so accounts that differ only in those
            // count as equal.
            if (this === other) return true
            if (other !is SavedAccount) return false
            return id == other.id && email == other.email && nickname == other.nickname &&
                (avatarBytes === other.avatarBytes ||
                    (avatarBytes != null && other.avatarBytes != null && avatarBytes.contentEquals(other.avatarBytes)))
        }

        /**
         * The hash uses the same fields as equals, with the avatar hashed by content, so equal
         * accounts hash alike in sets and maps.
         */
        override fun hashCode(): Int {
            var result = id
            result = 31 * result + email.hashCode()
            result = 31 * result + nickname.hashCode()
            result = 31 * result + (avatarBytes?.contentHashCode() ?: 0)
            return result
        }
    }
}
