package com.milerel.hiku.app.sync

import com.milerel.hiku.app.device.FavoriteMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The outboxes that keep LED counts and favourite changes until the backend acknowledges them. */
class SyncOutboxRulesTest {
    private fun fav(name: String, device: String = "X01") =
        FavoriteMode(index = 15, name = name, nameEn = name, brightness = 50.0, speed = 50.0, ratio = 50.0,
            direction = 0, colorIndex = 0, colorHex = 0xFF0000, deviceId = device)

    @Test fun ledCountStaysPendingWhenAnOlderUploadIsAcknowledged() {
        val outbox = LedCountOutbox()
        assertTrue(outbox.record("X01", 60))
        assertFalse(outbox.record("X01", 60))
        val sent = outbox.entries.getValue("X01")
        outbox.record("X01", 72)
        outbox.acknowledge("X01", sent)
        assertTrue(outbox.entries.getValue("X01").pending)
        outbox.acknowledge("X01", outbox.entries.getValue("X01"))
        assertFalse(outbox.entries.getValue("X01").pending)
        // A deferred count waits for release, then goes out under a new revision.
        outbox.record("X01", 90, deferred = true)
        val deferred = outbox.entries.getValue("X01")
        outbox.release("X01")
        assertEquals(deferred.revision + 1, outbox.entries.getValue("X01").revision)
        assertFalse(outbox.entries.getValue("X01").deferred)
    }

    @Test fun favouriteChangesWinOverRemoteUntilAcknowledged() {
        val a = fav("a"); val b = fav("b"); val c = fav("c")
        val outbox = ControlFavoriteOutbox()
        val renamed = a.copy(name = "a2")
        outbox.record(listOf(a, b), listOf(renamed, c))
        // Remote still has a and b: the rename stands, the deletion of b holds, c is appended.
        assertEquals(listOf(renamed, c), outbox.merging(listOf(a, b)))

        val sent = outbox.changes.toMap()
        outbox.record(listOf(renamed, c), listOf(renamed.copy(name = "a3"), c))
        outbox.acknowledge(sent)
        assertEquals("a3", outbox.changes[ControlFavoriteOutbox.key(a)]?.favorite?.name)
        assertNull(outbox.changes[ControlFavoriteOutbox.key(b)])
        assertNull(outbox.changes[ControlFavoriteOutbox.key(c)])
    }
}
