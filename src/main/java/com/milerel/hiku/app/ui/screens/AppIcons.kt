/*
 * Compile-time string constants, so every use is inlined by the compiler.
 */
package com.milerel.hiku.app.ui.screens

/**
 * Icon name constants.
 */
internal object AppIcons {
    const val BRIGHTNESS = "sun.max"
    const val SPEED = "figure.run"
    const val LENGTH = "waveform.low"
}
