package com.milerel.hiku.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A category entry on the explore screen, with the sheet it opens.
 */
internal data class ExploreCategory(
    val title: String,
    val titleEn: String,
    val icon: ImageVector,
    val color: Color,
    val count: Int,
    val target: SheetTarget
)
