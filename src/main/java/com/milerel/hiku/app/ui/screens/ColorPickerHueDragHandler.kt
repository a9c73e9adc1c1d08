/*
 * Turns horizontal drags across a hue bar into hue updates: the touch x-position is divided by the
 * bar's width, clamped to 0..1 and stored through colorPickerSetHue. The combined color is sent to
 * onColorChange only when a drag starts and when it ends, so moves in between change the hue state
 * without calling the callback.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ColorPickerHueDragHandler(
    private val hue: MutableFloatState,
    private val onColorChange: (Int) -> Unit,
    private val sat: MutableFloatState,
    private val bri: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                colorPickerSetHue(hue, fraction)
                colorPickerCommitColor(onColorChange, hue, sat, bri)
            },
            onDrag = { change, _ ->
                change.consume()
                val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                colorPickerSetHue(hue, fraction)
            },
            onDragEnd = {
                colorPickerCommitColor(onColorChange, hue, sat, bri)
            }
        )
    }
}
