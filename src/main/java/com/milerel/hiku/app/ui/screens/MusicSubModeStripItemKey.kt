/*
 * Turns an index into its item's key; items must hold every index asked for.
 */
package com.milerel.hiku.app.ui.screens

private class MusicSubModeStripItemKey(
    private val key: Function1<MusicSubMode, Any>,
    private val items: List<MusicSubMode>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
