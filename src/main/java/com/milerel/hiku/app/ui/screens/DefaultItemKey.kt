/*
 * Maps any item to a null key, ignoring the item itself.
 */
package com.milerel.hiku.app.ui.screens

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
