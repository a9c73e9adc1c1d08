/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.milerel.hiku.app.ui.screens

private class MusicSubModeStripContentType(
    private val contentType: Function1<MusicSubMode, Any?>,
    private val items: List<MusicSubMode>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
