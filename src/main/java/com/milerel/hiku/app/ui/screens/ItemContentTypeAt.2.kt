/*
 * Adapts an item-based content-type function to lookups by index into the list.
 */
package com.milerel.hiku.app.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
