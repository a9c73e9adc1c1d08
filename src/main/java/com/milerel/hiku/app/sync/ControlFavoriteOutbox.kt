/*
 * Tracks local favorite edits as revisioned changes per key and overlays them on remote lists.
 * record turns two snapshots into changes, merging applies the pending changes to a remote list
 * and reorders it, and acknowledge drops a change only while its revision still matches the one
 * sent.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.device.FavoriteMode
import java.util.Locale

/**
 * Retains local control-list changes until they are acknowledged.
 * Revisions keep an acknowledgement from dropping a change that was recorded
 * after the acknowledged one was sent.
 */
class ControlFavoriteOutbox(
    val changes: MutableMap<String, Change> = mutableMapOf(),
    var revision: Long = 0
) {
    fun record(previous: List<FavoriteMode>, current: List<FavoriteMode>) {
        val before = previous.associateBy(::key)
        val after = current.associateBy(::key)

        // Rows that are new, or differ by equality from the earlier row, store the favorite. Each
        // change takes the next revision, so a later edit to a key replaces the earlier one.
        current.filter { before[key(it)] != it }.forEach {
            changes[key(it)] = Change(it.deviceId, it, ++revision)
        }
        // Keys missing from current are recorded as null favorites, which mark deletions.
        previous.filter { key(it) !in after }
            .forEach { changes[key(it)] = Change(it.deviceId, null, ++revision) }
    }

    fun merging(
        remote: List<FavoriteMode>,
        preferredOrder: List<FavoriteMode> = emptyList()
    ): List<FavoriteMode> {
        val seen = mutableSetOf<String>()
        // Duplicate remote keys keep the first row, and a pending null change removes that row.
        val merged = remote
            .filter { seen.add(key(it)) }
            .mapNotNull { favorite ->
                if (key(favorite) in changes) changes[key(favorite)]?.favorite else favorite
            }
            .toMutableList()
        // Pending changes whose keys are not in the remote list are appended in revision order,
        // and deletions among them add nothing.
        changes.entries
            .sortedBy { it.value.revision }
            .filter { it.key !in seen }
            .mapNotNullTo(merged) { it.value.favorite }

        val desiredOrder = preferredOrder.map(::key).toSet()
        val available = merged.associateBy(::key)
        // Preferred rows come first in their given order and the rest keep merged order, e.g.
        // preferred [B] with merged [A, B, C] gives [B, A, C].
        val ordered = preferredOrder
            .distinctBy(::key)
            .mapNotNull { available[key(it)] }

        return ordered + merged.filter { key(it) !in desiredOrder }
    }

    fun acknowledge(sent: Map<String, Change>) {
        // A change recorded after sending has a higher revision, so it stays.
        sent.forEach { (mode, change) ->
            if (changes[mode]?.revision == change.revision) changes.remove(mode)
        }
    }

    data class Change(
        val deviceId: String,
        val favorite: FavoriteMode?,
        val revision: Long
    )

    companion object {
        /**
         * Lowercasing with Locale.ROOT gives device "d1" with id "ABC" the key "d1|abc" in any
         * locale.
         */
        fun key(row: FavoriteMode) = "${row.deviceId}|${row.id.toString().lowercase(Locale.ROOT)}"
    }
}
