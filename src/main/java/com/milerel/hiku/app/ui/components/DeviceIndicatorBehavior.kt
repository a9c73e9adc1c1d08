/*
 * Describes how a device indicator lights: either at one fixed brightness, or breathing between
 * two brightness bounds over a period.
 */
package com.milerel.hiku.app.ui.components

sealed interface DeviceIndicatorBehavior {
    data class Steady(
        val brightness: Float = 1f,
    ) : DeviceIndicatorBehavior

    data class Breathing(
        val periodSeconds: Float = 1.8f,
        val minimumBrightness: Float = 0.03f,
        val maximumBrightness: Float = 1f,
    ) : DeviceIndicatorBehavior
}
