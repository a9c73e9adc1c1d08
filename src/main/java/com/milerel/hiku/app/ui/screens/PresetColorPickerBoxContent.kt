/*
 * Draws n color-slot bubbles spread evenly across the width, with a rounded gradient bar behind
 * them made from the enabled slots' colors. It is invoked from a BoxWithConstraints content lambda
 * and uses that scope's max width for layout. The slot colors and the disabled list are snapshot
 * state, so changing them recomposes the row. Tapping a bubble passes the slot index, the colors
 * and the shared hue, saturation, brightness and hex states to presetColorPickerSheetSelectSlot.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Gradient bar of the enabled slot colors behind the slot bubbles; disabled slots are black with a cross. */
internal class PresetColorPickerBoxContent(
    private val n: Int,
    private val circleSize: Dp,
    private val colors: SnapshotStateList<Triple<Int, Int, Int>>,
    private val localDisabled: MutableState<List<Int>>,
    private val selectedSlot: Int,
    private val onSelectSlot: (Int) -> Unit,
    private val hue: MutableFloatState,
    private val sat: MutableFloatState,
    private val bri: MutableFloatState,
    private val hexInput: MutableState<String>,
) {
    @Composable
    operator fun invoke(sc: BoxWithConstraintsScope) {
        val containerWidth = sc.maxWidth
        // Spacing is the step between the bubbles' left edges, so the first bubble sits flush left
        // and the last flush right. For example, width 300dp, circle 30dp and n 3 give (300 - 30)
        // / 2 = 135dp, so the offsets are 0, 135 and 270. A single slot has no step, which avoids
        // dividing by zero.
        val spacing: Dp = if (n > 1) (containerWidth - circleSize) / (n - 1) else 0.dp

        Box(modifier = Modifier.fillMaxWidth().height(circleSize)) {
            if (n > 1) {
                // The bar is two thirds of the bubble height and is drawn only when there are at
                // least two slots.
                val barHeight: Dp = circleSize * 2 / 3
                // Disabled slots add no stop, so the gradient blends straight between neighbouring
                // enabled colors. The colors list must hold an entry for every index from 0 until
                // n.
                val stops: List<Pair<Float, Color>> = (0 until n).mapNotNull { slotIdx ->
                    if (slotIdx in localDisabled.value) return@mapNotNull null
                    val (r, g, b) = colors[slotIdx]
                    // Each stop sits under its bubble's centre, as a fraction of the width. In the
                    // 300dp example the centres at 15, 150 and 285dp give 0.05, 0.5 and 0.95.
                    // coerceIn keeps the value in the gradient's 0..1 range.
                    val fraction: Float =
                        ((circleSize / 2 + spacing * slotIdx) / containerWidth).coerceIn(0f, 1f)
                    // The 0..255 channels are scaled to the 0..1 floats that Color expects.
                    fraction to Color(r / 255f, g / 255f, b / 255f)
                }
                // When every slot is disabled there are no stops, and no bar is drawn.
                if (stops.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .width(containerWidth)
                            .height(barHeight)
                            .align(Alignment.Center)
                            .clip(
                                RoundedCornerShape(50),
                            )
                            .background(
                                Brush.horizontalGradient(
                                    colorStops = *stops.toTypedArray(),
                                ),
                            ),
                    )
                }
            }

            for (slotIdx in 0 until n) {
                val (r, g, b) = colors[slotIdx]
                val slotOffset: Dp = spacing * slotIdx
                val isDisabled =
                    localDisabled.value.contains(slotIdx)
                // Size is set before offset, so each bubble keeps circleSize and is shifted right
                // by its slot offset. Clip comes before background, so the fill is round.
                val unicolorMod = Modifier
                    .size(circleSize)
                    .offset(x = slotOffset)
                    .clip(CircleShape)
                    .background(
                        if (isDisabled) Color.Black
                        else Color(r / 255f, g / 255f, b / 255f),
                    )
                // The selected slot gets a thick opaque white ring, and the others get a thin
                // translucent one.
                val borderMod =
                    if (slotIdx == selectedSlot) {
                        Modifier.border(2.5.dp, Color.White, CircleShape)
                    } else {
                        Modifier.border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                    }
                // The click lambda is rebuilt only when the callback, the list or the slot
                // changes. Disabled bubbles are still clickable.
                val onBubbleClick = remember(onSelectSlot, colors, slotIdx) {
                    {
                        presetColorPickerSheetSelectSlot(
                            onSelectSlot,
                            colors,
                            hue,
                            sat,
                            bri,
                            hexInput,
                            slotIdx,
                        )
                    }
                }
                Box(modifier = unicolorMod.then(borderMod).clickable(onClick = onBubbleClick)) {
                    if (isDisabled) {
                        // Draws one diagonal line in pixels, from 6px in at the top-left to 6px in
                        // at the bottom-right of the canvas.
                        val drawDisabledX = remember {
                            { drawScope: DrawScope ->
                                drawScope.drawLine(
                                    color = Color.White.copy(alpha = 0.8f),
                                    start = Offset(6f, 6f),
                                    end = Offset(
                                        drawScope.size.width - 6f,
                                        drawScope.size.height - 6f,
                                    ),
                                    strokeWidth = 2.5f,
                                )
                            }
                        }
                        // The canvas sits inside the clipped bubble box, so the line is cut to the
                        // circle.
                        Canvas(modifier = Modifier.size(circleSize), onDraw = drawDisabledX)
                    }
                }
            }
        }
    }
}
