package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.SharedMode

/** Default `itemsIndexed` content type: null for every item. */
class FavoritesDetailSheetContentType internal constructor(
    private val items: List<SharedMode>,
) : (Int) -> Any? {
    /**
     * The lookup throws on a bad index; every item shares one null type.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
