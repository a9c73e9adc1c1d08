/*
 * Draws looping decorative animations on Compose canvases: soft dots rising through a header area,
 * a highlight circling a rounded-rectangle outline, and a diagonal light band sweeping over its
 * parent box. Each composable drives an infinite transition and hands the animated value to a pure
 * function or inline math that turns time into positions, alphas and gradient stops. The dot and
 * orbit loop lengths are chosen so each restart lands exactly where the previous cycle ended.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.ui.theme.AppTheme

/**
 * Places dot number index at time seconds, using updateHeaderSeed slots 0 to 6 to give each index
 * its own lane, time offset, size, sway and brightness.
 */
fun updateHeaderDot(index: Int, seconds: Double, width: Double, height: Double): UpdateHeaderDot {
    // Lengths scale against a 366-wide reference, so a 732-wide area doubles margins, radius and
    // sway.
    val scale = width / 366.0
    val travelSeconds = doubleArrayOf(4.0, 4.8, 6.0, 8.0)[index % 4]
    val t = seconds / travelSeconds + updateHeaderSeed(index, 2)
    // Fractional part of t, so each dot restarts its rise every travelSeconds.
    val progress = t - kotlin.math.floor(t)
    val radius = (0.9 + updateHeaderSeed(index, 1) * 1.6) * scale
    val wobblePhase = progress * kotlin.math.PI
    // The sin(wobblePhase) factor makes the sway zero at the start and end of each rise.
    val wobble = kotlin.math.sin(updateHeaderSeed(index, 3) * kotlin.math.PI * 2.0 + wobblePhase * 1.4) *
        (6.0 + updateHeaderSeed(index, 4) * 14.0) * scale * kotlin.math.sin(wobblePhase)
    val x = (12.0 * scale + (width - 24.0 * scale) * updateHeaderSeed(index, 0) + wobble)
        .coerceIn(radius, width - radius)
    // Starts one radius below the bottom edge and climbs between 64% and 92% of the height by the
    // end of the cycle.
    val y = height + radius - (0.64 + updateHeaderSeed(index, 5) * 0.28) * height * progress
    // Fades in over the first 10% of the rise and out over the last 30%; at progress 0.05 or 0.85
    // the matching factor is 0.5.
    val alpha = kotlin.math.min(progress / 0.10, 1.0) *
        kotlin.math.min((1.0 - progress) / 0.30, 1.0) *
        (0.28 + updateHeaderSeed(index, 6) * 0.42)
    return UpdateHeaderDot(x, y, radius, alpha)
}

@Composable
private fun AppUpdateHeaderParticles(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition("updateHeaderDots")
    // Runs 0 to 24 in 24 seconds, so the value is elapsed seconds; 24 divides evenly by every
    // travel time (6, 5, 4 and 3 cycles), so the wrap to 0 leaves each dot in place.
    val clock by transition.animateFloat(
        initialValue = 0f,
        targetValue = 24f,
        animationSpec = infiniteRepeatable(tween(24_000, easing = LinearEasing)),
        label = "updateHeaderDotClock",
    )

    Canvas(modifier.clipToBounds()) {
        repeat(28) { index ->
            val dot = updateHeaderDot(
                index = index,
                seconds = clock.toDouble(),
                width = size.width.toDouble(),
                height = size.height.toDouble(),
            )
            val center = Offset(dot.x.toFloat(), dot.y.toFloat())
            // The gradient reaches 2.8 times the dot radius, fading to transparent for a soft
            // glow.
            val radius = (dot.radius * 2.8).toFloat()
            // Every third dot takes the theme accent.
            val color = if (index % 3 == 0) {
                AppTheme.appUpdateAction
            } else {
                Color.White
            }

            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        color.copy(alpha = dot.alpha.toFloat()),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center,
            )
        }
    }
}

// Brightness of the orbit highlight at a position along the ring; the pattern repeats every half turn.
fun updateLogoOrbitAlpha(position: Double, phase: Double): Double {
    val reference = 0.12
    // Wraps into [0, 0.5) even when position is below phase.
    val distance = ((position - phase) % 0.5 + 0.5) % 0.5
    return when {
        distance < reference -> 0.0
        // Ramps 0 to 0.3 across 0.12 to 0.20, then to 1.0 by 0.24 and back to 0 by 0.26; distance
        // 0.22 gives 0.3 + 0.5 * 0.7 = 0.65.
        distance < 0.20 -> (distance - reference) / 0.08 * 0.3
        distance < 0.24 -> 0.3 + (distance - 0.20) / 0.04 * 0.7
        distance < 0.26 -> 1.0 - (distance - 0.24) / 0.02
        else -> 0.0
    }.coerceIn(0.0, 1.0)
}

/**
 * Turns the curve's breakpoints into sweep-gradient stops rotated by phase, so linear
 * interpolation between stops reproduces the piecewise curve.
 */
fun updateLogoOrbitStops(phase: Float): List<Pair<Float, Float>> {
    val points = listOf(0f, 0.12f, 0.2f, 0.24f, 0.26f, 0.5f, 0.62f, 0.7f, 0.74f, 0.76f)
    val stops = points.map { point ->
        ((point + phase) % 1f + 1f) % 1f to updateLogoOrbitAlpha(point.toDouble(), 0.0).toFloat()
    }.sortedBy { (point, _) -> point }
    val start = updateLogoOrbitAlpha(0.0, phase.toDouble()).toFloat()
    // Sweep gradients need stops at 0 and 1; both take the curve value at position 0 so the seam
    // matches.
    return listOf(0f to start) + stops + listOf(1f to start)
}

@Composable
private fun AppUpdateLogoOrbit(modifier: Modifier = Modifier) {
    val clock = rememberInfiniteTransition("updateLogoOrbit")
    val phase by clock.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(5_200, easing = LinearEasing)),
        label = "updateLogoOrbitPhase",
    )

    Canvas(modifier) {
        val stops = updateLogoOrbitStops(phase)

        val orbitBrush = Brush.sweepGradient(
            *stops.map { (position, alpha) -> position to Color.White.copy(alpha = alpha) }.toTypedArray(),
            center = center,
        )
        val inset = 1.dp.toPx()
        // Corner radius shrinks by the inset so the outline stays concentric with a 22dp corner at
        // the canvas edge.
        val radius = 22.dp.toPx() - inset
        // Wide faint stroke drawn first as a glow under the thin full-strength one.
        drawRoundRect(
            brush = orbitBrush,
            topLeft = Offset(inset, inset),
            size = Size(size.width - inset * 2f, size.height - inset * 2f),
            cornerRadius = CornerRadius(radius),
            alpha = 0.22f,
            style = Stroke(width = 5.dp.toPx()),
        )
        drawRoundRect(
            brush = orbitBrush,
            topLeft = Offset(inset, inset),
            size = Size(size.width - inset * 2f, size.height - inset * 2f),
            cornerRadius = CornerRadius(radius),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}

@Composable
private fun BoxScope.AppUpdateLogoShimmer() {
    val transition = rememberInfiniteTransition("appUpdateLogoShimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 6_400
                // Eases across in 4.6 seconds, then holds at 1 for 1.8 seconds as a pause before
                // restarting.
                0f at 0 using FastOutSlowInEasing
                1f at 4_600 using FastOutSlowInEasing
                1f at 6_400
            },
            repeatMode = RepeatMode.Restart,
        ),
        label = "appUpdateLogoShimmerProgress",
    )

    Canvas(
        Modifier.matchParentSize(),
    ) {
        // With d this offset, the point moves from (-d, h + d) to (w + d, -d), past opposite
        // corners.
        val diagonalDistance = kotlin.math.hypot(size.width, size.height) * 1.35f
        val travel = diagonalDistance * 2f
        val start = Offset(
            x = -diagonalDistance + (size.width + travel) * progress,
            y = size.height + diagonalDistance - (size.height + travel) * progress,
        )
        // 0.70710678 is 1/√2, giving a 45-degree up-right axis; the gradient spans max(82dp, 1.08
        // × width).
        val beamLength = kotlin.math.max(82.dp.toPx(), size.width * 1.08f) / 2f
        val beamDirection = Offset(
            x = beamLength * 0.70710678f,
            y = -beamLength * 0.70710678f,
        )

        // Screen blending only lightens what lies beneath.
        drawRect(
            brush = Brush.linearGradient(
                0.00f to Color.Transparent,
                0.20f to Color.White.copy(alpha = 0.04f),
                0.50f to Color.White.copy(alpha = 0.30f),
                0.80f to Color.White.copy(alpha = 0.04f),
                1.00f to Color.Transparent,
                start = start - beamDirection,
                end = start + beamDirection,
            ),
            blendMode = BlendMode.Screen,
        )
    }
}
