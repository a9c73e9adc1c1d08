/*
 * Tracks one press and drag on the saturation/brightness panel, mapping x to saturation and y to
 * brightness, clamped to 0–1, and commits each update with the current hue.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Saturation/brightness panel: drag anywhere in the gradient. */
internal suspend fun AwaitPointerEventScope.brakeColorPickerSatBriDrag(
    hue: MutableFloatState,
    onColorChange: (Int) -> Unit,
    sat: MutableFloatState,
    bri: MutableFloatState,
) {
    val down = awaitFirstDown()
    sat.floatValue = (down.position.x / size.width).coerceIn(0f, 1f)
    // Y is flipped so the top is brightest: y = 25 on a 100-pixel panel gives 0.75.
    bri.floatValue = (1f - down.position.y / size.height).coerceIn(0f, 1f)
    onColorChange.commitBrakeColor(hue, sat, bri)
    drag(down.id) { change ->
        change.consume()
        sat.floatValue = (change.position.x / size.width).coerceIn(0f, 1f)
        bri.floatValue = (1f - change.position.y / size.height).coerceIn(0f, 1f)
        onColorChange.commitBrakeColor(hue, sat, bri)
    }
}
