/*
 * Groups the settings for drawing a device product: variant, indicator colour as an ARGB int and
 * indicator behaviour, motion and interaction switches, delays in seconds, scale, horizontal
 * offset and alignment, and dark mode.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.ui.geometry.Rect

/**
 * Two configurations with equal fields compare equal. Callers may omit entranceStyle, which
 * defaults to STANDARD, and presentationFrame, which defaults to null.
 */
internal data class ProductRenderConfiguration(
    val variant: DeviceProductVariant,
    val indicatorColorArgb: Int,
    val indicatorBehavior: DeviceIndicatorBehavior,
    val reduceMotion: Boolean,
    val allowsInteraction: Boolean,
    val idleMotionEnabled: Boolean,
    val resetDelaySeconds: Float,
    val entranceDelaySeconds: Float,
    val entranceAnimationEnabled: Boolean,
    val modelScale: Float,
    val modelOffsetX: Float,
    val horizontalAlignment: DeviceProductHorizontalAlignment,
    val darkMode: Boolean,
    val entranceStyle: DeviceProductEntranceStyle = DeviceProductEntranceStyle.STANDARD,
    val presentationFrame: Rect? = null,
)
