/*
 * A key function that ignores its argument and always returns null.
 */
package com.milerel.hiku.app.ui.screens

internal object MusicSubModeStripDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
