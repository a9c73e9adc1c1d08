/*
 * Adapts an item-based key function to lookups by index into the list.
 */
package com.milerel.hiku.app.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
