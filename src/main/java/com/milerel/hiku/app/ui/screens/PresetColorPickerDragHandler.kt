/*
 * Maps the vertical drag position on the hue bar to the shared hue state as a 0..1 fraction. Hue
 * is set on drag start and on every move. When the drag ends, the color is committed through
 * presetColorPickerSheetCommit and then the optional onSettle is called.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Vertical detectDragGestures on the hue bar; onDragEnd commit + settle. */
internal class PresetColorPickerDragHandler(
    private val hue: MutableFloatState,
    private val onSettle: (() -> Unit)?,
    private val onColorChange: (Triple<Int, Int, Int>) -> Unit,
    private val sat: MutableFloatState,
    private val bri: MutableFloatState,
    private val hexInput: MutableState<String>,
) {
    suspend operator fun invoke(p: PointerInputScope) {
        p.detectDragGestures(
            onDragStart = { offset ->
                val fraction = (offset.y / p.size.height).coerceIn(0f, 1f)
                hue.floatValue = fraction
            },
            onDragEnd = {
                presetColorPickerSheetCommit(onColorChange, hue, sat, bri, hexInput)
                onSettle?.invoke()
            },
        ) { change, _ ->
            change.consume()
            // The fraction is y divided by the bar height, clamped. On a 300px bar, y 150 gives
            // 0.5, and a drag above the top gives 0. The change is consumed first so enclosing
            // handlers don't also act on it.
            val fraction = (change.position.y / p.size.height).coerceIn(0f, 1f)
            hue.floatValue = fraction
        }
    }
}
