/*
 * Tracks two deadlines set together by renew: normal scanning for 30 s and recovery for 60 s;
 * nextDelay returns null once neither applies.
 */
package com.milerel.hiku.app.ble

import kotlin.math.min

class NormalReconnectScanWindow {
    private var normalUntil = 0L
    private var recoveryUntil = 0L

    fun renew(now: Long) {
        normalUntil = now + 30_000L
        recoveryUntil = now + 60_000L
    }

    fun nextDelay(now: Long, hasRecoveryWork: Boolean): Long? = when {
        now < normalUntil -> normalUntil - now
        // Recovery waits are capped at 5 s, so at 40 s after renew this returns 5000 rather than
        // 20000.
        hasRecoveryWork && now < recoveryUntil -> min(5_000L, recoveryUntil - now)
        else -> null
    }
}
