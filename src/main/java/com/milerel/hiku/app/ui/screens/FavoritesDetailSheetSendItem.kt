/*
 * Wraps sendItem as a (SharedMode) -> Unit value that can be passed as a callback.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.SharedMode

/** Function reference to `sendItem`. */
class FavoritesDetailSheetSendItem internal constructor() : (SharedMode) -> Unit {
    override fun invoke(mode: SharedMode) = sendItem(mode)
}
