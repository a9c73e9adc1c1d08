/*
 * Holds one what's-new entry: an icon name, a tint color, and per-language title and detail text
 * resolved through localized().
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.ui.graphics.Color

data class WhatsNewItem(
    val icon: String,
    val color: Color,
    val title: Map<String, String>,
    val detail: Map<String, String>,
) {
    val localizedTitle: String
        get() = title.localized()

    val localizedDetail: String
        get() = detail.localized()
}
