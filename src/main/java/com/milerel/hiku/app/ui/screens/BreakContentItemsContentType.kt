package com.milerel.hiku.app.ui.screens

class BreakContentItemsContentType(private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index.
        items[index]
        // All items share the default content type.
        return null
    }
}
