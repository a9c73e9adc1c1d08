/*
 * Gives each lazy list item its key by passing its index and mode to the supplied key function.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.SharedMode

/** `itemsIndexed` key: `key(index, items[index])`. */
class FavoritesDetailSheetKey internal constructor(
    private val key: (Int, SharedMode) -> Any,
    private val items: List<SharedMode>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
