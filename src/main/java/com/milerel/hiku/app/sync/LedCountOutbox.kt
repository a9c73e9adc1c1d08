/*
 * Holds the latest LED count for each serial with a revision and a pending flag. record replaces
 * the entry, acknowledge clears pending only for the exact entry sent, and release revives a
 * deferred entry.
 */
package com.milerel.hiku.app.sync

/** Last-value delivery slot for LED counts, keyed by serial. */
class LedCountOutbox {
    data class Entry(
        val count: Int,
        val revision: Long,
        val pending: Boolean,
        val deferred: Boolean = false
    )

    val entries = linkedMapOf<String, Entry>()

    fun record(serial: String, count: Int, deferred: Boolean = false): Boolean {
        require(count in 1..65535)
        val current = entries[serial]
        /**
         * The same count with the same deferred flag changes nothing and returns false. Otherwise
         * the revision goes up by one, so a serial's first entry has revision 1.
         */
        if (current?.count == count && current.deferred == deferred) return false
        entries[serial] = Entry(count, (current?.revision ?: 0L) + 1, true, deferred)
        return true
    }

    fun acknowledge(serial: String, sent: Entry) {
        // Data-class equality also compares the revision, so a count recorded after sending stays
        // pending.
        if (entries[serial] == sent) entries[serial] = sent.copy(pending = false)
    }

    /** Makes a deferred count pending again under a new revision. */
    fun release(serial: String) {
        val current = entries[serial]?.takeIf { it.deferred } ?: return
        entries[serial] = current.copy(revision = current.revision + 1, pending = true, deferred = false)
    }
}
