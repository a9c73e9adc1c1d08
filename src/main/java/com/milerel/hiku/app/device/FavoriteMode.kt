package com.milerel.hiku.app.device

import java.util.UUID

/**
 * A single favorited lighting mode: effect, brightness, speed, ratio, direction and colors.
 */
data class FavoriteMode(
    val id: UUID = UUID.randomUUID(),
    val index: Int,               // id of the matching dynamic effect
    val name: String,
    val nameEn: String,
    val brightness: Double,
    val speed: Double,
    val ratio: Double,
    val direction: Int,
    val colorIndex: Int,
    val colorHex: Int,
    val colorGroup: Int = 0,
    val deviceId: String = "",    // owning device's deviceId
    /**
     * All hex colors active when saved.
     * Null when none were stored; the live slot colors are used instead.
     */
    val colorHexes: List<Int>? = null
) {
    /**
     * Returns (R, G, B) colors to animate for this favorite.
     *
     * - No matching effect, or a single-color effect → colorHex only.
     * - Multi-color effects with valid stored colorHexes → dyn.paletteColors() of those colors.
     * - Otherwise → dyn.activeSlotColors() for colorGroup.
     */
    fun resolvedColors(allParams: DeviceAllParams): List<Triple<Int, Int, Int>> {
        fun rgb(c: Int): Triple<Int, Int, Int> {
            // Bits above the low 24 are masked off, so 0xFF8000 becomes (255, 128, 0).
            return Triple((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
        }

        val dyn = dynamicEffects.firstOrNull { it.id == index }
        // Single-color effects ignore stored colorHexes and colorGroup, and so does an index with
        // no matching effect.
        if (dyn == null || dyn.colorType == EffectColorType.SINGLE) {
            return listOf(rgb(colorHex))
        }
        // Keep only values that are valid 24-bit RGB colors
        val slots = colorHexes
            ?.filter { it >= 0 && it < 0x1000000 }
            ?.takeIf { it.isNotEmpty() }
        // A list whose values are all out of range also reaches the live slot colors, the same as
        // null.
        if (slots != null) {
            return dyn.paletteColors(slots.map { rgb(it) })
        }
        // Fall back to the live slot colors
        return dyn.activeSlotColors(colorGroup, allParams)
    }
}
