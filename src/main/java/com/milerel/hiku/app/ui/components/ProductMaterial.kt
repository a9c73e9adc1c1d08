/*
 * Maps MTL material names to a fixed set of render materials and gives each one an RGBA color plus
 * a second value. Only the indicator depends on its inputs, with brightness dimming its LED color.
 */
package com.milerel.hiku.app.ui.components

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal enum class ProductMaterial { Indicator, Body, Gold, Gray, Carbon;

    fun appearance(indicatorColor: FloatArray, indicatorBrightness: Float): MaterialAppearance {
        return when (this) {
            Indicator -> {
                // Brightness clamped to 0..1 maps to 0.04..1, so the LED never goes fully dark;
                // 0.5 gives 0.52.
                val dim = 0.04f + indicatorBrightness.coerceIn(0f, 1f) * 0.96f
                // Channels may exceed 1 up to 1.5, so a 2.0 channel at full brightness becomes
                // 1.5; alpha passes through unscaled.
                val led = floatArrayOf(
                    (indicatorColor[0] * dim).coerceAtMost(1.5f),
                    (indicatorColor[1] * dim).coerceAtMost(1.5f),
                    (indicatorColor[2] * dim).coerceAtMost(1.5f),
                    indicatorColor[3],
                )
                MaterialAppearance(led, 0.18f)
            }
            Body -> MaterialAppearance(floatArrayOf(0.045f, 0.045f, 0.045f, 1f), 0.68f)
            Gold -> MaterialAppearance(floatArrayOf(0.91f, 0.76f, 0.44f, 1f), 0.42f)
            Gray -> MaterialAppearance(floatArrayOf(0.68f, 0.68f, 0.68f, 1f), 0.48f)
            Carbon -> MaterialAppearance(floatArrayOf(0.055f, 0.055f, 0.055f, 1f), 0.48f)
        }
    }

    companion object {
        /**
         * Names must match exactly, case included; any other name falls back to Body.
         */
        fun fromMtl(name: String) = when (name) {
            "FrontCircleMaterial" -> Gray
            "FrontContactMaterial" -> Gold
            "DeviceIndicatorMaterial" -> Indicator
            "CarbonFiberPanelMaterial" -> Carbon
            else -> Body
        }
    }
}
