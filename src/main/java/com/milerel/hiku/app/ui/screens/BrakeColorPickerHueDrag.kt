package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Hue strip: vertical drag sets the hue. */
internal suspend fun AwaitPointerEventScope.brakeColorPickerHueDrag(
    hue: MutableFloatState,
    onColorChange: (Int) -> Unit,
    sat: MutableFloatState,
    bri: MutableFloatState,
) {
    val down = awaitFirstDown()
    // The touch's y is taken as a fraction of the strip height and clamped to 0–1, so a touch
    // outside the strip pins the hue at the nearest end; y=150 on a 300px strip gives 0.5.
    hue.floatValue = (down.position.y / size.height).coerceIn(0f, 1f)
    // Committing on press means a tap alone picks the color.
    onColorChange.commitBrakeColor(hue, sat, bri)
    // Each move is consumed so an enclosing scroll does not also react.
    drag(down.id) { change ->
        change.consume()
        hue.floatValue = (change.position.y / size.height).coerceIn(0f, 1f)
        onColorChange.commitBrakeColor(hue, sat, bri)
    }
}

/** Hands the picker's hue, saturation and brightness (0–1 each) to the callback as a 24-bit RGB value. */
internal fun ((Int) -> Unit).commitBrakeColor(hue: MutableFloatState, sat: MutableFloatState, bri: MutableFloatState) =
    this(android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue * 360f, sat.floatValue, bri.floatValue)) and 0x00FFFFFF)
