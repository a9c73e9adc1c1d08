/*
 * Wraps the app's HTTP API in typed calls and turns the JSON it returns into Kotlin data classes.
 * Each call builds a path, an HTTP method and a map body and passes them to request(), whose
 * result comes back as a JSONObject. The private parsers tolerate missing or loosely typed fields
 * by falling back to defaults, so callers receive complete objects. The class holds no mutable
 * state, so calls can be made in any order.
 */
package com.milerel.hiku.app.network

import android.content.Context
import com.milerel.hiku.app.ble.DebugDeviceInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context and baseUrl are stored here, and calls are then built as paths relative to that
 * base.
 */
class ApiService(private val context: Context, private val baseUrl: String) {

    /** SharedMode 列表项 */
    data class SharedMode(
        val id: Int,
        val modeIndex: Int,
        val title: String,
        val title_en: String?,
        val name_json: String?,
        val name: String?,
        val name_en: String?,
        val brightness: Int,
        val speed: Int,
        val ratio: Float,
        val direction: Int,
        val colorHexes: List<Int>,
        val selectedColorIndex: Int,
        val deviceModel: String,
        val likesCount: Int,
        val useCount: Int,
        val userLiked: Boolean,
        val isOwner: Boolean,
        val createdAt: String,
        val authorNickname: String,
        val authorAvatarUrl: String?,
        val recentFavoritors: List<String> = emptyList()
    )
    /**
     * AuthData pairs the session token with the profile parsed from the nested user object.
     */
    data class AuthData(val token: String, val user: UserProfile)
    data class CodeData(val success: Boolean, val tempToken: String?)

/**
 * 上传本地模式参数到服务器
 */
    suspend fun sendModeParams(deviceId: String, modeType: String, modeIndex: Int, brightness: Double, speed: Double, ratio: Double, direction: Int, baseDirection: Int, selectedColorIndex: Int, colorHexes: List<Int>) {
        /**
         * The path is built from all three keys: deviceId "d1", modeType "static" and modeIndex 3
         * give /api/devices/d1/modes/static/3.
         */
        request("/api/devices/$deviceId/modes/$modeType/$modeIndex", "PUT", mapOf(
            "brightness" to brightness, "speed" to speed, "ratio" to ratio,
            "direction" to direction, "base_direction" to baseDirection,
            "selected_color_index" to selectedColorIndex, "color_hexes" to colorHexes
        ))
    }

    private fun parseAuthData(obj: JSONObject): AuthData {
        val profile = parseUserProfile(obj.getJSONObject("user"))
        return AuthData(obj.getString("token"), profile)
    }

    private fun parseCodeData(obj: JSONObject?): CodeData {
        // A null object yields success true and tempToken null; if the object exists but has no
        // temp_token, optString returns an empty string instead.
        return CodeData(obj?.optBoolean("success", true) ?: true, obj?.optString("temp_token"))
    }

    /**
     * id is required, and getInt throws if it is absent.
     */
    private fun parseUserProfile(obj: JSONObject): UserProfile {
        // Each is_* flag is tri-state: it is null when the key is absent, true only when its value
        // is 1, and false otherwise.
        return UserProfile(
            userId = obj.getInt("id"),
            email = obj.optString("email", null),
            nickname = obj.optString("nickname", null),
            isAdmin = if (obj.has("is_admin")) obj.optInt("is_admin", 0) == 1 else null,
            isShipping = if (obj.has("is_shipping")) obj.optInt("is_shipping", 0) == 1 else null,
            isTest = if (obj.has("is_test")) obj.optInt("is_test", 0) == 1 else null,
            avatarUrl = if (obj.isNull("avatar_url")) null else obj.optString("avatar_url", null),
            authMethods = obj.optJSONArray("auth_methods")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            }
        )
    }

    /**
     * This exposes the private parser to callers that already hold a non-null array.
     */
    fun parseSharedModeListPublic(arr: JSONArray): List<SharedMode> = parseSharedModeList(arr)

    /**
     * Only id is required per item; every other field falls back to a default.
     */
    private fun parseSharedModeList(arr: JSONArray?): List<SharedMode> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // color_hexes may arrive as a JSON array or as a string holding one. For example,
            // "[1,2]" becomes [1, 2]. An unparsable string or an absent key gives an empty list.
            val colorHexes = obj.optJSONArray("color_hexes")?.let { a ->
                (0 until a.length()).map { a.getInt(it) }
            } ?: obj.optString("color_hexes", null)?.let { str ->
                try { JSONArray(str).let { a -> (0 until a.length()).map { a.getInt(it) } } } catch (_: Exception) { null }
            } ?: emptyList()
            // The author nickname is read from the item's nickname key.
            SharedMode(
                id = obj.getInt("id"),
                modeIndex = obj.optInt("mode_index", 0),
                title = obj.optString("title", ""),
                title_en = obj.optString("title_en", null),
                name_json = obj.optString("name_json", null),
                name = obj.optString("name", null),
                name_en = obj.optString("name_en", null),
                brightness = obj.optInt("brightness", 0),
                speed = obj.optInt("speed", 0),
                ratio = obj.optDouble("ratio", 0.0).toFloat(),
                direction = obj.optInt("direction", 0),
                colorHexes = colorHexes,
                selectedColorIndex = obj.optInt("selected_color_index", 0),
                deviceModel = obj.optString("device_model", ""),
                likesCount = obj.optInt("likes_count", 0),
                useCount = obj.optInt("use_count", 0),
                userLiked = obj.optBoolean("user_liked", false) || obj.optInt("user_liked", 0) != 0,
                isOwner = obj.optBoolean("is_owner", false) || obj.optInt("is_owner", 0) != 0,
                createdAt = obj.optString("created_at", ""),
                authorNickname = obj.optString("nickname", ""),
                authorAvatarUrl = if (obj.isNull("avatar_url")) null else obj.optString("avatar_url", null),
                recentFavoritors = obj.optJSONArray("recent_favoritors")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotEmpty() } }
                } ?: emptyList()
            )
        }
    }

    data class ApiDevice(
        val deviceId: String, val name: String, val serialNumber: String?,
        val bleUuid: String?, val connectType: String,
        val firmwareUpdatedAt: String? = null,
        val firmwareUpdateOperationId: String? = null,
        val betaSeq: Int? = null,
        val hasEverInstalledBeta: Boolean = false
    )

    /** 设备同步 POST /api/device/sync，按序列号读取服务器同步数据 */
    suspend fun getDeviceSync(serialNumber: String): JSONObject {
        /**
         * Reading uses POST with the serial number; writing uses PUT on the same path.
         */
        return request("/api/device/sync", "POST", mapOf("serial_number" to serialNumber))
    }

    suspend fun postDeviceSync(serialNumber: String, syncData: Map<String, Any>): JSONObject {
        return request("/api/device/sync", "PUT", mapOf(
            "serial_number" to serialNumber,
            "data" to syncData
        ))
    }

    /** 将设备诊断记录 JSON 上传至服务端 */
    suspend fun debugUpload(
        serial: String,
        records: JSONArray,
        deviceInfo: DebugDeviceInfo? = null,
        unpairedBrakeDiagnostics: JSONArray = JSONArray()
    ) {
        // When deviceInfo is null, its entry is sent as null rather than left out.
        request("/api/device/debug-upload", "POST", mapOf(
            "serial" to serial,
            "records" to records,
            "deviceInfo" to deviceInfo?.let { mapOf(
                "serial" to it.serial, "mac" to it.mac, "model" to it.model, "firmware" to it.firmware
            ) },
            "unpairedBrakeDiagnostics" to unpairedBrakeDiagnostics
        ))
    }

    /** 检查 App 更新：返回最新版本信息 */
    suspend fun checkAppUpdate(): AppUpdateInfo? {
        // Any exception, whether from the network or from parsing, becomes null, so callers cannot
        // tell a failure apart from there being no update.
        return try {
            val resp = request("/api/apk/latest-info")
            val data = resp.optJSONObject("data") ?: return null
            // Empty strings become null, so a response without a version still yields an object
            // with a null field.
            val version = data.optString("version").takeIf { it.isNotEmpty() }
            val downloadUrl = data.optString("downloadUrl").takeIf { it.isNotEmpty() }
            AppUpdateInfo(version, downloadUrl)
        } catch (_: Exception) { null }
    }

    data class AppUpdateInfo(val version: String?, val downloadUrl: String?)

}
