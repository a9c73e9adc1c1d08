/*
 * Builds indicator settings that pair a color with either steady or breathing light, clamping
 * inputs in the factory functions. Named presets cover common states, and deviceStatus chooses a
 * setting from the battery level, the charging flag and a power state code. staticThumbnail turns
 * any setting into a steady one for display without animation.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.ui.graphics.Color
import com.milerel.hiku.app.ui.theme.AppTheme

data class DeviceIndicatorConfiguration(
    val color: Color,
    val behavior: DeviceIndicatorBehavior,
) {
    companion object {
        /**
         * Brightness is clamped to 0..1, so steady(c, 1.5f) stores 1f.
         */
        fun steady(color: Color, brightness: Float = 1f) =
            DeviceIndicatorConfiguration(
                color = color,
                behavior = DeviceIndicatorBehavior.Steady(brightness.coerceIn(0f, 1f)),
            )

        /**
         * The period is raised to at least 0.2 seconds, and both brightness bounds are clamped to
         * 0..1.
         */
        fun breathing(
            color: Color,
            periodSeconds: Float = 1.8f,
            minimumBrightness: Float = 0.03f,
            maximumBrightness: Float = 1f,
        ) = DeviceIndicatorConfiguration(
            color = color,
            behavior = DeviceIndicatorBehavior.Breathing(
                periodSeconds = periodSeconds.coerceAtLeast(0.2f),
                minimumBrightness = minimumBrightness.coerceIn(0f, 1f),
                maximumBrightness = maximumBrightness.coerceIn(0f, 1f),
            ),
        )

        val Normal = steady(AppTheme.deviceIndicatorBlue)
        val Offline = steady(AppTheme.deviceIndicatorOffline)
        val Searching = breathing(AppTheme.deviceIndicatorBlue)
        val Connected = steady(AppTheme.softGreen)
        val Warning = breathing(
            color = AppTheme.softOrange,
            periodSeconds = 1.3f,
            minimumBrightness = 0.08f,
            maximumBrightness = 1f,
        )
        val Error = breathing(
            color = AppTheme.softRed,
            periodSeconds = 0.9f,
            minimumBrightness = 0.05f,
            maximumBrightness = 1f,
        )
        /**
         * Black at zero brightness; deviceStatus returns this for code 0 when not charging.
         */
        val Off = steady(Color.Black, brightness = 0f)

        fun deviceStatus(
            batteryPercentage: Int?,
            isCharging: Boolean,
            powerState: Int? = null,
        ): DeviceIndicatorConfiguration {
            // A null or negative reading returns Normal, and values above 100 are capped, so 130
            // becomes 100.
            val percentage = batteryPercentage?.takeIf { it >= 0 }?.coerceAtMost(100) ?: return Normal
            // Branches on the raw powerState code; null and any code other than 2 or 0 take the
            // last branch.
            return when (powerState) {
                2 -> when {
                    isCharging && percentage >= 100 -> steady(AppTheme.softGreen)
                    isCharging -> breathing(AppTheme.softGreen, periodSeconds = 5.12f, minimumBrightness = 0f)
                    percentage <= 20 -> steady(AppTheme.softRed)
                    else -> Normal
                }
                // With code 0, not charging gives Off at any level; charging at 85 breathes green,
                // and at 50 breathes red.
                0 -> when {
                    !isCharging -> Off
                    percentage >= 100 -> steady(AppTheme.softGreen)
                    percentage >= 80 -> breathing(AppTheme.softGreen, periodSeconds = 5.12f, minimumBrightness = 0f)
                    else -> breathing(AppTheme.softRed, periodSeconds = 5.12f, minimumBrightness = 0f)
                }
                else -> when {
                    // With the default thresholds, charging at 90 breathes green and at 70
                    // breathes red; discharging at 15 breathes red, and at 8 it is steady red.
                    isCharging && percentage >= 100 -> steady(AppTheme.softGreen)
                    isCharging && percentage >= 82 -> breathing(AppTheme.softGreen, periodSeconds = 5.12f, minimumBrightness = 0f)
                    isCharging -> breathing(AppTheme.softRed, periodSeconds = 5.12f, minimumBrightness = 0f)
                    percentage <= 10 -> steady(AppTheme.softRed)
                    percentage <= 20 -> breathing(AppTheme.softRed, periodSeconds = 5.12f, minimumBrightness = 0f)
                    else -> Normal
                }
            }
        }
    }

    /**
     * Breathing becomes steady at its maximum brightness; steady keeps its brightness, re-clamped
     * to 0..1, and the color is kept in both cases.
     */
    fun staticThumbnail() = when (val currentBehavior = behavior) {
        is DeviceIndicatorBehavior.Steady -> steady(color, brightness = currentBehavior.brightness)
        is DeviceIndicatorBehavior.Breathing -> steady(color, brightness = currentBehavior.maximumBrightness)
    }
}
