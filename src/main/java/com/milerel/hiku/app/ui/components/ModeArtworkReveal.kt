/*
 * Clip rectangle; the defaults give a 24 by 24 area at the origin.
 */
package com.milerel.hiku.app.ui.components

data class ModeArtworkReveal(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 24.0,
    val height: Double = 24.0,
)
