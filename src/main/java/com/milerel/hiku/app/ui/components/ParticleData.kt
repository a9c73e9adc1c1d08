/*
 * Immutable per-particle parameters that the burst overlay randomizes once and redraws from.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.ui.graphics.Color

internal data class ParticleData(
    val angle: Double,
    val distancePx: Float,
    val sizePx: Float,
    val color: Color,
    val delayMs: Long,
)
