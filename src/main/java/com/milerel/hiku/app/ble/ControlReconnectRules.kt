/*
 * Pure decision rules for reconnecting to a control target: target matching, a 30-second timeout
 * and advertisement freshness.
 */
package com.milerel.hiku.app.ble

object ControlReconnectRules {
    const val TIMEOUT_MS = 30_000L

    fun sameTarget(
        expectedSerial: String?,
        expectedAddress: String?,
        serial: String?,
        address: String?,
    ): Boolean {
        // A known serial takes precedence, so the address is then ignored entirely.
        if (expectedSerial != null) return expectedSerial == serial
        return expectedAddress != null && expectedAddress == address
    }

    fun expired(startMs: Long, nowMs: Long, targetReady: Boolean, otaActive: Boolean): Boolean {
        // The timeout is suspended while the target is ready or OTA is active.
        return !targetReady && !otaActive && nowMs - startMs >= TIMEOUT_MS
    }

    // Advertisement must lie within [afterNanos, nowNanos] and be at most 5 s old
    fun freshAdvertisement(timestampNanos: Long, afterNanos: Long, nowNanos: Long): Boolean {
        // Non-positive timestamps are rejected as missing.
        return timestampNanos > 0L &&
            timestampNanos >= afterNanos &&
            timestampNanos <= nowNanos &&
            nowNanos - timestampNanos <= 5_000_000_000L
    }
}
