package com.milerel.hiku.app.device

/**
 * A colour group: up to 7 colours, the size of the colour packet. defaults holds the five groups
 * a mode's colour slots start from (EffectMeta.colorsForSlot, DeviceAllParams.presetColors).
 */
data class ColorPreset(val colors: List<Triple<Int, Int, Int>>) {
    companion object {
        val defaults = listOf(
            ColorPreset(listOf(Triple(255, 0, 0), Triple(255, 128, 0), Triple(255, 255, 0), Triple(0, 255, 0),
                Triple(0, 255, 255), Triple(0, 0, 255), Triple(255, 0, 206))),
            ColorPreset(listOf(Triple(255, 0, 0), Triple(255, 60, 0), Triple(255, 120, 0), Triple(255, 180, 0),
                Triple(255, 220, 40), Triple(255, 255, 120), Triple(255, 255, 255))),
            ColorPreset(listOf(Triple(0, 0, 255), Triple(0, 80, 255), Triple(0, 160, 255), Triple(0, 255, 255),
                Triple(0, 255, 160), Triple(0, 255, 80), Triple(0, 255, 0))),
            ColorPreset(listOf(Triple(255, 0, 128), Triple(200, 0, 255), Triple(128, 0, 255), Triple(64, 64, 255),
                Triple(255, 64, 160), Triple(255, 128, 200), Triple(255, 255, 255))),
            ColorPreset(listOf(Triple(255, 255, 255), Triple(255, 0, 0), Triple(255, 255, 255), Triple(0, 0, 255),
                Triple(255, 255, 255), Triple(255, 0, 0), Triple(0, 0, 255))),
        )
    }
}
