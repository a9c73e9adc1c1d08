package com.milerel.hiku.app.sync

/**
 * Suspends until the LED-count uploader is woken through [SyncService.ledUploadWake].
 */
internal suspend fun awaitLedUploadWake() {
    // Has no timeout of its own; the upload loop bounds it with withTimeoutOrNull.
    SyncService.ledUploadWake.receive()
}
