/*
 * Identifies a thumbnail by value, so equal fields give equal keys and hashes.
 */
package com.milerel.hiku.app.ui.components

/**
 * Adds sizePx but has no motion, timing or interaction settings.
 */
internal data class ProductThumbnailKey(
    val variant: DeviceProductVariant,
    val sizePx: Int,
    val indicatorColorArgb: Int,
    val indicatorBehavior: DeviceIndicatorBehavior,
    val modelScale: Float,
    val modelOffsetX: Float,
    val horizontalAlignment: DeviceProductHorizontalAlignment,
    val darkMode: Boolean,
)
