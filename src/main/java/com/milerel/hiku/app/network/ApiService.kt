/*
 * ApiService is the app's client for the backend's JSON HTTP API. Each endpoint method builds a
 * path and an optional body map, sends them through request, and turns the reply's "data" member
 * into the nested data classes. request runs on the IO dispatcher, adds a bearer token from
 * authToken or an override, unpacks gzip itself, and turns non-2xx replies into exceptions. A 401
 * clears authToken for every later call; no login method stores its returned token, so callers set
 * it through setAuthToken. downloadFirmware opens its own connection instead, streams raw bytes,
 * and checks their size and MD5.
 */
package com.milerel.hiku.app.network

import android.net.Uri
import android.os.Build
import android.util.Base64
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.BuildConfig
import com.milerel.hiku.app.MessageModel
import com.milerel.hiku.app.ble.DebugDeviceInfo
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * URLEncoder does form encoding and turns spaces into '+', which is not a space inside a URL path,
 * so each '+' is swapped for %20. A literal plus in the input has already become %2B, so the
 * replace only touches spaces: "A B/1" becomes "A%20B%2F1". The encoded slash keeps a device id
 * inside a single path segment.
 */
internal fun encodePathSegment(segment: String): String = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

/**
 * As a singleton it has one authToken shared by every caller, so a 401 on any request signs out
 * all of them.
 */
object ApiService {
    // Endpoint paths all begin with '/', so request joins them to this prefix by plain
    // concatenation.
    const val BASE_URL = "https://www.backend.example"

    // When this is null, request sends no Authorization header. request sets it back to null on
    // any 401 reply.
    var authToken: String? = null

    // The Java-style setter the callers use; the JVM name keeps it apart from the property's own.
    @JvmName("updateAuthToken")
    fun setAuthToken(token: String?) { authToken = token }

    // Sends the credentials plus a UI language. parseAuthData needs data.token and data.user, so a
    // reply without them throws JSONException. The returned token is not stored here.
    suspend fun login(email: String, password: String, lang: String = "en"): AuthData {
        val resp = request(
            "/api/auth/login", "POST",
            mapOf("email" to email, "password" to password, "lang" to lang)
        )
        return parseAuthData(resp.getJSONObject("data"))
    }

    // Same reply shape and handling as login; only the posted fields differ.
    suspend fun wechatLogin(code: String, lang: String = "en"): AuthData {
        val resp = request(
            "/api/auth/wechat", "POST",
            mapOf("code" to code, "lang" to lang)
        )
        return parseAuthData(resp.getJSONObject("data"))
    }

    // Only "status" is required. The optional fields are checked with has() first, so a missing
    // key becomes null instead of 0.
    suspend fun getAccountStatus(): AccountStatus {
        val resp = request("/api/auth/account-status")
        val data = resp.getJSONObject("data")
        return AccountStatus(
            data.getString("status"),
            data.optString("deleted_at", null),
            if (data.has("days_remaining")) data.getInt("days_remaining") else null,
            if (data.has("deadline_ts")) data.getLong("deadline_ts") else null
        )
    }

    // The reply is ignored; only request's exceptions report a failure.
    suspend fun sendDeleteCode() {
        request("/api/auth/delete-account/send-code", "POST")
    }

    // The caller's map is serialized by JSONObject as-is, so its keys must match what the endpoint
    // expects.
    suspend fun deleteAccount(body: Map<String, Any?>) {
        request("/api/auth/delete-account", "POST", body)
    }

    // Like sendDeleteCode, success is simply the absence of an exception.
    suspend fun restoreAccount() {
        request("/api/auth/restore-account", "POST")
    }

    // Same reply handling as login, with the provider's id token sent instead of credentials.
    suspend fun googleLogin(idToken: String, lang: String = "en"): AuthData {
        val resp = request(
            "/api/auth/google", "POST",
            mapOf("id_token" to idToken, "lang" to lang)
        )
        return parseAuthData(resp.getJSONObject("data"))
    }

    // Uses optJSONObject, so a reply with no "data" still yields CodeData(success = true,
    // tempToken = null) through parseCodeData.
    suspend fun sendCode(email: String): CodeData {
        val resp = request("/api/auth/send-code", "POST", mapOf("email" to email))
        return parseCodeData(resp.optJSONObject("data"))
    }

    // The temp token in the result is the one register later expects as tempToken.
    suspend fun verifyCode(email: String, code: String): CodeData {
        val resp = request(
            "/api/auth/verify-code", "POST",
            mapOf("email" to email, "code" to code)
        )
        return parseCodeData(resp.optJSONObject("data"))
    }

    // tempToken must come from an earlier verifyCode on the same email. The result is parsed
    // exactly like login's.
    suspend fun register(email: String, nickname: String, password: String, tempToken: String): AuthData {
        val resp = request(
            "/api/auth/register", "POST",
            mapOf(
                "email" to email,
                "nickname" to nickname,
                "password" to password,
                "temp_token" to tempToken
            )
        )
        return parseAuthData(resp.getJSONObject("data"))
    }

    // data must be present; parseUserProfile needs at least an "id".
    suspend fun getProfile(): UserProfile {
        val resp = request("/api/auth/profile")
        return parseUserProfile(resp.getJSONObject("data"))
    }

    // A blank nickname is left out and any other is trimmed, so updateProfile("  Ann ") sends
    // {"nickname":"Ann"}. lang is sent whenever it is non-null, even if empty. With both arguments
    // null the body is {} and the PUT still happens.
    suspend fun updateProfile(nickname: String? = null, lang: String? = null): UserProfile {
        val body = mutableMapOf<String, Any>()
        if (!nickname.isNullOrBlank()) body["nickname"] = nickname.trim()
        if (lang != null) body["lang"] = lang
        val resp = request("/api/auth/profile", "PUT", body)
        return parseUserProfile(resp.getJSONObject("data"))
    }

    // Checked by signing in again: a wrong password throws.
    suspend fun verifyPassword(email: String, password: String): Boolean {
        // The AuthData that login returns is thrown away, and authToken is not touched by it.
        login(email, password)
        return true
    }

    // Returns null when data is missing or avatar_url is absent or empty; otherwise returns the
    // URL the server reports.
    suspend fun uploadAvatar(base64: String): String? {
        val resp = request("/api/auth/avatar", "POST", mapOf("avatar" to base64))
        return resp.optJSONObject("data")?.optString("avatar_url")?.takeIf { it.isNotEmpty() }
    }

    // Sends one request and returns the whole top-level reply object; callers pick "data" out of
    // it themselves. A non-2xx reply becomes an exception and is never returned.
    suspend fun request(
        path: String,
        method: String = "GET",
        body: Map<String, Any?>? = null,
        tokenOverride: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // The URI constructor checks syntax first, so a path holding a raw space or other illegal
        // character throws URISyntaxException before any connection. This is why device ids in
        // paths go through encodePathSegment.
        val url: URL = URI(backendUrl(BASE_URL + path)).toURL()
        val conn = url.openConnection() as HttpURLConnection

        conn.requestMethod = method
        // The connect timeout is 15 s. The read timeout of 20 s applies to each blocking read, not
        // to the whole response.
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        // This header is set even on GET and on requests with no body.
        conn.setRequestProperty("Content-Type", "application/json")
        // Because this header is set explicitly, HttpURLConnection does not decompress the reply
        // itself, so the code checks contentEncoding below and wraps the stream in
        // GZIPInputStream.
        conn.setRequestProperty("Accept-Encoding", "gzip")

        // An override takes precedence and is used even when authToken is null; with neither, the
        // request goes out anonymous.
        val token = tokenOverride ?: authToken
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }

        if (body != null) {
            // doOutput must be set before outputStream is fetched; writing the body is what turns
            // the connection into one that sends data.
            conn.doOutput = true
            val json = JSONObject(body).toString()
            // use closes the writer and with it the output stream, which finishes the body before
            // responseCode is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(json) }
        }

        // Reading responseCode sends the request if needed and blocks until the status line
        // arrives.
        val code = conn.responseCode

        // Automatically handle token expiration — check in priority over all status codes 
        if (code == 401) {
            authToken = null
            conn.errorStream?.close()
            conn.disconnect()
            throw ApiError.Unauthorized
        }

        // The comparison ignores case, so "GZIP" and "gzip" both lead to decompression.
        val isGzipped = conn.contentEncoding?.equals("gzip", ignoreCase = true) == true
        // Error bodies come from errorStream. When it is null the code falls back to inputStream,
        // which HttpURLConnection makes throw IOException for statuses of 400 and above, so that
        // IOException leaves request instead of a ServerError.
        val stream = if (code in 200..299) conn.inputStream
                     else conn.errorStream ?: conn.inputStream
        // The whole body is read into memory and decoded as UTF-8, and use closes the stream.
        val responseText = stream.use { input ->
            val raw = if (isGzipped) GZIPInputStream(input).readBytes().toString(Charsets.UTF_8)
                      else input.readBytes().toString(Charsets.UTF_8)
            raw
        }

        // A blank body, such as a 204, becomes an empty object, so callers that use
        // getJSONObject("data") throw JSONException on it. A body that is not JSON throws here.
        val json = if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        if (code !in 200..299) {
            // The body's "code" takes precedence and the HTTP status is the fallback. optString
            // renders a JSON boolean true as "true", so both true and "true" under
            // data.require_verify match.
            if (json.optInt("code", code) == 403 &&
                json.optJSONObject("data")?.optString("require_verify") == "true") {
                throw UserNotFoundException()
            }
            // The server's "error" text is preferred; an empty or missing one falls back to the
            // fixed UiMessages text.
            val errMsg = json.optString("error").let { if (it.isEmpty()) UiMessages.serverError() else it }
            throw ApiError.ServerError(errMsg)
        }
        json
    }

    // ═══════════════════════════════════════════════════
    // Auth extras + password reset + share/community
    // ═══════════════════════════════════════════════════

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        // Both passwords go in the body. The server's rejection of a wrong old password arrives as
        // an exception from request.
        request("/api/auth/change-password", "POST",
            mapOf("old_password" to oldPassword, "new_password" to newPassword))
    }

    // Unlike the login methods, lang defaults to "zh" here.
    suspend fun resetPasswordSendCode(email: String, lang: String = "zh") {
        request("/api/auth/reset-password-send-code", "POST",
            mapOf("email" to email, "lang" to lang))
    }

    // Reuses the verify-code endpoint. A reply with no data throws "No temp token", while data
    // without temp_token throws JSONException from getString.
    suspend fun resetPasswordVerifyCode(email: String, code: String): String {
        val obj = request("/api/auth/verify-code", "POST",
            mapOf("email" to email, "code" to code))
        return obj.optJSONObject("data")?.getString("temp_token") ?: throw Exception("No temp token")
    }

    // tempToken is the value returned by resetPasswordVerifyCode for the same email.
    suspend fun resetPassword(email: String, newPassword: String, tempToken: String) {
        request("/api/auth/reset-password", "POST",
            mapOf("email" to email, "new_password" to newPassword, "temp_token" to tempToken))
    }

    // colorHexes is serialized as a JSON array of plain integers. The other arguments go out under
    // the snake_case keys listed below.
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
        // Returns the new share's id, or 0 when data or id is missing, so 0 means no id was
        // reported.
        return obj.optJSONObject("data")?.optInt("id", 0) ?: 0
    }

    suspend fun getSharedModes(page: Int = 1, limit: Int = 50): List<SharedMode> {
        // page and limit are integers, so the query string needs no encoding. This list sits under
        // data.items, not directly under data.
        val obj = request("/api/modes?page=$page&limit=$limit")
        return parseSharedModeList(obj.optJSONObject("data")?.optJSONArray("items"))
    }

    suspend fun getPopularModes(): List<SharedMode> {
        // Unlike getSharedModes, this array is directly under data.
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
            // A url starting with "http" (which also covers "https") is used as-is. Any other url
            // is joined to LAMP_API_URL with exactly one slash, so "fw/a.bin" and "/fw/a.bin" both
            // become base + "/fw/a.bin".
            val firmwareUrl = if (url.startsWith("http", ignoreCase = true)) {
                url
            } else {
                BuildConfig.LAMP_API_URL.trimEnd('/') +
                    "/" + url.trim().trimStart('/')
            }
            // This bypasses request, so no Authorization header is sent and no gzip handling or
            // 401 token clearing happens.
            val connection = URL(backendUrl(firmwareUrl)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10000
                connection.readTimeout = 20000
                connection.requestMethod = "GET"
                val code = connection.responseCode
                // Any non-2xx status throws before a single byte is read, with a message such as
                // "HTTP 404".
                if (code !in 200..299) throw Exception("HTTP $code")
                // expectedSize is preferred over Content-Length. When neither is positive
                // (Content-Length is -1 if unknown), total is not above zero and progress is only
                // reported as 1.0 at the end.
                val total = expectedSize.takeIf { it > 0 }?.toLong()
                    ?: connection.contentLengthLong
                val output = ByteArrayOutputStream()
                // A 32 KiB buffer means one progress callback per chunk read.
                val buffer = ByteArray(32 * 1024)
                var received = 0L
                connection.inputStream.use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-byte read is not end of stream, so the loop tries again; only a
                        // negative count ends it.
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        received += read
                        if (total > 0) {
                            // The fraction is capped at 1.0 in case more bytes arrive than
                            // expected. With expectedSize 100000, after 65536 bytes it reports
                            // 0.65536. The callback runs on the IO thread.
                            onProgress(minOf(received.toDouble() / total.toDouble(), 1.0))
                        }
                    }
                }
                // 1.0 is reported once the stream ends, even when the size or checksum check below
                // then throws.
                onProgress(1.0)
                output.toByteArray().also { data ->
                    if (expectedSize > 0 && data.size != expectedSize) {
                        throw Exception("Firmware size mismatch: ${data.size} vs $expectedSize")
                    }
                    // The expected checksum is trimmed and lowercased so it compares equal to the
                    // lowercase hex below; an empty checksum skips verification.
                    val expected = checksum.trim().lowercase()
                    if (expected.isNotEmpty()) {
                        val actual = MessageDigest.getInstance("MD5").digest(data).joinToString("") {
                            // Each byte is masked to 0..255 and padded to two hex digits, so byte
                            // -1 becomes "ff" and byte 10 becomes "0a".
                            it.toInt().and(0xff).toString(16).padStart(2, '0')
                        }
                        if (actual != expected) {
                            throw Exception("Firmware checksum mismatch")
                        }
                    }
                }
            } finally {
                // Runs on success and on every throw above, so the connection is always released.
                connection.disconnect()
            }
        }
    }

    suspend fun deleteMyCreation(id: Int) {
        // id is an integer, so the path needs no encoding.
        request("/api/modes/$id", "DELETE")
    }

    // ── Favorites ─────────────────────────────────────────────────────────────

    suspend fun favoriteMode(id: Int) {
        // Favoriting and unfavoriting use the same path and differ only by HTTP method.
        request("/api/modes/$id/favorite", "POST")
    }

    suspend fun unfavoriteMode(id: Int) {
        request("/api/modes/$id/favorite", "DELETE")
    }

    suspend fun getMyFavoriteModes(): List<SharedMode> {
        // The array is directly under data and is parsed by the same code as the other mode lists.
        val obj = request("/api/modes/my-favorites")
        return parseSharedModeList(obj.optJSONArray("data"))
    }

    suspend fun inventoryScan(serialNumber: String, brand: String, model: String) {
        // The reply is ignored; only errors are reported.
        request("/api/inventory/scan", "POST", mapOf("serial_number" to serialNumber, "brand" to brand, "model" to model))
    }

    // The result is keyed by serial number. linkedMapOf keeps the server's order, a duplicate
    // serial keeps the later item, and serials missing from the reply are missing from the map.
    suspend fun inventoryStatus(serials: List<String>): Map<String, InventoryStatus> {
        val obj = request("/api/inventory/status", "POST", mapOf("serial_numbers" to serials))
        val data = obj.optJSONArray("data") ?: return emptyMap()
        val result = linkedMapOf<String, InventoryStatus>()
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            // isNull is true for both a missing key and a JSON null, so either case gives null
            // instead of the text "null".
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
        // The keyword is trimmed and form-encoded, so spaces become '+', which query strings
        // accept. An empty keyword sends "keyword=".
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

    // Posts to the same endpoint as addDevice, but with a seller id and with name copied into
    // name_en.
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

    // Hard-coded version text sent by reportDeviceInfo; it is not read from BuildConfig.
    private const val APP_VERSION = "1.0.3"

    // ── 设备 ──

    suspend fun fetchDeviceLocations(): List<DeviceLocation> {
        val json = request("/api/devices/locations")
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
        // city is left out of the body when null, not sent as null.
        val body = mutableMapOf<String, Any?>("lat" to lat, "lng" to lng)
        if (city != null) body["city"] = city
        // The device id is encoded so that slashes or spaces in it stay inside a single path
        // segment.
        val encodedId = encodePathSegment(deviceId)
        request("/api/devices/$encodedId/location", "POST", body)
    }

    // ── 固件 ──

    /** 固件发布通道:production = 稳定版,test = 测试版 */
    enum class FirmwareChannel(val raw: String) {
        PRODUCTION("production"),
        TEST("test")
    }

    // The query always carries channel, and model only when it is non-empty: model "A 1" gives
    // "?model=A%201&channel=production", and no model gives "?channel=production". Any failure
    // returns null, including network errors, missing required fields and a 401 that has already
    // cleared authToken.
    suspend fun getLatestFirmware(model: String = "", channel: FirmwareChannel = FirmwareChannel.PRODUCTION): FirmwareInfo? {
        return try {
            val params = StringBuilder()
            if (model.isNotEmpty()) params.append("?model=").append(Uri.encode(model))
            val sep = if (params.isEmpty()) "?" else "&"
            params.append(sep).append("channel=").append(channel.raw)
            val path = "/api/firmware/latest$params"
            val body = request(path)
            val d = body.getJSONObject("data")
            // version, download_url, file_size and checksum are required; the other fields fall
            // back to defaults. An empty display_version becomes null.
            FirmwareInfo(
                version = d.getString("version"),
                changelog = d.optJSONArray("changelog")?.toList() ?: emptyList(),
                changelog_en = d.optJSONArray("changelog_en")?.toList() ?: emptyList(),
                download_url = d.getString("download_url"),
                file_size = d.getInt("file_size"),
                checksum = d.getString("checksum"),
                min_app_version = d.optString("min_app_version", ""),
                is_beta = d.optBoolean("is_beta", false),
                beta_seq = if (d.isNull("beta_seq")) null else d.optInt("beta_seq"),
                display_version = d.optString("display_version", "").ifEmpty { null },
                is_draft = d.optBoolean("is_draft", false),
            )
        } catch (_: Exception) {
            null
        }
    }

    // Used only inside getLatestFirmware's try, so a bad element makes that call return null
    // instead of throwing.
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
        val json = request("/api/auth/device-info", "POST", body)
        // A reply without data yields an empty list and no current id rather than an error.
        val data = json.optJSONObject("data") ?: return LoginDevicesResult(emptyList(), null)
        val devicesArr = data.optJSONArray("devices")
        val devices = if (devicesArr != null) parseLoginDevices(devicesArr) else emptyList()
        // current_id defaults to -1, and any value that is not positive becomes null.
        val currentId = data.optInt("current_id", -1).takeIf { it > 0 }
        return LoginDevicesResult(devices, currentId)
    }

    // Sends the full set of fields, including OS release and APP_VERSION, and ignores the reply.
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
        // id is a server row id taken from a LoginDeviceItem.
        request("/api/auth/device-info/$id", "DELETE")
    }

    // Every field has a default, so a sparse item still yields a LoginDeviceItem with empty text
    // and zero counts.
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
        val json = request("/api/messages")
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
                read = !obj.isNull("user_read_at"),
                type = obj.optString("type", null),
                action = obj.optString("action", null),
                imageUrl = obj.optString("image_url", null),
                bodyJson = bodyJson,
                titleJson = titleJson,
            ))
        }
        return list
    }

    /// 标记消息为已读
    /// 返回：剩余未读消息数
    suspend fun markMessageRead(id: Int): Int {
        // Returns the server's remaining unread count, or 0 when data or the count is missing.
        val json = request("/api/messages/$id/read", method = "POST")
        val data = json.optJSONObject("data")
        return data?.optInt("unread_count", 0) ?: 0
    }

    /// 隐藏消息
    suspend fun hideMessage(id: Int) {
        // The reply is ignored.
        request("/api/messages/$id/hide", method = "POST")
    }

    // images is left out of the body entirely when empty, instead of being sent as [].
    suspend fun submitFeedback(content: String, contact: String, category: String = "other", images: List<String> = emptyList()) {
        val map = mutableMapOf<String, Any?>(
            "content" to content,
            "contact" to contact,
            "category" to category,
        )
        if (images.isNotEmpty()) {
            map["images"] = images
        }
        request("/api/feedback", "POST", map)
    }

// ==================== 反馈 ====================

    /** 上传反馈图片，返回图片 URL */
    suspend fun uploadFeedbackImage(data: ByteArray, ext: String): String {
        // NO_WRAP gives one Base64 line with no newlines inside, ready to sit in a JSON string.
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        val params = mapOf("file_data" to base64, "ext" to ext)
        val result = request("/api/upload", "POST", params)
        val url = result.optJSONObject("data")?.optString("url", "") ?: ""
        // An empty or missing url is treated as failure even though the HTTP status was 2xx.
        if (url.isEmpty()) throw Exception("Upload failed")
        return url
    }

    // id is required in each item. reply_count and last_reply_is_admin are null only when absent,
    // and empty image entries are filtered out.
    @Throws(JSONException::class)
    suspend fun fetchFeedback(): List<FeedbackItem> {
        val result = request("/api/feedback")
        val arr = result.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            FeedbackItem(
                id = obj.getInt("id"),
                userId = obj.optInt("user_id", 0),
                content = obj.optString("content", ""),
                contact = obj.optString("contact", null),
                category = obj.optString("category", null),
                createdAt = obj.optString("created_at", ""),
                nickname = obj.optString("nickname", null),
                email = obj.optString("email", null),
                replyCount = if (obj.has("reply_count")) obj.optInt("reply_count") else null,
                lastReply = obj.optString("last_reply", null),
                lastReplyAt = obj.optString("last_reply_at", null),
                lastReplyIsAdmin = if (obj.has("last_reply_is_admin")) obj.optInt("last_reply_is_admin") else null,
                images = obj.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } ?: emptyList()
            )
        }
    }

    @Throws(JSONException::class)
    suspend fun fetchFeedbackDetail(id: Int): FeedbackDetail {
        val result = request("/api/feedback/$id")
        val data = result.getJSONObject("data")
        val fo = data.getJSONObject("feedback")
        val feedback = FeedbackItem(
            id = fo.getInt("id"),
            userId = fo.optInt("user_id", 0),
            content = fo.optString("content", ""),
            contact = fo.optString("contact", null),
            category = fo.optString("category", null),
            createdAt = fo.optString("created_at", ""),
            nickname = fo.optString("nickname", null),
            email = fo.optString("email", null),
            replyCount = if (fo.has("reply_count")) fo.optInt("reply_count") else null,
            lastReply = fo.optString("last_reply", null),
            lastReplyAt = fo.optString("last_reply_at", null),
            lastReplyIsAdmin = if (fo.has("last_reply_is_admin")) fo.optInt("last_reply_is_admin") else null,
            images = fo.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } ?: emptyList()
        )
        val arr = data.optJSONArray("replies") ?: JSONArray()
        val replies = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            FeedbackReplyItem(
                id = o.getInt("id"),
                feedbackId = o.optInt("feedback_id", 0),
                userId = o.optInt("user_id", 0),
                content = o.optString("content", ""),
                isAdmin = o.optInt("is_admin", 0),
                createdAt = o.optString("created_at", ""),
                nickname = o.optString("nickname", null),
                email = o.optString("email", null),
                images = o.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } ?: emptyList()
            )
        }
        return FeedbackDetail(feedback, replies)
    }

    // images is added only when non-empty, matching submitFeedback.
    suspend fun replyToFeedback(id: Int, content: String, images: List<String> = emptyList()) {
        val params = mutableMapOf<String, Any>("content" to content)
        if (images.isNotEmpty()) params["images"] = images
        request("/api/feedback/$id/reply", "POST", params)
    }

// ==================== 群组管理 ====================

    /** 创建新群组，返回 DeviceGroup(groupId, name) */
    suspend fun createGroup(name: String): DeviceGroup {
        val params = mapOf("name" to name)
        val result = request("/api/group/create", "POST", params)
        val data = result.optJSONObject("data")
        return DeviceGroup(
            id = data?.optString("group_id", "") ?: "",
            name = data?.optString("name", name) ?: name
        )
    }

    /** 将设备加入远程群组，返回群组名称 */
    suspend fun joinGroup(groupId: String, serialNumbers: List<String>): String {
        val params = mapOf("serial_numbers" to serialNumbers)
        val result = request("/api/group/$groupId/join", "POST", params)
        val data = result.optJSONObject("data")
        // Returns "" when data or group_name is missing.
        return data?.optString("group_name", "") ?: ""
    }

    /** 获取远程群组内的设备列表，返回序列号数组 */
    suspend fun getGroupDevices(groupId: String): List<String> {
        val result = request("/api/group/$groupId/devices")
        val data = result.optJSONObject("data") ?: return emptyList()
        val arr = data.optJSONArray("devices") ?: return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            list.add(arr.getString(i))
        }
        return list
    }

    /** 同步群组：更新群组名称和设备 */
    suspend fun syncGroup(groupId: String, name: String, serialNumbers: List<String>) {
        // The full name and serial list are sent together in one POST.
        val params = mapOf(
            "name" to name,
            "serial_numbers" to serialNumbers
        )
        request("/api/group/$groupId/sync", "POST", params)
    }

    /** 获取用户所有群组列表，返回 DeviceGroup 数组 */
    suspend fun getGroupList(): List<DeviceGroup> {
        val result = request("/api/group/list")
        val arr = result.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            DeviceGroup(
                id = obj.optString("group_id", obj.optString("id", "")),
                name = obj.optString("name", ""),
                devices = obj.optJSONArray("devices")?.let { devs ->
                    (0 until devs.length()).map { devs.getString(it) }
                } ?: emptyList(),
                deviceCount = obj.optInt("device_count", 0)
            )
        }
    }

    // ── Group ────────────────────────────────────

    suspend fun deleteGroup(groupId: String) {
        // Like the other group calls, groupId is inserted as-is.
        request("/api/group/$groupId", method = "DELETE")
    }

    // ── Ideas ────────────────────────────────────

    suspend fun fetchSupporters(ideaId: Int): List<SupporterUser> {
        val json = request("/api/ideas/$ideaId/supporters")
        val arr = json.optJSONArray("data") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SupporterUser(
                id = o.getInt("id"),
                nickname = o.optString("nickname", null),
                avatarUrl = (if (o.isNull("avatar_url")) null else o.optString("avatar_url"))?.ifEmpty { null }
            )
        }
    }

    // Arguments are positional, so their order must match IdeaItem's constructor; cachedSupporters
    // keeps its default null.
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
                    if (o.isNull("avatar_url")) null else o.optString("avatar_url"),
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

    // category defaults to "Other" when the caller gives none.
    suspend fun postIdea(title: String, description: String, category: String = "Other") {
        request(
            "/api/ideas",
            method = "POST",
            body = mapOf("title" to title, "description" to description, "category" to category)
        )
    }

    // ── Warranty ────────────────────────────────────

    suspend fun fetchWarranty(serial: String): WarrantyInfo {
        // serial goes into the query string without URLEncoder, so it must already be URL-safe.
        val json = request("/api/devices/warranty?serial=$serial")
        val obj = json.optJSONObject("data")
        return WarrantyInfo(
            activateAt = obj?.optString("activate_at")?.takeIf { it.isNotEmpty() && it != "null" },
            warrantyStart = obj?.optString("warranty_start")?.takeIf { it.isNotEmpty() && it != "null" },
            warrantyDays = obj?.optInt("warranty_days") ?: 90
        )
    }

    // ── Device params ───────────────────────────────

    /** 一次性上报当前模式 */
    fun reportCurrentModes(deviceId: String, modeIndexes: List<Int>) {
        // A fresh scope is made for each call and not kept, so the call returns at once and no
        // caller can await or cancel the send.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO).launch {
            sendCurrentModes(deviceId, modeIndexes)
        }
    }

    suspend fun toggleLike(ideaId: Int): Boolean {
        // Returns the server's new liked state for the current user, or false when it is missing.
        val json = request("/api/ideas/$ideaId/like", method = "POST")
        return json.optJSONObject("data")?.optBoolean("liked", false) ?: false
    }

    suspend fun deleteIdea(id: Int) {
        // Deletion by id; the reply is ignored.
        request("/api/ideas/$id", method = "DELETE")
    }

    suspend fun replyToIdea(ideaId: Int, content: String) {
        // The reply text goes in the body under "content".
        request("/api/ideas/$ideaId/reply", method = "POST", body = mapOf("content" to content))
    }

    // Each item's "params" is a JSON-encoded string parsed into an object, such as "{\"a\":1}".
    // Items without device_id or with unparsable params are skipped. A duplicate device_id keeps
    // the later item.
    suspend fun fetchDeviceParamsList(deviceId: String? = null): Map<String, JSONObject> {
        // deviceId goes into the query without encoding.
        val url = if (deviceId != null) "/api/device-params?device_id=$deviceId" else "/api/device-params"
        val json = request(url)
        val arr = json.optJSONArray("data") ?: return emptyMap()
        val result = mutableMapOf<String, JSONObject>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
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
        // device_id is required; an item without it throws and ends the whole call.
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            ApiDevice(
                deviceId = o.getString("device_id"),
                name = o.optString("name", ""),
                serialNumber = o.optString("serial_number", null),
                bleUuid = o.optString("ble_uuid", null),
                connectType = o.optString("connect_type", "ble"),
                firmwareUpdatedAt = o.optString("firmware_updated_at", "").takeIf { it.isNotEmpty() },
                firmwareUpdateOperationId = o.optString("firmware_update_operation_id", "").takeIf { it.isNotEmpty() },
                betaSeq = if (o.isNull("beta_seq")) null else o.optInt("beta_seq", -1).takeIf { it > 0 },
                hasEverInstalledBeta = o.optInt("has_ever_installed_beta", 0) == 1
            )
        }
    }

    suspend fun syncDevices(devices: List<Map<String, Any?>>) {
        // Each map is serialized as one JSON object inside the "devices" array.
        request("/api/devices/sync", method = "POST", body = mapOf("devices" to devices))
    }

    suspend fun addDevice(deviceId: String, serialNumber: String?, name: String, nameEn: String? = null, ledCount: Int = 48, bleUuid: String? = null) {
        // name_en falls back to name. Null serialNumber and bleUuid are still passed as entries in
        // the map.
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
        // The id is encoded so it stays a single path segment.
        val encodedId = encodePathSegment(deviceId)
        request("/api/devices/$encodedId", method = "PUT", body = mapOf("name" to name))
    }

    suspend fun deleteDevice(deviceId: String) {
        val encodedId = encodePathSegment(deviceId)
        // Uses the same encoded path as updateDeviceName, with the DELETE method.
        request("/api/devices/$encodedId", method = "DELETE")
    }

    suspend fun reportFirmwareState(
        deviceId: String,
        version: String,
        channel: FirmwareChannel,
        betaSeq: Int,
        updatedAt: String,
        operationId: String
    ) {
        val encodedId = encodePathSegment(deviceId)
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

/**
 * 上传本地模式参数到服务器
 */
    suspend fun sendModeParams(deviceId: String, modeType: String, modeIndex: Int, brightness: Double, speed: Double, ratio: Double, direction: Int, baseDirection: Int, selectedColorIndex: Int, colorHexes: List<Int>) {
        // Only deviceId is encoded; modeType is inserted as-is. brightness and speed are sent as
        // doubles here, while shareMode sends them as ints.
        val encodedId = encodePathSegment(deviceId)
        request("/api/devices/$encodedId/modes/$modeType/$modeIndex", "PUT", mapOf(
            "brightness" to brightness, "speed" to speed, "ratio" to ratio,
            "direction" to direction, "base_direction" to baseDirection,
            "selected_color_index" to selectedColorIndex, "color_hexes" to colorHexes
        ))
    }

    // Both "user" and "token" are required; either missing throws JSONException.
    private fun parseAuthData(obj: JSONObject): AuthData {
        val profile = parseUserProfile(obj.getJSONObject("user"))
        return AuthData(obj.getString("token"), profile)
    }

    // A null object means success with no token. When the object exists without temp_token,
    // optString returns "", not null.
    private fun parseCodeData(obj: JSONObject?): CodeData {
        return CodeData(obj?.optBoolean("success", true) ?: true, obj?.optString("temp_token"))
    }

    // id is required. Each flag is null when its key is absent and true only for exactly 1, so a
    // missing flag is told apart from 0.
    private fun parseUserProfile(obj: JSONObject): UserProfile {
        return UserProfile(
            id = obj.getInt("id"),
            email = obj.optString("email", null),
            nickname = obj.optString("nickname", null),
            isAdmin = if (obj.has("is_admin")) obj.optInt("is_admin", 0) == 1 else null,
            isShipping = if (obj.has("is_shipping")) obj.optInt("is_shipping", 0) == 1 else null,
            isTest = if (obj.has("is_test")) obj.optInt("is_test", 0) == 1 else null,
            avatarUrl = if (obj.isNull("avatar_url")) null else obj.optString("avatar_url"),
            authMethods = obj.optJSONArray("auth_methods")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            }
        )
    }

    // Non-null wrapper around the private parser, for callers outside this object.
    fun parseSharedModeListPublic(arr: JSONArray): List<SharedMode> = parseSharedModeList(arr)

    private fun parseSharedModeList(arr: JSONArray?): List<SharedMode> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // color_hexes may be a real array or a JSON-encoded string such as "[16711680,255]". A
            // string that does not parse, or neither form, gives an empty list.
            val colorHexes = obj.optJSONArray("color_hexes")?.let { a ->
                (0 until a.length()).map { a.getInt(it) }
            } ?: obj.optString("color_hexes", null)?.let { str ->
                try { JSONArray(str).let { a -> (0 until a.length()).map { a.getInt(it) } } } catch (_: Exception) { null }
            } ?: emptyList()
            SharedMode(
                id = obj.getInt("id"),
                modeIndex = obj.optInt("mode_index", 0),
                title = obj.optString("title", ""),
                titleEn = obj.optString("title_en", null),
                nameJson = obj.optString("name_json", null),
                modeName = obj.optString("name", null),
                modeNameEn = obj.optString("name_en", null),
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
                nickname = obj.optString("nickname", ""),
                avatarUrl = if (obj.isNull("avatar_url")) null else obj.optString("avatar_url"),
                recentFavoritors = obj.optJSONArray("recent_favoritors")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotEmpty() } }
                } ?: emptyList()
            )
        }
    }

    // The server's device row; the defaulted fields are filled only by getDevices.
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
        return request("/api/device/sync", "POST", mapOf("serial_number" to serialNumber))
    }

    // Same path as getDeviceSync; PUT here stores syncData under "data".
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
        return try {
            val resp = request("/api/apk/latest-info")
            val data = resp.optJSONObject("data") ?: return null
            val version = data.optString("version").takeIf { it.isNotEmpty() }
            val downloadUrl = data.optString("downloadUrl").takeIf { it.isNotEmpty() }
            AppUpdateInfo(version, downloadUrl)
        } catch (_: Exception) { null }
    }

    data class AppUpdateInfo(val version: String?, val downloadUrl: String?)

    data class DeviceGroup(
        val id: String,
        val name: String,
        val devices: List<String> = emptyList(),
        val deviceCount: Int = 0
    )

    // The coordinates and city are var, so a loaded entry can be updated in place.
    data class DeviceLocation(
        val deviceId: String,
        val serialNumber: String?,
        var lastLat: Double?,
        var lastLng: Double?,
        var lastCity: String?,
        val lastLocationAt: String?
    )

    data class DeviceParamsItem(
        val deviceId: String,
        val params: String
    )

    data class FeedbackDetail(
        val feedback: FeedbackItem,
        val replies: List<FeedbackReplyItem>
    )

    data class FeedbackItem(
        val id: Int,
        val userId: Int,
        val content: String,
        val contact: String?,
        val category: String?,
        val createdAt: String,
        val nickname: String?,
        val email: String?,
        val replyCount: Int?,
        val lastReply: String?,
        val lastReplyAt: String?,
        val lastReplyIsAdmin: Int?,
        val images: List<String> = emptyList()
    )

    /** A single reply on a feedback ticket. */
    data class FeedbackReplyItem(
        val id: Int,
        val feedbackId: Int,
        val userId: Int,
        val content: String,
        val isAdmin: Int,
        val createdAt: String,
        val nickname: String?,
        val email: String?,
        val images: List<String> = emptyList()
    )

    // Field names mirror the snake_case keys of the firmware reply. The camelCase getters below
    // derive values from them.
    data class FirmwareInfo(
        val version: String,
        val changelog: List<String>,
        val changelog_en: List<String>,
        val download_url: String,
        val file_size: Int,
        val checksum: String,
        val min_app_version: String = "",
        val is_beta: Boolean = false,
        val beta_seq: Int? = null,
        val display_version: String? = null,
        val is_draft: Boolean = false
    ) {
        val isBeta: Boolean
            get() = is_beta

        /** Beta sequence number, 0 for a beta without one, -1 for a non-beta build. */
        val betaSeq: Int
            get() = if (is_beta) beta_seq ?: 0 else -1

        // Falls back to version whenever display_version is null or empty.
        val displayVer: String
            get() = if (!display_version.isNullOrEmpty()) display_version else version

        /** English changelog when the app is in English and one is present, otherwise the default one. */
        val localizedChangelog: List<String>
            get() = if (AppState.instance.isEnglish && changelog_en.isNotEmpty()) changelog_en else changelog
    }

    // ── Ideas data structures ──
    /**
     * Idea feedback / comment item.
     * Supports i18n titles (titleJson), replies, and status tracking.
     */
    data class IdeaItem(
        val id: Int,
        val userId: Int,
        val title: String,
        val description: String,
        val titleJson: String?,           // JSON object keyed by language code
        val descriptionJson: String?,
        val createdAt: String,
        val nickname: String?,
        val avatarUrl: String?,
        var likesCount: Int,
        var userLiked: Boolean,
        val status: String?,
        val adminReply: String?,
        val repliesJson: String?,                     // backend array-format replies
        val category: String? = null,
        val displayId: String? = null,
        var cachedSupporters: List<SupporterUser>? = null
    ) {
        /**
         * Each content_xx key becomes translation xx, so content_en goes under "en". Replies are
         * sorted by createdAt as text, which is chronological for ISO-style timestamps. Any parse
         * error gives an empty list and then the adminReply fallback.
         */
        fun parsedReplies(): List<IdeaReply> {
            val parsed = repliesJson?.takeIf { it.isNotEmpty() }?.let { json ->
                try {
                    val arr = org.json.JSONArray(json)
                    // Normalize snake_case -> camelCase and collect per-language
                    // content_* fields into translations.
                    val out = (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        val i18n = mutableMapOf<String, String>()
                        val keys = o.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            if (k.startsWith("content_")) {
                                i18n[k.removePrefix("content_")] = o.optString(k, "")
                            }
                        }
                        IdeaReply(
                            content = o.optString("content", ""),
                            createdAt = o.optString("created_at", ""),
                            nickname = o.optString("nickname", null),
                            avatarUrl = if (o.isNull("avatar_url")) null else o.optString("avatar_url"),
                            role = o.optString("role", null),
                            lang = o.optString("lang", null),
                            translations = i18n,
                            ideaStatus = o.optString("idea_status", null)?.takeIf { it.isNotEmpty() }
                        )
                    }
                    // Ascending by createdAt (oldest first, newest last).
                    out.sortedBy { it.createdAt }
                } catch (e: Exception) {
                    emptyList()
                }
            } ?: emptyList()
            // Parsed replies take precedence; adminReply is used only when none parsed.
            if (parsed.isNotEmpty()) return parsed

            // Fallback: wrap adminReply in a pseudo-IdeaReply
            return if (!adminReply.isNullOrEmpty() && adminReply != "null") {
                listOf(IdeaReply(content = adminReply, createdAt = ""))
            } else {
                emptyList()
            }
        }

        /** Return the localized title based on the current app language */
        fun displayTitle(): String {
            // The order is app language, then "en", then "zh", then the first key's value. With
            // language "ja" and {"zh":"…","en":"Hi"} it returns "Hi". A parse error or an empty
            // object falls back to title.
            if (!titleJson.isNullOrEmpty()) {
                try {
                    val json = JSONObject(titleJson)
                    val lang = com.milerel.hiku.app.AppState.instance.language
                    return when {
                        json.has(lang) -> json.getString(lang)
                        json.has("en") -> json.getString("en")
                        json.has("zh") -> json.getString("zh")
                        json.keys().asSequence().map { json.getString(it) }.toList().isNotEmpty() -> {
                            json.keys().asSequence().map { json.getString(it) }.first()
                        }
                        else -> title
                    }
                } catch (e: Exception) {}
            }
            return title
        }

        /** Extract the localized description from descriptionJson, falling back to description */
        fun displayDescription(): String {
            // An empty descriptionJson fails to parse and falls back to description, as does an
            // object with no values.
            if (descriptionJson != null) {
                try {
                    val json = org.json.JSONObject(descriptionJson)
                    val lang = AppState.instance.language
                    if (json.has(lang)) return json.getString(lang)
                    if (json.has("en")) return json.getString("en")
                    if (json.has("zh")) return json.getString("zh")
                    // fallback: first value
                    val keys = json.keys()
                    val values = keys.asSequence().map { json.getString(it) }.toList()
                    if (values.isNotEmpty()) return values.first()
                } catch (_: Exception) {}
            }
            return description
        }

        data class IdeaReply(
            val content: String,
            val createdAt: String,
            val nickname: String? = null,
            val avatarUrl: String? = null,
            val role: String? = null,
            val lang: String? = null,
            val translations: Map<String, String> = emptyMap(),
            val ideaStatus: String? = null
        ) {
            /** Get translated reply content by language code, with fallback to content */
            fun displayContent(languageCode: String): String {
                // A missing language falls straight back to content; there is no "en" step as in
                // displayTitle.
                if (translations.isNotEmpty()) {
                    translations[languageCode]?.let { return it }
                }
                return content
            }
        }
    }

    // ── Inventory data structures ──
    data class InventoryStatus(
        val serialNumber: String,
        val shipAt: String?,
        val activateAt: String?,
        val scrapAt: String?
    ) {
        /**
         * An empty shipAt counts as not shipped, the same as null.
         */
        val isShipped: Boolean get() = !shipAt.isNullOrEmpty()
    }

    data class LoginDeviceItem(
        val id: Int,
        val deviceModel: String,
        val osVersion: String,
        val appVersion: String,
        val deviceName: String,
        val lastLogin: String,
        val loginCount: Int,
    )

    // currentId is null when the server sent no positive current_id.
    data class LoginDevicesResult(val devices: List<LoginDeviceItem>, val currentId: Int?)

    data class MessageItem(
        val id: Int,
        val title: String,
        val body: String,
        val titleEn: String?,
        val bodyEn: String?,
        val createdAt: String,
        val read: Boolean,
        val type: String?,
        val action: String?,
        val imageUrl: String?,
        val bodyJson: Map<String, String> = emptyMap(),
        val titleJson: Map<String, String> = emptyMap()
    ) {
        /**
         * The title map and the English title are passed to MessageModel.localizedText, with ""
         * when titleEn is null.
         */
        val localizedTitle: String get() = MessageModel.localizedText(titleJson, AppState.instance.language, title, titleEn ?: "")

        // Feedback messages whose English body holds JSON get no English fallback text
        val localizedBody: String get() = MessageModel.localizedText(bodyJson, AppState.instance.language, body,
            if (type == "feedback" && (bodyEn ?: "").trimStart().startsWith("{")) "" else bodyEn ?: "")
    }

    data class SellerUser(
        val id: Int,
        val nickname: String,
        val email: String,
        val avatarUrl: String?
    )

    data class SupporterUser(val id: Int, val nickname: String?, val avatarUrl: String? = null)

    data class WarrantyInfo(val activateAt: String?, val warrantyStart: String?, val warrantyDays: Int)

}

/**
 * Thrown by request when a non-2xx reply carries code 403 and data.require_verify is "true".
 */
class UserNotFoundException : Exception("User not found")

/**
 * Its text is used as the ServerError message when an error reply has no "error" field.
 */
object UiMessages {
    fun serverError() = "Server error"
}
