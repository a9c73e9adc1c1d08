package com.milerel.hiku.app.network

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiService {
    const val BASE_URL = "https://www.backend.example"

    var authToken: String? = null

    suspend fun login(email: String, password: String, lang: String = "en"): AuthData {
        val resp = request(
            "/api/auth/login", "POST",
            mapOf("email" to email, "password" to password, "lang" to lang)
        )
        return parseAuthData(resp.getJSONObject("data"))
    }

    suspend fun wechatLogin(code: String, lang: String = "en"): AuthData {
        val resp = request(
            "/api/auth/wechat", "POST",
            mapOf("code" to code, "lang" to lang)
        )
        return parseAuthData(resp.getJSONObject("data"))
    }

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

    suspend fun sendDeleteCode() {
        request("/api/auth/delete-account/send-code", "POST")
    }

    suspend fun deleteAccount(body: Map<String, Any?>) {
        request("/api/auth/delete-account", "POST", body)
    }

    suspend fun restoreAccount() {
        request("/api/auth/restore-account", "POST")
    }

    suspend fun googleLogin(idToken: String, lang: String = "en"): AuthData {
        val resp = request(
            "/api/auth/google", "POST",
            mapOf("id_token" to idToken, "lang" to lang)
        )
        return parseAuthData(resp.getJSONObject("data"))
    }

    suspend fun sendCode(email: String): CodeData {
        val resp = request("/api/auth/send-code", "POST", mapOf("email" to email))
        return parseCodeData(resp.optJSONObject("data"))
    }

    suspend fun verifyCode(email: String, code: String): CodeData {
        val resp = request(
            "/api/auth/verify-code", "POST",
            mapOf("email" to email, "code" to code)
        )
        return parseCodeData(resp.optJSONObject("data"))
    }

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

    suspend fun getProfile(): UserProfile {
        val resp = request("/api/auth/profile")
        return parseUserProfile(resp.getJSONObject("data"))
    }

    suspend fun updateProfile(nickname: String? = null, lang: String? = null): UserProfile {
        val body = mutableMapOf<String, Any>()
        // A blank nickname is left out. With both arguments null the request body is "{}".
        if (!nickname.isNullOrBlank()) body["nickname"] = nickname.trim()
        if (lang != null) body["lang"] = lang
        val resp = request("/api/auth/profile", "PUT", body)
        return parseUserProfile(resp.getJSONObject("data"))
    }

    suspend fun uploadAvatar(base64: String): String? {
        val resp = request("/api/auth/avatar", "POST", mapOf("avatar" to base64))
        // optString gives "" for a missing key, and that is returned as null.
        return resp.optJSONObject("data")?.optString("avatar_url")?.takeIf { it.isNotEmpty() }
    }

    suspend fun request(
        path: String,
        method: String = "GET",
        body: Map<String, Any?>? = null,
        tokenOverride: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // The path is appended as is, so it must begin with "/".
        val url: URL = URI(BASE_URL + path).toURL()
        val conn = url.openConnection() as HttpURLConnection

        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")

        // The override wins over the shared token, even when authToken is set.
        val token = tokenOverride ?: authToken
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }

        if (body != null) {
            conn.doOutput = true
            val json = JSONObject(body).toString()
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(json) }
        }

        val code = conn.responseCode

        // Automatically handle token expiration — check in priority over all status codes 
        if (code == 401) {
            // Clearing the shared token means every later call without a tokenOverride goes out
            // with no Authorization header until a new token is set. The body of a 401 is never
            // read.
            authToken = null
            throw SessionExpiredException()
        }

        // Setting Accept-Encoding by hand turns off transparent decompression, so the body must be
        // unzipped here when the server marks it gzip.
        val isGzipped = conn.contentEncoding?.equals("gzip", ignoreCase = true) == true
        // For a non-2xx status HttpURLConnection throws from inputStream, so the error stream is
        // read instead. It can be null when there is no body, and the fallback then throws an
        // IOException.
        val stream = if (code in 200..299) conn.inputStream
                     else conn.errorStream ?: conn.inputStream
        val responseText = stream.use { input ->
            val raw = if (isGzipped) GZIPInputStream(input).readBytes().toString(Charsets.UTF_8)
                      else input.readBytes().toString(Charsets.UTF_8)
            raw
        }

        // A blank body becomes an empty object, so an error with no body ends in the generic
        // server message.
        val json = if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        if (code !in 200..299) {
            // A "code" in the body takes precedence over the HTTP status, which is only the
            // fallback. optString also turns a boolean true into "true", so either form matches.
            if (json.optInt("code", code) == 403 &&
                json.optJSONObject("data")?.optString("require_verify") == "true") {
                throw UserNotFoundException()
            }
            val errMsg = json.optString("error").let { if (it.isEmpty()) UiMessages.serverError() else it }
            throw RuntimeException(errMsg)
        }
        json
    }

}
