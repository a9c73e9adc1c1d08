package com.milerel.hiku.app.network

import kotlinx.coroutines.launch
import org.json.JSONObject

object ApiService {

    enum class FirmwareChannel(val raw: String) {
        PRODUCTION("production"),
        TEST("test")
    }

    // ── Group ────────────────────────────────────

    suspend fun deleteGroup(groupId: String) {
        request("/api/group/$groupId", method = "DELETE")
    }

    // ── Ideas ────────────────────────────────────

    suspend fun fetchSupporters(ideaId: Int): List<SupporterUser> {
        val json = request("/api/ideas/$ideaId/supporters")
        // A missing "data" array gives an empty list. An element without "id" throws and fails the
        // whole call.
        val arr = json.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SupporterUser(
                id = o.getInt("id"),
                nickname = o.optString("nickname", null),
                avatar_url = o.optString("avatar_url", null)?.ifEmpty { null }
            )
        }
    }

    suspend fun fetchIdeas(): List<IdeaItem> {
        val json = request("/api/ideas")
        val arr = json.optJSONArray("data") ?: return emptyList()
        val list = mutableListOf<IdeaItem>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // user_liked may arrive either as a boolean or as 0/1
            val liked = o.optBoolean("user_liked", false) || o.optInt("user_liked", 0) != 0
            list.add(
                IdeaItem(
                    o.getInt("id"),
                    o.optInt("user_id", 0),
                    o.optString("title", ""),
                    o.optString("description", ""),
                    o.optString("title_json", null),
                    o.optString("description_json", null),
                    o.optString("created_at", ""),
                    o.optString("nickname", null),
                    o.optString("avatar_url", null),
                    o.optInt("likes_count", 0),
                    liked,
                    o.optString("status", null),
                    o.optString("admin_reply", null),
                    o.optString("replies_json", null),
                    o.optString("category", null)?.takeIf { it.isNotEmpty() },
                    o.optString("display_id", null)?.takeIf { it.isNotEmpty() }
                )
            )
        }
        return list
    }

    suspend fun postIdea(title: String, description: String, category: String = "Other") {
        request(
            "/api/ideas",
            method = "POST",
            body = mapOf("title" to title, "description" to description, "category" to category)
        )
    }

    // ── Warranty ────────────────────────────────────

    suspend fun fetchWarranty(serial: String): WarrantyInfo {
        val json = request("/api/devices/warranty?serial=$serial")
        val obj = json.optJSONObject("data")
        return WarrantyInfo(
            activate_at = obj?.optString("activate_at")?.takeIf { it.isNotEmpty() && it != "null" },
            warranty_start = obj?.optString("warranty_start")?.takeIf { it.isNotEmpty() && it != "null" },
            warranty_days = obj?.optInt("warranty_days") ?: 90
        )
    }

    // ── Device params ───────────────────────────────

    /** 一次性上报当前模式 */
    fun reportCurrentModes(deviceId: String, modeIndexes: List<Int>) {
        // This is fire-and-forget. Each call gets its own scope and returns at once, and failures
        // never reach the caller.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO).launch {
            sendCurrentModes(deviceId, modeIndexes)
        }
    }

    suspend fun toggleLike(ideaId: Int): Boolean {
        val json = request("/api/ideas/$ideaId/like", method = "POST")
        // If there is no "data" object, the result is false.
        return json.optJSONObject("data")?.optBoolean("liked", false) ?: false
    }

    suspend fun deleteIdea(id: Int) {
        request("/api/ideas/$id", method = "DELETE")
    }

    suspend fun replyToIdea(ideaId: Int, content: String) {
        request("/api/ideas/$ideaId/reply", method = "POST", body = mapOf("content" to content))
    }

    suspend fun fetchDeviceParamsList(deviceId: String? = null): Map<String, JSONObject> {
        val url = if (deviceId != null) "/api/device-params?device_id=$deviceId" else "/api/device-params"
        val json = request(url)
        val arr = json.optJSONArray("data") ?: return emptyMap()
        val result = mutableMapOf<String, JSONObject>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // A bad entry (no device_id, or params that are not valid JSON) is dropped without
            // failing the rest. If a device_id repeats, the later entry wins.
            try {
                val did = obj.getString("device_id")
                val params = JSONObject(obj.optString("params", "{}"))
                result[did] = params
            } catch (_: Exception) {}
        }
        return result
    }

    // ── Device management ────────────────────────────

    suspend fun getDevices(): List<ApiDevice> {
        val json = request("/api/devices")
        val arr = json.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            ApiDevice(
                device_id = o.getString("device_id"),
                name = o.optString("name", ""),
                serial_number = o.optString("serial_number", null),
                ble_uuid = o.optString("ble_uuid", null),
                connect_type = o.optString("connect_type", "ble"),
                firmware_updated_at = o.optString("firmware_updated_at", "").takeIf { it.isNotEmpty() },
                firmware_update_operation_id = o.optString("firmware_update_operation_id", "").takeIf { it.isNotEmpty() },
                beta_seq = if (o.isNull("beta_seq")) null else o.optInt("beta_seq", -1).takeIf { it > 0 },
                has_ever_installed_beta = o.optInt("has_ever_installed_beta", 0) == 1
            )
        }
    }

    suspend fun syncDevices(devices: List<Map<String, Any?>>) {
        request("/api/devices/sync", method = "POST", body = mapOf("devices" to devices))
    }

    suspend fun addDevice(deviceId: String, serialNumber: String, name: String, nameEn: String? = null, ledCount: Int = 48, bleUuid: String? = null) {
        val body = hashMapOf<String, Any?>(
            "device_id" to deviceId,
            "serial_number" to serialNumber,
            "name" to name,
            "name_en" to (nameEn ?: name),
            "connect_type" to "ble",
            "ble_uuid" to bleUuid
        )
        request("/api/devices", method = "POST", body = body)
    }

    suspend fun updateDeviceName(deviceId: String, name: String) {
        request("/api/devices/$deviceId", method = "PUT", body = mapOf("name" to name))
    }

    suspend fun deleteDevice(deviceId: String) {
        request("/api/devices/$deviceId", method = "DELETE")
    }

    suspend fun reportFirmwareState(
        deviceId: String,
        version: String,
        channel: FirmwareChannel,
        betaSeq: Int,
        updatedAt: String,
        operationId: String
    ) {
        // URLEncoder does form encoding and turns spaces into "+", which a path segment would not
        // read as a space, so "+" is swapped for "%20" ("My Lamp" becomes "My%20Lamp"). A literal
        // "+" in the id was already encoded as "%2B", so the swap does not affect it.
        val encodedId = java.net.URLEncoder.encode(deviceId, "UTF-8").replace("+", "%20")
        request(
            path = "/api/devices/$encodedId/firmware-state",
            method = "POST",
            body = mapOf(
                "operation_id" to operationId,
                "firmware_version" to version,
                "firmware_channel" to channel.raw,
                "beta_seq" to if (channel == FirmwareChannel.TEST) betaSeq else null,
                "firmware_updated_at" to updatedAt
            )
        )
    }
}
