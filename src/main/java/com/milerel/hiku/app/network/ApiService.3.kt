package com.milerel.hiku.app.network

import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object ApiService {

    private const val APP_VERSION = "1.0.3"

    // ── 设备 ──

    suspend fun fetchDeviceLocations(): List<DeviceLocation> {
        val json = request("/api/devices/locations") as JSONObject
        val arr = json.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            DeviceLocation(
                deviceId = obj.optString("device_id"),
                serialNumber = if (obj.isNull("serial_number")) null else obj.optString("serial_number"),
                lastLat = if (obj.isNull("last_lat")) null else obj.optDouble("last_lat"),
                lastLng = if (obj.isNull("last_lng")) null else obj.optDouble("last_lng"),
                lastCity = if (obj.isNull("last_city")) null else obj.optString("last_city"),
                lastLocationAt = if (obj.isNull("last_location_at")) null else obj.optString("last_location_at")
            )
        }
    }

    /** 上传设备定位（city 可选） */
    suspend fun uploadDeviceLocation(deviceId: String, lat: Double, lng: Double, city: String?) {
        val body = mutableMapOf<String, Any?>("lat" to lat, "lng" to lng)
        // A null city leaves the key out of the body instead of sending it as null.
        if (city != null) body["city"] = city
        request("/api/devices/$deviceId/location", "POST", body)
    }

    // ── 固件 ──

    /** 固件发布通道:production = 稳定版,test = 测试版 */
    enum class FirmwareChannel(val raw: String) { PRODUCTION("production"), TEST("test") }

    suspend fun getLatestFirmware(model: String = "", channel: FirmwareChannel = FirmwareChannel.PRODUCTION): FirmwareInfo? {
        return try {
            val params = StringBuilder()
            if (model.isNotEmpty()) params.append("?model=").append(Uri.encode(model))
            // The separator depends on whether a model was added: model "A1" gives
            // "?model=A1&channel=production", while an empty model gives "?channel=production".
            val sep = if (params.isEmpty()) "?" else "&"
            params.append(sep).append("channel=").append(channel.raw)
            val path = "/api/firmware/latest$params"
            val body = request(path) as JSONObject
            val d = body.getJSONObject("data")
            FirmwareInfo(
                version = d.getString("version"),
                changelog = d.optJSONArray("changelog")?.toList() ?: emptyList(),
                changelog_en = d.optJSONArray("changelog_en")?.toList() ?: emptyList(),
                downloadUrl = d.getString("download_url"),
                fileSize = d.getInt("file_size"),
                checksum = d.getString("checksum"),
                minAppVersion = d.optString("min_app_version", ""),
                isBeta = d.optBoolean("is_beta", false),
                betaSeq = if (d.isNull("beta_seq")) null else d.optInt("beta_seq"),
                displayVersion = d.optString("display_version", "").ifEmpty { null },
                isDraft = d.optBoolean("is_draft", false),
            )
        } catch (_: Exception) {
            // Every failure becomes null, including network errors, a response that is not an
            // object, and a missing required field such as version or download_url. Callers cannot
            // tell "no firmware" apart from an error.
            null
        }
    }

    private fun JSONArray.toList(): List<String> {
        val list = mutableListOf<String>()
        for (i in 0 until length()) list.add(getString(i))
        return list
    }

    // ── 登录设备 ──

    /** 获取登录设备信息（含 current_id） */
    suspend fun fetchLoginDevices(): LoginDevicesResult {
        // POST 上报当前设备，后端返回列表 + current_id
        val body = mapOf(
            "device_model" to (Build.MODEL ?: ""),
            "device_name" to (Build.MODEL ?: ""),
        )
        val json = request("/api/auth/device-info", "POST", body) as JSONObject
        // A response without data yields an empty list and no current device.
        val data = json.optJSONObject("data") ?: return LoginDevicesResult(emptyList(), null)
        val devicesArr = data.optJSONArray("devices")
        val devices = if (devicesArr != null) parseLoginDevices(devicesArr) else emptyList()
        // A missing current_id falls back to -1, so any value of zero or below is reported as null
        // rather than as an id.
        val currentId = data.optInt("current_id", -1).takeIf { it > 0 }
        return LoginDevicesResult(devices, currentId)
    }

    suspend fun reportDeviceInfo() {
        val body = mapOf(
            "device_model" to Build.MODEL,
            "os_version" to "Android ${Build.VERSION.RELEASE}",
            "app_version" to APP_VERSION,
            "device_name" to (Build.MODEL ?: ""),
        )
        request("/api/auth/device-info", "POST", body)
    }

    suspend fun deleteLoginDevice(id: Int) {
        request("/api/auth/device-info/$id", "DELETE")
    }

    private fun parseLoginDevices(arr: JSONArray): List<LoginDeviceItem> {
        val list = mutableListOf<LoginDeviceItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            list.add(LoginDeviceItem(
                id = obj.optInt("id", 0),
                deviceModel = obj.optString("device_model", ""),
                osVersion = obj.optString("os_version", ""),
                appVersion = obj.optString("app_version", ""),
                deviceName = obj.optString("device_name", ""),
                lastLogin = obj.optString("last_login", ""),
                loginCount = obj.optInt("login_count", 0),
            ))
        }
        return list
    }

    // ── 消息 ──

    suspend fun fetchMessages(): List<MessageItem> {
        val json = request("/api/messages") as JSONObject
        val data = json.optJSONObject("data") ?: return emptyList()
        val arr = data.optJSONArray("messages") ?: return emptyList()
        val list = mutableListOf<MessageItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // 标题多语言字段（兼容对象 / 字符串 / 缺失）
            val titleJson = try {
                val raw = obj.opt("title_json")
                val parsed: JSONObject? = when (raw) {
                    is JSONObject -> raw
                    is String -> if (raw.isBlank()) null else JSONObject(raw)
                    else -> null
                }
                // Only non-blank string values are kept, so numbers or nested objects under a
                // language key are dropped. A malformed title_json string leaves the whole map
                // empty.
                parsed?.let { o ->
                    o.keys().asSequence().mapNotNull { key ->
                        val v = o.opt(key) as? String
                        if (v != null && v.isNotBlank()) key to v else null
                    }.toMap()
                } ?: emptyMap()
            } catch (_: Exception) {
                emptyMap()
            }
            // 正文多语言字段
            val bodyJson = HashMap<String, String>()
            try {
                val raw = obj.opt("body_json")
                val parsed: JSONObject? = when (raw) {
                    is JSONObject -> raw
                    is String -> if (raw.isBlank()) null else JSONObject(raw)
                    else -> null
                }
                // Unlike the title, optString turns non-string values into text. Empty values are
                // skipped, but whitespace-only values are kept.
                parsed?.let { o ->
                    for (k in o.keys()) {
                        val v = o.optString(k, "")
                        if (v.isNotEmpty()) bodyJson[k] = v
                    }
                }
            } catch (_: Exception) {}
            list.add(MessageItem(
                id = obj.getInt("id"),
                title = obj.optString("title", ""),
                body = obj.optString("body", ""),
                titleEn = obj.optString("title_en", null),
                bodyEn = obj.optString("body_en", null),
                createdAt = obj.optString("created_at", ""),
                isRead = !obj.isNull("user_read_at"),
                type = obj.optString("type", null),
                action = obj.optString("action", null),
                imageUrl = obj.optString("image_url", null),
                body_json = bodyJson,
                titleJson = titleJson,
            ))
        }
        return list
    }

    /// 标记消息为已读
    /// 返回：剩余未读消息数
    suspend fun markMessageRead(id: Int): Int {
        val json = request("/api/messages/$id/read", method = "POST") as JSONObject
        val data = json.optJSONObject("data")
        // A missing data object or unread_count is reported as 0 unread.
        return data?.optInt("unread_count", 0) ?: 0
    }

    /// 隐藏消息
    suspend fun hideMessage(id: Int) {
        request("/api/messages/$id/hide", method = "POST")
    }

    suspend fun submitFeedback(content: String, contact: String, category: String = "other", images: List<String> = emptyList()) {
        val map = mutableMapOf<String, Any?>(
            "content" to content,
            "contact" to contact,
            "category" to category,
        )
        // An empty image list leaves the images key out of the body.
        if (images.isNotEmpty()) {
            map["images"] = images
        }
        request("/api/feedback", "POST", map)
    }
}
