/*
 * Starts a favorite sync for this app state through SyncService and returns its result.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState

suspend fun AppState.pullFavorites() = SyncService.startFavoriteSync(this)
