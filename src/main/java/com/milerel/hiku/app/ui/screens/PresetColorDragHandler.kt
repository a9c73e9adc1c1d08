/*
 * Turns drag gestures over a color area into saturation and brightness updates, then commits the
 * color when the drag ends. Pointer positions are written into the shared states while dragging.
 * On release, commitPresetColor gets the callback and the hue, saturation, brightness and hex
 * input states, and then onSettle runs. Hue is only passed along and is never changed here.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PresetColorDragHandler(
    private val hueState: MutableFloatState,
    private val satState: MutableFloatState,
    private val briState: MutableFloatState,
    private val hexInputState: MutableState<String>,
    private val onColorChange: ((Triple<Int, Int, Int>) -> Unit)?,
    private val onSettle: (() -> Unit)?,
) : PointerInputEventHandler {

    // Horizontal position sets saturation, inverted vertical position sets brightness (kept above zero).
    override suspend fun PointerInputScope.invoke() {
        // On a 200 by 100 pixel area, a touch at (50, 100) gives saturation 0.25. Brightness comes
        // out as 0, which is raised to the 0.0001 floor.
        detectDragGestures(
            onDragStart = { offset ->
                setSatValue(satState, (offset.x / size.width).coerceIn(0f, 1f))
                setBriValue(briState, (1f - (offset.y / size.height)).coerceIn(0.0001f, 1f))
            },
            onDragEnd = {
                commitPresetColor(onColorChange, hueState, satState, briState, hexInputState); onSettle?.invoke() },
            onDrag = { change, _ ->
                change.consume()
                setSatValue(satState, (change.position.x / size.width).coerceIn(0f, 1f))
                setBriValue(briState, (1f - (change.position.y / size.height)).coerceIn(0.0001f, 1f))
            },
        )
    }
}
