/*
 * Runs GattOperationQueue with a timer list that the test fires by hand, so timeouts and retries
 * happen only when fireTimers is called. An operation starts through its start or action lambda,
 * and the tests use a return of 0 for accepted and 1 for a busy stack. The next queued operation
 * starts only when complete is called with the key of the one in flight.
 */
package com.milerel.hiku.app.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** One GATT operation in flight per session: busy retries, late callbacks, coalescing. */
class GattOperationQueueTest {
    private val timers = mutableListOf<Pair<Long, () -> Unit>>()
    private val log = mutableListOf<String>()
    /**
     * schedule records the delay and action and returns a cancel lambda that removes that same
     * pair, so a finished operation's timer leaves the list.
     */
    private val queue = GattOperationQueue(
        schedule = { delayMs, action -> val t = delayMs to action; timers += t; ({ timers.remove(t) }) },
        isCurrent = { true },
        onLog = { log += it },
    )

    /**
     * Takes a copy and clears the list before running, so timers that the actions schedule wait
     * for the next call.
     */
    private fun fireTimers() = timers.toList().also { timers.clear() }.forEach { it.second() }

    @Test fun oneInFlightAndTheNextStartsOnlyOnItsOwnCallback() {
        val started = mutableListOf<String>()
        queue.enqueue(GattOperationQueue.Operation(key = "write:a", priority = 70, start = { started += "a"; 0 }))
        queue.enqueue(GattOperationQueue.Operation(identity = "services", priority = 100, readableDescription = "services",
            mandatory = true, start = { started += "services"; 0 }))
        assertEquals(listOf("a"), started)
        // A key that is not in flight returns false and starts nothing.
        assertFalse(queue.complete("services", true))
        assertTrue(queue.complete("write:a", true))
        assertEquals(listOf("a", "services"), started)
    }

    @Test fun aTimeoutKeepsTheFlightUntilTheLateCallback() {
        var timedOut = false
        var finished: Boolean? = null
        queue.enqueue(GattOperationQueue.Operation(label = "mtu", priority = 5, tag = "mtu", criticalWrite = true,
            action = { 0 }, onTimeout = { timedOut = true }))
        queue.enqueue(GattOperationQueue.Operation(key = "read:b", priority = 20, start = { 0 }, onFinished = { finished = it }))
        // Only the mtu operation has started, so exactly one 8000 ms timeout exists; the queued
        // read has none yet.
        assertEquals(8_000L, timers.single().first)
        fireTimers()
        assertTrue(timedOut && queue.isBusy && finished == null)
        assertTrue(queue.complete("mtu", false))
        assertTrue(queue.complete("read:b", true))
        assertEquals(true, finished)
    }

    @Test fun aBusyStackIsRetriedFourTimesThenFails() {
        var attempts = 0
        var finished: Boolean? = null
        queue.enqueue(GattOperationQueue.Operation(key = "write:c", priority = 70, start = { attempts++; 1 }, onFinished = { finished = it }))
        // The first attempt runs on enqueue and each of the three rounds runs one retry, giving 4
        // attempts and then onFinished(false).
        repeat(3) { fireTimers() }
        assertEquals(4, attempts)
        assertEquals(false, finished)
        assertFalse(queue.isBusy)
    }

    @Test fun aPendingWriteIsReplacedByTheNewerOneForTheSameKey() {
        val written = mutableListOf<String>()
        queue.enqueue(GattOperationQueue.Operation(key = "write:x", priority = 70, start = { written += "first"; 0 }))
        queue.enqueue(GattOperationQueue.Operation(key = "write:x", priority = 10, coalesceKey = "mode", start = { written += "old"; 0 }))
        queue.enqueue(GattOperationQueue.Operation(key = "write:x", priority = 10, coalesceKey = "mode", start = { written += "new"; 0 }))
        // The first write is still in flight when both coalescing writes arrive, so the newer one
        // replaces the pending older one; after two completions only first and new have run.
        queue.complete("write:x", true)
        queue.complete("write:x", true)
        assertEquals(listOf("first", "new"), written)
    }
}
