package com.milerel.hiku.app.ui.screens

/**
 * Default `contentType` for the strip's items: returns null for every item.
 */
private object SubModeStripNullContentType : (Any?) -> Any? {
    /**
     * Null gives every item one shared content type for reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
