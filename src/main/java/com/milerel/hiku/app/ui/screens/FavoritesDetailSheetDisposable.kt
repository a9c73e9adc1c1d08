/*
 * When the sheet's DisposableEffect leaves composition, sends favorite command 1 through
 * BleService, except when the sheet shows popular modes.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.milerel.hiku.app.ble.BleService

/** `onDispose { ... }` block of the sheet's DisposableEffect. */
class FavoritesDetailSheetDisposable internal constructor(
    private val isPopular: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        if (!isPopular) {
            BleService.sendFavoriteCommand(1)
        }
    }
}
