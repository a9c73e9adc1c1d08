/*
 * Wraps a per-item content-type function as a lookup by index into a fixed list.
 */
package com.milerel.hiku.app.ui.screens

@Suppress("UNCHECKED_CAST")
private class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
