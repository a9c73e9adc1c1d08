/*
 * Maps a list index to the key computed for the item there.
 */
package com.milerel.hiku.app.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
