package com.milerel.hiku.app.ble

import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService

/**
 * Reports the firmware state to the backend. If the report fails, fall back to a
 * full device-list push so the cloud re-learns the on-device state.
 */
internal suspend fun reportFirmwareStateAndSync(
    id: String,
    version: String,
    channel: ApiService.FirmwareChannel,
    betaSeq: Int,
    firmwareUpdatedAt: String?,
    firmwareOperationId: String,
) {
    // A null firmwareUpdatedAt throws inside runCatching, so it also counts as a failed report.
    val reported = runCatching {
        ApiService.reportFirmwareState(
            id,
            version,
            channel,
            betaSeq,
            firmwareUpdatedAt!!,
            firmwareOperationId,
        )
    }
    if (reported.isFailure) {
        // With no appState, the failure is dropped and nothing is pushed.
        BleService.appState?.let { SyncService.pushDevices(it) }
    }
}
