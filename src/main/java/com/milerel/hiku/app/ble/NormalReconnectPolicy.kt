package com.milerel.hiku.app.ble

import kotlin.comparisons.compareBy

class NormalReconnectPolicy {
    private data class Failure(val count: Int, val retryAt: Long)
    private val failures = mutableMapOf<String, Failure>()

    // Backoff doubles per failure and is capped at 15 s from the fourth failure on.
    fun failed(key: String, now: Long): Long {
        val count = (failures[key]?.count ?: 0) + 1
        val delay = when (count.coerceAtMost(4)) { 1 -> 2_000L; 2 -> 4_000L; 3 -> 8_000L; else -> 15_000L }
        /**
         * The stored count is capped at 4, so the failure-count ordering cannot tell four failures
         * from more. Example: a third failure at 1000 ms gives retryAt 9000.
         */
        failures[key] = Failure(count.coerceAtMost(4), now + delay)
        return delay
    }
    fun ready(key: String) { failures.remove(key) }
    fun clear() = failures.clear()
    /**
     * Manual candidates never wait. Automatic ones with no record, or past retryAt, wait 0.
     */
    fun waitMs(candidate: Candidate, now: Long) = if (candidate.automatic) (((failures[candidate.key]?.retryAt ?: now) - now).coerceAtLeast(0)) else 0L

    // Among candidates ready now: manual before automatic, fresh before retries,
    // recently advertising first, fewer failures first, then lowest index.
    fun selectIndex(candidates: List<Candidate>, now: Long): Int? = candidates.indices.filter { waitMs(candidates[it], now) == 0L }.minWithOrNull(
        compareBy<Int> { if (candidates[it].automatic) 1 else 0 }
            .thenBy { if (isRetry(candidates[it])) 1 else 0 }
            .thenBy { if (candidates[it].recentAdvertisement) 0 else 1 }
            .thenBy { failures[candidates[it].key]?.count ?: 0 }
            .thenBy { it },
    )

    /**
     * A continuation counts as a retry even with no failure record.
     */
    private fun isRetry(candidate: Candidate) = candidate.automatic && (candidate.continuation || candidate.key in failures)
    data class Candidate(val key: String, val automatic: Boolean, val recentAdvertisement: Boolean, val continuation: Boolean = false)
}
