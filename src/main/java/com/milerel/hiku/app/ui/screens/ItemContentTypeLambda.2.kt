/*
 * Maps a list index to the content type of the item there.
 */
package com.milerel.hiku.app.ui.screens

class ItemContentTypeLambda(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
