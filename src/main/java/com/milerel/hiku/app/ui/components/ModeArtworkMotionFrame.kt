/*
 * Transform for one artwork frame; the defaults leave it unmoved and fully opaque.
 */
package com.milerel.hiku.app.ui.components

data class ModeArtworkMotionFrame(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val scale: Double = 1.0,
    val rotation: Double = 0.0,
    val opacity: Double = 1.0,
)
