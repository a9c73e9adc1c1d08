package com.milerel.hiku.app.network

import com.milerel.hiku.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiService {

    // ═══════════════════════════════════════════════════
    // Auth extras + password reset + share/community
    // ═══════════════════════════════════════════════════

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        request("/api/auth/change-password", "POST",
            mapOf("old_password" to oldPassword, "new_password" to newPassword))
    }

    suspend fun resetPasswordSendCode(email: String, lang: String = "zh") {
        request("/api/auth/reset-password-send-code", "POST",
            mapOf("email" to email, "lang" to lang))
    }

    suspend fun resetPasswordVerifyCode(email: String, code: String): String {
        val obj = request("/api/auth/verify-code", "POST",
            mapOf("email" to email, "code" to code))
        return obj.optJSONObject("data")?.getString("temp_token") ?: throw Exception("No temp token")
    }

    suspend fun resetPassword(email: String, newPassword: String, tempToken: String) {
        request("/api/auth/reset-password", "POST",
            mapOf("email" to email, "new_password" to newPassword, "temp_token" to tempToken))
    }

    suspend fun shareMode(
        modeIndex: Int,
        title: String = "", modeName: String = "", modeNameEn: String = "",
        brightness: Int, speed: Int, ratio: Double, direction: Int,
        colorHexes: List<Int>, selectedColorIndex: Int,
        deviceModel: String = ""
    ): Int {
        val obj = request("/api/modes/share", "POST", mapOf(
            "mode_index" to modeIndex,
            "title" to title, "mode_name" to modeName, "mode_name_en" to modeNameEn,
            "brightness" to brightness, "speed" to speed, "ratio" to ratio,
            "direction" to direction, "color_hexes" to colorHexes,
            "selected_color_index" to selectedColorIndex,
            "device_model" to deviceModel
        ))
        return obj.optJSONObject("data")?.optInt("id", 0) ?: 0
    }

    suspend fun getSharedModes(page: Int = 1, limit: Int = 50): List<SharedMode> {
        val obj = request("/api/modes?page=$page&limit=$limit")
        return parseSharedModeList(obj.optJSONObject("data")?.optJSONArray("items"))
    }

    suspend fun getPopularModes(): List<SharedMode> {
        val obj = request("/api/modes/popular")
        return parseSharedModeList(obj.optJSONArray("data"))
    }

    suspend fun getMyCreations(): List<SharedMode> {
        val obj = request("/api/modes/my-creations")
        return parseSharedModeList(obj.optJSONArray("data"))
    }

    suspend fun downloadFirmware(
        url: String,
        expectedSize: Int,
        checksum: String,
        onProgress: (Double) -> Unit
    ): ByteArray {
        return withContext(Dispatchers.IO) {
            val firmwareUrl = if (url.startsWith("http", ignoreCase = true)) {
                url
            } else {
                BuildConfig.LAMP_API_URL.trimEnd('/') +
                    "/" + url.trim().trimStart('/')
            }
            val connection = URL(firmwareUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10000
                connection.readTimeout = 20000
                connection.requestMethod = "GET"
                val code = connection.responseCode
                if (code !in 200..299) throw Exception("HTTP $code")
                val total = expectedSize.takeIf { it > 0 }?.toLong()
                    ?: connection.contentLengthLong
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(32 * 1024)
                var received = 0L
                connection.inputStream.use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        received += read
                        if (total > 0) {
                            onProgress(minOf(received.toDouble() / total.toDouble(), 1.0))
                        }
                    }
                }
                onProgress(1.0)
                output.toByteArray().also { data ->
                    if (expectedSize > 0 && data.size != expectedSize) {
                        throw Exception("Firmware size mismatch: ${data.size} vs $expectedSize")
                    }
                    val expected = checksum.trim().lowercase()
                    if (expected.isNotEmpty()) {
                        val actual = MessageDigest.getInstance("MD5").digest(data).joinToString("") {
                            it.toInt().and(0xff).toString(16).padStart(2, '0')
                        }
                        if (actual != expected) {
                            throw Exception("Firmware checksum mismatch")
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun deleteMyCreation(id: Int) {
        request("/api/modes/$id", "DELETE")
    }

    // ── Favorites ─────────────────────────────────────────────────────────────

    suspend fun favoriteMode(id: Int) {
        request("/api/modes/$id/favorite", "POST")
    }

    suspend fun unfavoriteMode(id: Int) {
        request("/api/modes/$id/favorite", "DELETE")
    }

    suspend fun getMyFavoriteModes(): List<SharedMode> {
        val obj = request("/api/modes/my-favorites")
        return parseSharedModeList(obj.optJSONArray("data"))
    }

    suspend fun inventoryScan(serialNumber: String, brand: String, model: String) {
        request("/api/inventory/scan", "POST", mapOf("serial_number" to serialNumber, "brand" to brand, "model" to model))
    }

    suspend fun inventoryStatus(serials: List<String>): Map<String, InventoryStatus> {
        val obj = request("/api/inventory/status", "POST", mapOf("serial_numbers" to serials))
        val data = obj.optJSONArray("data") ?: return emptyMap()
        val result = linkedMapOf<String, InventoryStatus>()
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            val status = InventoryStatus(
                serialNumber = item.optString("serial_number"),
                shipAt = if (item.isNull("ship_at")) null else item.optString("ship_at"),
                activateAt = if (item.isNull("activate_at")) null else item.optString("activate_at"),
                scrapAt = if (item.isNull("scrap_at")) null else item.optString("scrap_at")
            )
            result[status.serialNumber] = status
        }
        return result
    }

    suspend fun shippingSellers(keyword: String = ""): List<SellerUser> {
        val query = URLEncoder.encode(keyword.trim(), "UTF-8")
        val obj = request("/api/shipping/sellers?keyword=$query", "GET")
        val data = obj.optJSONArray("data") ?: return emptyList()
        val result = mutableListOf<SellerUser>()
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            result.add(
                SellerUser(
                    id = item.optInt("id"),
                    nickname = item.optString("nickname"),
                    email = item.optString("email"),
                    avatarUrl = if (item.isNull("avatar_url")) null else item.optString("avatar_url")
                )
            )
        }
        return result
    }

    suspend fun shipDevice(deviceId: String, serialNumber: String, name: String, sellerUserId: Int? = null) {
        request("/api/devices", "POST", mapOf(
            "device_id" to deviceId,
            "serial_number" to serialNumber,
            "name" to name,
            "name_en" to name,
            "connect_type" to "ble",
            "seller_user_id" to sellerUserId
        ))
    }

}
