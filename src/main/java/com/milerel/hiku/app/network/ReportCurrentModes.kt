/*
 * Posts the device's current mode indexes as JSON through request and swallows every failure, so
 * callers never see an error.
 */
package com.milerel.hiku.app.network

/**
 * 上报当前 mode_indexes 到后端。静默失败。
 */
suspend fun sendCurrentModes(deviceId: String, modeIndexes: List<Int>) {
    try {
        request(
            path = "/api/devices/${encodePathSegment(deviceId)}/current-modes",
            method = "POST",
            body = mapOf("mode_indexes" to modeIndexes),
        )
    } catch (_: Exception) {
        // best-effort
    }
}
