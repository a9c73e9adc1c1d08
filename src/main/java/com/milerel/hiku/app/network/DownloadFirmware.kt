/*
 * Downloads a firmware image over HTTP into memory, reporting progress along the way. It then
 * checks the image's length and SHA-256 before returning it. Any failure returns null rather than
 * throwing, including a connection error, non-2xx status, read error, disconnect error, size
 * mismatch or digest mismatch.
 */
package com.milerel.hiku.app.network

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 从 OTA URL 下载固件到内存，带 SHA-256 校验。onProgress 回调 0.0~1.0。
 *
 * - 总字节须等于 [expectedSize]（>0 时强制）后再比 checksum
 * - checksum 非空时是十六进制 SHA-256，与计算值逐字符相等才放行
 */
suspend fun downloadFirmware(
    url: String,
    expectedSize: Int,
    checksum: String,
    onProgress: (Double) -> Unit,
): ByteArray? {
    // A path such as /fw/a.bin is joined to the API host, while any url starting with http is used
    // as is.
    val full = if (url.startsWith("http")) url else "https://www.api-host.example$url"
    val conn: HttpURLConnection
    val total: Long
    val stream: InputStream
    try {
        val u = URL(backendUrl(full))
        conn = u.openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 120000
        conn.connect()
        if (conn.responseCode !in 200..299) {
            conn.disconnect(); return null
        }
        // contentLength is -1 when the server omits it, and in that case progress is never
        // reported.
        total = conn.contentLength.toLong()
        stream = conn.inputStream
    } catch (e: Exception) {
        return null
    }

    val buf = ByteArrayOutputStream()
    var sent = 0L
    try {
        stream.use { st ->
            val chunk = ByteArray(8192)
            while (true) {
                val n = st.read(chunk)
                if (n == -1) break
                buf.write(chunk, 0, n)
                sent += n
                if (total > 0) onProgress(sent.toDouble() / total.toDouble())
            }
        }
    } catch (e: Exception) {
        return null
    }
    try { conn.disconnect() } catch (_: Exception) { return null }

    val bytes = buf.toByteArray()
    // A non-positive expectedSize skips the length check.
    if (expectedSize > 0 && bytes.size != expectedSize) return null

    // Normalized so that an upper-case or padded hex digest still matches, and a blank checksum
    // disables the check.
    val expectedSha = checksum.trim().lowercase()
    if (expectedSha.isNotEmpty()) {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val hex = digest.joinToString("") { "%02x".format(it) }
        if (hex != expectedSha) return null
    }
    return bytes
}
