/*
 * Key function that returns null for every item it is given.
 */
package com.milerel.hiku.app.ui.screens

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
