package com.milerel.hiku.app.ui.screens

/** Default content type for lazy list items: none. */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
