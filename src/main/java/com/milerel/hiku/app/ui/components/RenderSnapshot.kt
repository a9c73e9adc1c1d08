/*
 * Groups orientation, offsets, entry scale and alpha, and indicator colour and brightness into one
 * value; data-class equality compares indicatorColor by array reference.
 */
package com.milerel.hiku.app.ui.components

internal data class RenderSnapshot(
    val orientation: Quaternion,
    val verticalOffset: Float,
    val entryScale: Float,
    val entryOffset: Float,
    val entryAlpha: Float,
    val indicatorColor: FloatArray,
    val indicatorBrightness: Float
)
