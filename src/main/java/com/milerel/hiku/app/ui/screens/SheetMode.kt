/*
 * Holds a mode's paired name and description strings plus its icon.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class SheetMode(
    val nameZh: String,
    val nameEn: String,
    val descZh: String,
    val descEn: String,
    val icon: ImageVector,
)
