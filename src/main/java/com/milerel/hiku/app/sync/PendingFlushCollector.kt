/*
 * On each emitted signal, drains SyncService's pending queue and sends each queued mode's
 * parameters through ApiService, one call per entry.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.flow.FlowCollector

internal object PendingFlushCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Snapshot the pending entries, then empty the queue before sending
        val items = SyncService.pending.toList()
        SyncService.pending.clear()
        for ((_, mode) in items) {
            try {
                ApiService.sendModeParams(
                    mode.deviceId, mode.modeType, mode.modeIndex,
                    mode.brightness, mode.speed, mode.ratio, mode.direction,
                    mode.baseDirection, mode.selectedColorIndex, mode.colorHexes
                )
            } catch (_: Exception) {}
        }
    }
}
