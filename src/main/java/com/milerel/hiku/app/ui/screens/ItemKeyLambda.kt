/*
 * Adapts a key function of index and item into a key lookup by index alone.
 */
package com.milerel.hiku.app.ui.screens

private class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
