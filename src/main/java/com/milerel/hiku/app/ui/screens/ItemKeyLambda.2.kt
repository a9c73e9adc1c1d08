/*
 * Maps a list index to the key of that item.
 */
package com.milerel.hiku.app.ui.screens

class ItemKeyLambda(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
