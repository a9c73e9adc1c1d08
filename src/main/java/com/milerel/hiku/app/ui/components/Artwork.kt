/*
 * Immutable value grouping a drawing's kind strings, color list, optional tint color and its list
 * of path nodes.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.ui.graphics.Color

internal data class Artwork(
    val kind: String,
    val colorType: String,
    val colors: List<Color>,
    val nodes: List<ArtworkNode>,
    val tintColor: Color?,
)
