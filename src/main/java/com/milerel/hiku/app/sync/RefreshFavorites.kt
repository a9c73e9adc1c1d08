/*
 * Suspending wrapper that starts a favorite sync for this state.
 */
package com.milerel.hiku.app.sync

import com.milerel.hiku.app.AppState

internal suspend fun AppState.refreshFavorites() { SyncService.startFavoriteSync(this) }
