/*
 * Gives every list index the content type null; reading the item first makes an out-of-range index
 * throw.
 */
package com.milerel.hiku.app.ui.screens

private class ItemContentTypeLambda(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
