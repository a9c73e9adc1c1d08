/*
 * Forwards an id and this app state to SyncService.localLedCount.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState

fun AppState.localCount(id: String): Int = SyncService.localLedCount(this, id)
