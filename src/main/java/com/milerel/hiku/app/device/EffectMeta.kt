/*
 * Describes one lighting effect and works out which colors it shows. The slot is clamped to 0..4,
 * and colors come from built-in presets, stored or saved lists, or ColorPreset defaults.
 * activeSlotColors then trims them to the color type and drops the disabled ones.
 */
package com.milerel.hiku.app.device

import com.milerel.hiku.app.currentLanguage
import com.milerel.hiku.app.t
import com.milerel.hiku.app.t_lang

data class EffectMeta(
    val id: Int,
    val name: String,
    val nameEn: String,
    val supportedDirs: List<Int>,
    val colorType: EffectColorType,
    val presets: List<List<Triple<Int,Int,Int>>>? = null,
    val disabled: Set<DisabledControl> = emptySet()
) {
    val localizedName: String get() = t("mode_name_${id}")
    val localizedNameEn: String get() = t_lang("mode_name_${id}", "en") ?: nameEn
    val localizedNameZh: String get() = t_lang("mode_name_${id}", "zh") ?: name
    /**
     * The subtitle shows the other language: English under a zh locale, Chinese otherwise.
     */
    val localizedSub: String get() = if (currentLanguage.startsWith("zh")) localizedNameEn else localizedNameZh

    fun colorsForSlot(slot: Int, userSaved: List<List<Triple<Int,Int,Int>>>? = null): List<Triple<Int,Int,Int>> {
        val s = slot.coerceIn(0, 4)
        presets?.getOrNull(s)?.let { return it }
        userSaved?.getOrNull(s)?.let { if (it.isNotEmpty()) return it }
        if (s == 0) return ColorPreset.defaults[0].colors
        return ColorPreset.defaults.getOrNull(s)?.colors ?: listOf(Triple(255,0,0))
    }

    /**
     * PENTA takes indices 0, 1, 3, 5 and 6 from a seven-color list; any other type keeps the first
     * colorCount colors.
     */
    fun paletteColors(raw: List<Triple<Int,Int,Int>>): List<Triple<Int,Int,Int>> =
        if (colorType == EffectColorType.PENTA && raw.size >= 7) listOf(0, 1, 3, 5, 6).map { raw[it] }
        else raw.take(colorType.colorCount)

    fun activeSlotColors(slot: Int, params: DeviceAllParams): List<Triple<Int, Int, Int>> {
        val s = slot.coerceIn(0, 4)
        val defaults = params.effectPresetColors[id.toString()]
            ?: if (presets == null) params.presetColors else emptyList()
        // Slot 0 always uses the built-in or default colors.
        val raw = if (s > 0 && defaults.getOrNull(s)?.isNotEmpty() == true) {
            defaults[s]
        } else {
            presets?.getOrNull(s) ?: ColorPreset.defaults[s].colors
        }
        val palette = paletteColors(raw)
        val disabled = params.presetDisabledBySlot["${id}_$s"].orEmpty().toSet()
        // If every color is disabled, the whole palette is returned instead.
        return palette.filterIndexed { index, _ -> index !in disabled }.ifEmpty { palette.ifEmpty { listOf(Triple(255,0,0)) } }
    }
}
