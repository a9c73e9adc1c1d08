/*
 * Draws a hue slider inside a BoxWithConstraints from three stacked boxes: a rounded gradient
 * track built from hueColors, a white 12 dp thumb placed by the current hue, and a full-size
 * overlay that takes drag input. The thumb position is worked out in pixels from the scope's
 * maximum width and converted back to dp for the offset modifier. Dragging goes to
 * ColorPickerHueDragHandler, which writes the hue state that this composable reads when it
 * recomposes.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

internal class ColorPickerSliderBox(
    private val hueColors: List<Color>,
    private val onColorChange: (Int) -> Unit,
    private val hue: MutableFloatState,
    private val sat: MutableFloatState,
    private val bri: MutableFloatState
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val widthPx = scope.constraints.maxWidth.toFloat()
        val density = LocalDensity.current
        val thumbWidthPx = with(density) { 12.dp.toPx() }
        val hueVal = colorPickerHueValue(hue)
        // Subtracting the thumb width keeps the thumb inside the track at hue 1. For example, a
        // 300 px track with a 36 px thumb (12 dp at density 3) allows offsets 0..264, so hue 0.5
        // places the thumb at 132 px.
        val maxOffsetPx = widthPx - thumbWidthPx
        val xPx = (hueVal * maxOffsetPx).coerceIn(0f, maxOffsetPx)
        val xDp = with(density) { xPx.toDp() }

        // Hue gradient track
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(Brush.horizontalGradient(hueColors))
        )
        // Thumb positioned at the current hue
        Box(
            Modifier
                .width(12.dp)
                .height(40.dp)
                .offset(x = xDp)
                .clip(CircleShape)
                .background(Color.White)
                .shadow(2.dp, CircleShape)
        )
        // Remembered per onColorChange, so recompositions reuse one handler unless the callback
        // changes; it writes the same hue, sat and bri states this class holds.
        val dragHandler = remember(onColorChange) { ColorPickerHueDragHandler(hue, onColorChange, sat, bri) }
        // Placed last so it lies above the track and thumb and receives touches across the whole
        // slider area.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit, dragHandler)
                .clip(RoundedCornerShape(8.dp))
        )
    }
}
