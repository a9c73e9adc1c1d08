/*
 * Renders the seatpost product thumbnail with the Normal indicators, as a square bitmap sized for
 * the screen.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

import com.milerel.hiku.app.ui.components.DeviceIndicatorConfiguration
import com.milerel.hiku.app.ui.components.DeviceProductVariant
import com.milerel.hiku.app.ui.components.renderDeviceProduct3DThumbnail

/**
 * The size scales with density; at a density of 2.0 it is 192 px.
 */
fun renderNormalDeviceThumbnail(context: Context, density: Float, darkMode: Boolean): Bitmap =
    renderDeviceProduct3DThumbnail(
        context = context,
        variant = DeviceProductVariant.X01_SEATPOST,
        sizePx = (96 * density).toInt(),
        indicators = DeviceIndicatorConfiguration.Normal,
        elevation = 0.92f,
        isDark = darkMode
    )
