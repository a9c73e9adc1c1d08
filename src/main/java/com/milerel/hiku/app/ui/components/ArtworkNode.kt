/*
 * Immutable value pairing one Compose Path with its width, fill and stroke flags, opacity, role
 * and color index.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.ui.graphics.Path

internal data class ArtworkNode(
    val path: Path,
    val width: Float,
    val filled: Boolean,
    val stroked: Boolean,
    val opacity: Float,
    val role: String,
    val colorIndex: Int,
)
