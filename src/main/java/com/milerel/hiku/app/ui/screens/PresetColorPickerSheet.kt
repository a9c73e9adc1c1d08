/*
 * Edits a preset's slot colours in HSV: hue, saturation and brightness are three float states in
 * 0..1 that the drag handlers write, and each commit turns them into 0..255 RGB and keeps the hex
 * text in step. Loading goes the other way, setting the three states from a slot's RGB, which
 * happens on first composition, when activeIdx changes, and when a slot is selected. Colours leave
 * the sheet only through the callbacks, and Save hands the caller a copy of colors.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.t

/** RGB 0..255 of hue, saturation and brightness, each 0..1. */
private fun hsvRgb(hue: Float, sat: Float, bri: Float): Triple<Int, Int, Int> {
    // HSVToColor expects hue in degrees, so the 0..1 hue is scaled by 360; e.g. hue 0.5 with full
    // saturation and brightness gives 180° and (0, 255, 255). The shifts pull each channel out of
    // the ARGB int and drop alpha.
    val c = android.graphics.Color.HSVToColor(floatArrayOf(hue * 360f, sat, bri))
    return Triple((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
}

/**
 * The inverse of hsvRgb: it divides the degree hue back into 0..1 and sets the hex text so the
 * display matches before any drag.
 */
private fun loadHsv(rgb: Triple<Int, Int, Int>, hue: MutableFloatState, sat: MutableFloatState, bri: MutableFloatState, hexInput: MutableState<String>) {
    val hsv = FloatArray(3)
    android.graphics.Color.RGBToHSV(rgb.first, rgb.second, rgb.third, hsv)
    hue.floatValue = hsv[0] / 360f; sat.floatValue = hsv[1]; bri.floatValue = hsv[2]
    hexInput.value = "%02X%02X%02X".format(rgb.first, rgb.second, rgb.third)
}

internal fun setSatValue(satState: MutableFloatState, value: Float) { satState.floatValue = value }

internal fun setBriValue(briState: MutableFloatState, value: Float) { briState.floatValue = value }

/** Reports the colour the hue, saturation and brightness give and shows it as hex. */
internal fun presetColorPickerSheetCommit(
    onColorChange: ((Triple<Int, Int, Int>) -> Unit)?,
    hue: MutableFloatState,
    sat: MutableFloatState,
    bri: MutableFloatState,
    hexInput: MutableState<String>,
) {
    // The hex text is updated before the callback runs, so it already shows the reported colour.
    val rgb = hsvRgb(hue.floatValue, sat.floatValue, bri.floatValue)
    hexInput.value = "%02X%02X%02X".format(rgb.first, rgb.second, rgb.third)
    onColorChange?.invoke(rgb)
}

internal fun commitPresetColor(
    onColorChange: ((Triple<Int, Int, Int>) -> Unit)?,
    hueState: MutableFloatState,
    satState: MutableFloatState,
    briState: MutableFloatState,
    hexInputState: MutableState<String>,
) = presetColorPickerSheetCommit(onColorChange, hueState, satState, briState, hexInputState)

/** Selects slotIdx and loads its colour into the picker. */
internal fun presetColorPickerSheetSelectSlot(
    onSelectSlot: (Int) -> Unit,
    colors: SnapshotStateList<Triple<Int, Int, Int>>,
    hue: MutableFloatState,
    sat: MutableFloatState,
    bri: MutableFloatState,
    hexInput: MutableState<String>,
    slotIdx: Int,
) {
    onSelectSlot(slotIdx)
    // An out-of-range slotIdx still reports the selection but leaves the picker values as they
    // were.
    colors.getOrNull(slotIdx)?.let { loadHsv(it, hue, sat, bri, hexInput) }
}

/**
 * Colour picker for the slots of a preset: slot bubbles, a saturation/brightness box, a hue bar,
 * reset and save. Colour changes are reported as they settle.
 */
@Composable
internal fun PresetColorPickerSheet(
    colors: SnapshotStateList<Triple<Int, Int, Int>>,
    activeIdx: Int,
    isGradient: Boolean,
    defaultRgbs: List<Triple<Int, Int, Int>>,
    isEnglish: Boolean,
    disabledIndices: List<Int>,
    minEnabled: Int,
    onSelectSlot: (Int) -> Unit,
    onDisabledChange: (List<Int>) -> Unit,
    onColorChange: (Triple<Int, Int, Int>) -> Unit,
    onSave: (List<Triple<Int, Int, Int>>) -> Unit,
    onSettle: () -> Unit,
    onReset: () -> Unit,
) {
    // These defaults give pure red (hue 0, full saturation and brightness) and remain only when
    // activeIdx has no colour.
    val hue = remember { mutableFloatStateOf(0f) }
    val sat = remember { mutableFloatStateOf(1f) }
    val bri = remember { mutableFloatStateOf(1f) }
    val hexInput = remember { mutableStateOf("") }
    // Keyed on disabledIndices, so a caller list with different contents replaces any local
    // changes.
    val localDisabled = remember(disabledIndices) { mutableStateOf(disabledIndices) }
    // This remember is a one-off load per key: it runs on first composition and whenever activeIdx
    // changes, but not when the colour at that index changes.
    remember(activeIdx) { colors.getOrNull(activeIdx)?.let { loadHsv(it, hue, sat, bri, hexInput) } }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The slot row is shown only when there is more than one colour to choose between.
        if (colors.size > 1) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                PresetColorPickerBoxContent(colors.size, 40.dp, colors, localDisabled, activeIdx, onSelectSlot, hue, sat, bri, hexInput)(this)
            }
        }
        Row(Modifier.fillMaxWidth().height(220.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The right edge shows the current hue at full strength; horizontally, white to hue
            // sets saturation, and vertically, transparent to black sets brightness.
            val pure = hsvRgb(hue.floatValue, 1f, 1f)
            Box(
                Modifier.weight(1f).height(220.dp).clip(RoundedCornerShape(12.dp))
                    .background(Brush.horizontalGradient(listOf(Color.White, Color(pure.first, pure.second, pure.third))))
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                    .pointerInput(Unit, PresetColorDragHandler(hue, sat, bri, hexInput, onColorChange, onSettle))
            )
            // Created once and reused by the hue bar's pointer input across recompositions.
            val hueHandler = remember { PresetColorPickerDragHandler(hue, onSettle, onColorChange, sat, bri, hexInput) }
            Box(
                Modifier.width(28.dp).height(220.dp).clip(RoundedCornerShape(14.dp))
                    .background(Brush.verticalGradient((0..6).map { val c = hsvRgb(it / 6f, 1f, 1f); Color(c.first, c.second, c.third) }))
                    .pointerInput(Unit) { hueHandler(this) }
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The hex shows the last loaded or committed colour.
            Text("#" + hexInput.value)
            Row {
                TextButton(onClick = onReset) { Text(t("reset")) }
                // A plain-list copy is passed, so later edits to colors do not change what the
                // caller received.
                TextButton(onClick = { onSave(colors.toList()) }) { Text(t("save")) }
            }
        }
    }
}
