/*
 * Tracks a start request that stays pending until cancel() is called, until timeoutMs has passed
 * since startedAtMs, or until observe() sees cycling reported after the time committed() recorded;
 * committed() records that time only while the request is still pending.
 */
package com.milerel.hiku.app.ble

internal class FavoritePlaybackStartGuard(
    private val startedAtMs: Long,
    private val timeoutMs: Long = 15_000
) {
    private var committedAtMs: Long? = null
    private var pending = true

    fun committed(nowMs: Long) {
        if (isPending(nowMs)) committedAtMs = nowMs
    }

    fun cancel() {
        pending = false
    }

    fun isPending(nowMs: Long): Boolean {
        if (nowMs - startedAtMs >= timeoutMs) pending = false
        return pending
    }

    fun observe(cycling: Boolean, receivedAtMs: Long, nowMs: Long) {
        val commandedAtMs = committedAtMs
        if (
            isPending(nowMs) &&
            commandedAtMs != null &&
            receivedAtMs > commandedAtMs &&
            cycling
        ) {
            pending = false
        }
    }
}
