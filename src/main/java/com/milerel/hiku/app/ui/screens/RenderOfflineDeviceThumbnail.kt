/*
 * Renders the seatpost product thumbnail with the Offline indicators, using the same size and
 * elevation as the normal one.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

import com.milerel.hiku.app.ui.components.DeviceIndicatorConfiguration
import com.milerel.hiku.app.ui.components.DeviceProductVariant
import com.milerel.hiku.app.ui.components.renderDeviceProduct3DThumbnail

/**
 * The pixel size is 96 times the density, so a density of 3.0 gives 288 px.
 */
fun renderOfflineDeviceThumbnail(context: Context, density: Float, darkMode: Boolean): Bitmap =
    renderDeviceProduct3DThumbnail(
        context = context,
        variant = DeviceProductVariant.X01_SEATPOST,
        sizePx = (96 * density).toInt(),
        indicators = DeviceIndicatorConfiguration.Offline,
        elevation = 0.92f,
        isDark = darkMode
    )
