/*
 * Draws a horizontal slider as a clipped track with a coloured fill whose width follows value
 * within valueRange, optionally snapped to evenly spaced steps. Pointer input turns a touch x
 * position into a value through posToValue and reports it with onValueChange, then calls
 * onValueChangeFinished when the pointer lifts. The fill only moves when the caller passes the new
 * value back in. The measured track width lives in state that both drawing and gesture handling
 * read. Optional tick lines, one highlighted marker line and a content slot over the fill's
 * leading edge are layered on top.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.ui.theme.SoftOrange
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * steps counts positions including both ends, so steps = 5 allows 0, 25, 50, 75 and 100 percent of
 * the range, while steps of 0 or 1 leave the slider continuous.
 */
@Composable
fun FluidSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    thumbWidth: Dp = 24.dp,
    roundedEnds: Boolean = false,
    circularThumb: Boolean = false,
    tickValue: Float? = null,
    markerColor: Color = SoftOrange,
) {
    val trackHeight = 30.dp
    // With roundedEnds the radius is half the 30dp height, giving a pill shape.
    val cornerRadius = if (roundedEnds) trackHeight / 2 else 10.dp

    val density = LocalDensity.current
    val thumbWidthPx = with(density) { thumbWidth.toPx() }
    // With a circular thumb the fill always starts one track height in, so the circle fits.
    val circleMinPx = if (circularThumb) with(density) { trackHeight.toPx() } else 0f

    // Starts at 1 rather than 0 until the first measurement arrives, so the fill math and the
    // divisor passed to posToValue have a nonzero width.
    var trackWidthPx by remember { mutableFloatStateOf(1f) }
    // The gesture block restarts only when its keys change, so the callbacks are read through
    // updated state to always call the latest lambdas.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)

    // Not clamped, so a value outside valueRange gives a fraction below 0 or above 1.
    val rawFraction = (value - valueRange.start) / (valueRange.endInclusive - valueRange.start)
    // Snap the displayed fill to the nearest step when steps are set.
    val fillFraction = if (steps > 1) {
        val divisions = (steps - 1).toFloat()
        // With steps = 5 and rawFraction 0.6, divisions is 4, 0.6 × 4 = 2.4 rounds to 2, and the
        // fill shows 2 / 4 = 0.5.
        val stepIndex = (rawFraction * divisions).roundToInt().coerceIn(0, steps - 1)
        stepIndex / divisions
    } else {
        rawFraction
    }

    val isAtMinimum = circularThumb && fillFraction <= 0f
    // The circular case reserves circleMinPx first and scales only the rest: a 300px track with a
    // 90px circle at fraction 0.5 gives 90 + 210 × 0.5 = 195px.
    val currentFillWidthPx = if (circularThumb) {
        if (isAtMinimum) 0f
        else circleMinPx + (trackWidthPx - circleMinPx).coerceAtLeast(0f) * fillFraction
    } else {
        trackWidthPx * fillFraction
    }

    val inactiveFillWidth = with(density) { currentFillWidthPx.toDp() }

    Box(
        modifier = modifier
            .height(trackHeight)
            .clip(shape = RoundedCornerShape(cornerRadius))
            .background(inactiveColor)
            .onSizeChanged { trackWidthPx = it.width.toFloat() }
            .then(
                if (enabled) Modifier.pointerInput(steps, valueRange, thumbWidthPx, circularThumb) {
                    awaitEachGesture {
                        // requireUnconsumed = false takes the touch even if a child already
                        // consumed it, and the press alone sets a value, so a tap jumps straight
                        // to that spot.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()
                        // x is measured from where the scalable fill begins, so touches inside the
                        // reserved circle area map to the range start.
                        val tapX = (down.position.x - circleMinPx).coerceAtLeast(0f)
                        currentOnValueChange(posToValue(steps, valueRange, tapX, (trackWidthPx - circleMinPx).coerceAtLeast(1f)))
                        while (true) {
                            val event = awaitPointerEvent()
                            // A release ends the gesture and reports completion; an event with no
                            // changes ends it without calling onValueChangeFinished.
                            val change = event.changes.firstOrNull() ?: break
                            if (!change.pressed) {
                                currentOnValueChangeFinished?.invoke()
                                break
                            }
                            val delta = change.positionChange()
                            // Only horizontal movement updates the value; purely vertical moves
                            // are ignored but the loop keeps waiting.
                            if (abs(delta.x) > 0f) {
                                change.consume()
                                val dragX = (change.position.x - circleMinPx).coerceAtLeast(0f)
                                currentOnValueChange(posToValue(steps, valueRange, dragX, (trackWidthPx - circleMinPx).coerceAtLeast(1f)))
                            }
                        }
                    }
                } else Modifier
            ),
        contentAlignment = Alignment.TopStart
    ) {
        if (currentFillWidthPx > 0f) {
            // The fill keeps square right corners while partial and rounds all corners with
            // roundedEnds or once it reaches 99 percent, so it blends into the track's rounded
            // end.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(inactiveFillWidth)
                    .clip(
                        if (roundedEnds || fillFraction >= 0.99f) RoundedCornerShape(cornerRadius)
                        else RoundedCornerShape(topStart = cornerRadius, bottomStart = cornerRadius)
                    )
                    .background(activeColor)
            )
        }
        if (steps > 1) {
            val tickColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)
            // Index of the step that gets the highlighted marker line, or -1 for none.
            val markerInterval: Int = tickValue?.let {
                val divisions = (steps - 1).toFloat()
                ((it - valueRange.start) / (valueRange.endInclusive - valueRange.start) * divisions).roundToInt()
            }?.coerceIn(0, steps - 1) ?: -1
            Canvas(modifier = Modifier.fillMaxSize()) {
                val innerH = size.height * 0.5f
                val innerTop = (size.height - innerH) / 2f
                // Only interior positions get lines, spaced over the width after circleMinPx, so
                // steps = 5 draws lines at i = 1, 2 and 3.
                for (i in 1 until steps - 1) {
                    val tx = circleMinPx + (size.width - circleMinPx) * i / (steps - 1)
                    if (i == markerInterval) {
                        drawLine(color = markerColor, start = Offset(tx, size.height * 0.12f), end = Offset(tx, size.height * 0.88f), strokeWidth = 3f)
                    } else {
                        drawLine(color = tickColor, start = Offset(tx, innerTop), end = Offset(tx, innerTop + innerH), strokeWidth = 1f)
                    }
                }
            }
        }
        if (content != null) {
            Box(
                modifier = when {
                    // The circular thumb is a square as tall as the track, sitting over the
                    // reserved circleMinPx area at the left.
                    circularThumb -> Modifier.fillMaxHeight().aspectRatio(1f, matchHeightConstraintsFirst = false)
                    else -> Modifier.width(thumbWidth).fillMaxHeight().padding(start = 8.dp)
                },
                contentAlignment = if (circularThumb) Alignment.Center else Alignment.CenterStart
            ) {
                // At the minimum no fill is drawn, so the circle paints its own activeColor
                // background behind the content.
                if (isAtMinimum) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(activeColor),
                        contentAlignment = Alignment.Center
                    ) {
                        content()
                    }
                } else {
                    content()
                }
            }
        }
    }
}

/**
 * For range 0..10, steps = 5, localX 70 and available 100, fraction 0.7 × 4 = 2.8 rounds to 3,
 * returning 0 + 0.75 × 10 = 7.5.
 */
private fun posToValue(steps: Int, range: ClosedFloatingPointRange<Float>, localX: Float, available: Float): Float {
    val fraction = (localX / available).coerceIn(0f, 1f)
    return if (steps > 1) {
        val intervals = steps - 1
        val stepIndex = (fraction * intervals).roundToInt().coerceIn(0, intervals)
        range.start + (stepIndex.toFloat() / intervals) * (range.endInclusive - range.start)
    } else {
        range.start + fraction * (range.endInclusive - range.start)
    }
}

/**
 * Adds one half and truncates toward zero, so 2.5 gives 3 and 2.4 gives 2 for the non-negative
 * inputs used here.
 */
private fun Float.roundToInt(): Int = (this + 0.5f).toInt()
