package com.milerel.hiku.app.ui.screens

// Default content type for lazy list items
object NullContentType : Function1<Any?, Any?> {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
