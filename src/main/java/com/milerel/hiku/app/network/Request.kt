/*
 * Sends a JSON HTTP call to the backend and returns the parsed response object only when its code
 * field is 0. On non-2xx statuses the body is read from the error stream, so server error payloads
 * still reach the code check. That check maps 401 to Unauthorized and any other nonzero code to
 * ServerError carrying the message.
 */
package com.milerel.hiku.app.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun request(
    path: String,
    method: String,
    body: Map<String, Any?>? = null,
    tokenOverride: String? = null,
): JSONObject {
    val url = URL(backendUrl("https://www.api-host.example$path"))
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Accept", "application/json")
    conn.connectTimeout = 15000
    conn.readTimeout = 15000
    // An explicit token takes precedence over the shared ApiService token, and with neither no
    // Authorization header is sent.
    val tok = tokenOverride ?: ApiService.authToken
    tok?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        conn.doOutput = true
        // Null values are dropped, so those keys are absent from the JSON.
        val json = JSONObject(body.filterValues { it != null })
        conn.outputStream.use { it.write(json.toString().toByteArray()) }
    }
    val raw: String = try {
        BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
    } catch (e: Exception) {
        // 非 2xx 时 inputStream 抛异常；改读 errorStream 拿服务端返回的错误信息。
        val err = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } }
            ?: throw ApiError.NetworkError(e)
        err
    }
    // 服务端出错时可能返回 HTML 错误页，统一转 ServerError。
    val trimmed = raw.trimStart()
    if (trimmed.startsWith("<html", ignoreCase = true)) {
        throw ApiError.ServerError("Server error")
    }
    val json = try { JSONObject(raw) } catch (e: Exception) { throw ApiError.DecodingError(e) }
    // A missing code reads as -1 and fails the check.
    val code = json.optInt("code", -1)
    if (code != 0) {
        val msg = json.optString("message").ifEmpty { json.optString("msg", "Unknown error") }
        if (code == 401) throw ApiError.Unauthorized
        throw ApiError.ServerError(msg)
    }
    return json
}
