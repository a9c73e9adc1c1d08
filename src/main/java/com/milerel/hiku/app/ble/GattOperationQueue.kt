/*
 * Runs queued operations one at a time. enqueue adds an operation or merges it into pending work,
 * pump moves the highest-priority one into the single flight, and submit calls its start and acts
 * on the returned code. An accepted flight holds the queue until complete() arrives with its
 * callbackKey, which runs onFinished and pumps the next operation. BUSY results are retried
 * through schedule, while rejection or exhausted retries finish with false. The handle returned by
 * schedule is kept in cancelTimer, canStart is rechecked before each start attempt, and close()
 * stops all work for good.
 */
package com.milerel.hiku.app.ble

/**
 * Serializes one BLE flight at a time.
 *
 * Coalescable commands replace stale pending work for the same resource. Once an
 * operation has been accepted, a missing callback is never replayed; the flight
 * waits for the late callback instead.
 */
internal class GattOperationQueue(
    private val schedule: (delayMs: Long, action: () -> Unit) -> (() -> Unit),
    isCurrent: () -> Boolean,
    onLog: (String) -> Unit
) {
    /**
     * Checked in enqueue, pump and every submit attempt; if it is false during submit, the flight
     * is dropped without onFinished.
     */
    private val canStart = isCurrent
    private val diagnostic = onLog

    /**
     * start must return ACCEPTED, BUSY or another code; any other code, or a thrown exception, is
     * handled as a rejection.
     */
    data class Operation(
        val callbackKey: String,
        val priority: Int,
        val coalesceKey: String? = null,
        val coalesceActive: Boolean = false,
        val timeoutMs: Long = 8_000,
        val start: () -> Int,
        val onAccepted: () -> Unit = {},
        val onFinished: (Boolean) -> Unit = {},
        val onTimeout: () -> Unit = {}
    ) {
        // The callers' three argument sets: read/write, the setup steps, the MTU request.
        constructor(
            key: String,
            priority: Int,
            coalesceKey: String? = null,
            coalesceIfActive: Boolean = false,
            start: () -> Int,
            onStarted: () -> Unit = {},
            onFinished: (Boolean) -> Unit = {},
            onTimeout: () -> Unit = {}
        ) : this(key, priority, coalesceKey, coalesceIfActive, start = start, onAccepted = onStarted, onFinished = onFinished, onTimeout = onTimeout)

        // Uses identity as the callbackKey and onComplete as onFinished; no coalesce key is set,
        // so these operations are never merged.
        constructor(
            identity: String,
            priority: Int,
            readableDescription: String,
            mandatory: Boolean,
            timeoutMs: Long = 8_000,
            start: () -> Int,
            onTimeout: () -> Unit = {},
            onComplete: (Boolean) -> Unit = {}
        ) : this(identity, priority, timeoutMs = timeoutMs, start = start, onFinished = onComplete, onTimeout = onTimeout)

        // The tag is the callbackKey that complete() must match; the default 8,000 ms timeout
        // applies and there is no coalescing.
        constructor(
            label: String,
            priority: Int,
            tag: String,
            criticalWrite: Boolean,
            action: () -> Int,
            onTimeout: () -> Unit = {}
        ) : this(callbackKey = tag, priority = priority, start = action, onTimeout = onTimeout)
    }

    /**
     * accepted decides whether complete() can end the flight and whether suspendPending may drop
     * it; attempts counts start calls for the BUSY retry limit.
     */
    private class Flight(val operation: Operation) {
        var accepted = false
        var attempts = 0
        var timedOut = false
    }

    private val pending = mutableListOf<Operation>()
    private var flight: Flight? = null
    private var cancelTimer: (() -> Unit)? = null
    private var closed = false

    /**
     * Stays true after a timeout, because only complete(), a failure, suspendPending or close
     * clears the flight.
     */
    val isBusy: Boolean get() = flight != null

    fun enqueue(operation: Operation) {
        if (closed || !canStart()) return
        operation.coalesceKey?.also { key ->
            // An active flight with the same key is not replaced; the new
            // operation is dropped instead.
            if (operation.coalesceActive && flight?.operation?.coalesceKey == key) return
            // The replacement takes the same list slot, so tie order is kept and the pending count
            // does not change. For example, a pending priority 5 replaced by a new priority 2
            // keeps priority 5.
            val existing = pending.indexOfFirst { it.coalesceKey == key }
            if (existing >= 0) {
                pending[existing] = operation.copy(
                    priority = maxOf(operation.priority, pending[existing].priority)
                )
                pump()
                return
            }
        }
        // Rejected operations get onFinished(false) at once and are never started.
        if (pending.size >= MAX_PENDING) {
            diagnostic("queue full; rejected ${operation.callbackKey}")
            operation.onFinished(false)
            return
        }
        pending += operation
        pump()
    }

    /**
     * Restarts dispatch, for example after canStart turns true again or after suspendPending.
     */
    fun resume() = pump()

    /**
     * Drops all pending operations and an in-flight operation that has not
     * been accepted yet.
     */
    fun suspendPending() {
        pending.clear()
        val current = flight
        // An accepted flight is kept because its callback is still due. A flight that is not
        // accepted may be waiting on a BUSY retry, and cancelling the timer stops that retry.
        // Dropped operations get no onFinished.
        if (current != null && !current.accepted) {
            cancelTimer?.invoke()
            cancelTimer = null
            flight = null
        }
    }

    /**
     * No callbacks run for the dropped operations, and later enqueue calls return at once.
     */
    fun close() {
        closed = true
        cancelTimer?.invoke()
        cancelTimer = null
        pending.clear()
        flight = null
    }

    /**
     * Returns false for an unknown key, or while the flight awaits a BUSY retry, so a stray
     * callback cannot end the wrong flight. The flight is cleared before onFinished, so onFinished
     * may enqueue directly.
     */
    fun complete(callbackKey: String, success: Boolean): Boolean {
        val current = flight ?: return false
        if (!current.accepted || current.operation.callbackKey != callbackKey) return false
        cancelTimer?.invoke()
        cancelTimer = null
        flight = null
        current.operation.onFinished(success)
        pump()
        return true
    }

    private fun pump() {
        if (closed || flight != null || !canStart() || pending.isEmpty()) return
        // Highest priority wins; the earliest one on ties.
        val next = pending.indices.maxBy { pending[it].priority }
        val current = Flight(pending.removeAt(next))
        flight = current
        submit(current)
    }

    private fun submit(current: Flight) {
        // Drops a retry timer that fires after the flight was cleared or replaced.
        if (closed || flight !== current) return
        if (!canStart()) {
            // The operation is discarded, not requeued, and onFinished is not called.
            flight = null
            return
        }
        current.attempts += 1
        val result = runCatching { current.operation.start() }
            .getOrDefault(REJECTED)
        when (result) {
            ACCEPTED -> {
                current.accepted = true
                current.operation.onAccepted()
                cancelTimer = schedule(current.operation.timeoutMs) {
                    // cancelTimer is cleared below so that a later complete() does not cancel a
                    // timer that has already fired.
                    if (closed || flight !== current) return@schedule
                    current.timedOut = true
                    cancelTimer = null
                    diagnostic(
                        "callback timeout ${current.operation.callbackKey}; no replay, awaiting late callback"
                    )
                    // The flight stays locked until its callback arrives.
                    current.operation.onTimeout()
                }
            }
            BUSY -> {
                // The first call counts too: with a limit of 4, start runs at most four times,
                // with three 150 ms waits (450 ms) before the flight fails.
                if (current.attempts >= MAX_BUSY_RETRIES) {
                    diagnostic("request still busy ${current.operation.callbackKey}")
                    flight = null
                    // At this point the handle belongs to the retry timer that just fired.
                    cancelTimer = null
                    current.operation.onFinished(false)
                    pump()
                } else {
                    cancelTimer = schedule(BUSY_RETRY_MS) { submit(current) }
                }
            }
            else -> {
                // Covers REJECTED, an exception from start, and any unknown code.
                diagnostic("request rejected ${current.operation.callbackKey}")
                flight = null
                current.operation.onFinished(false)
                pump()
            }
        }
    }

    companion object {
        const val ACCEPTED = 0
        const val BUSY = 1
        const val REJECTED = 2
        private const val MAX_PENDING = 128
        private const val MAX_BUSY_RETRIES = 4
        private const val BUSY_RETRY_MS = 150L
    }
}
