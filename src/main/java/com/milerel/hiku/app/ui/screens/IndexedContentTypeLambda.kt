package com.milerel.hiku.app.ui.screens

/**
 * The result is always null, yet an index outside items still throws.
 */
class IndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Reads the item at the index but reports no content type
    override fun invoke(index: Int): Any? = items[index].let { null }
}
