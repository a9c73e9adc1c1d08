/*
 * Adapts an index-and-item key function into an index-only lookup over items.
 */
package com.milerel.hiku.app.ui.screens

class BreakContentItemsKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
