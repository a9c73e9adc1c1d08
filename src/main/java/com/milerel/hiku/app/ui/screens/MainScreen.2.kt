/*
 * Two composables share this file: a column that places a title and subtitle at fixed offsets, and
 * a canvas that animates 420 glowing points between a rectangle around its center and a ring
 * further out. The particle animation restarts from zero each time isError changes. When isError
 * is true, points fly outward from the rectangle to the ring; otherwise they gather inward from
 * the ring. Every position, size, alpha and colour comes from a deterministic hash of the point
 * index, so each point follows the same path on every frame and recomposition.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.ui.theme.primary
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

@Composable
fun AppUpdateSizingReference(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(268.dp))
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(
                        top = 20.dp,
                        bottom = 18.dp,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(38.dp))
            Text(
                text = title,
                modifier = Modifier.padding(
                    top = 18.dp,
                ),
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )
            Text(
                text = subtitle,
                modifier =
                    Modifier
                        .padding(horizontal = 24.dp)
                        .padding(
                            top = 10.dp,
                        ),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                maxLines = 2,
            )
            // These two spacers add 128dp of empty space under the subtitle.
            Spacer(modifier = Modifier.height(78.dp))
            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

@Composable
fun AppUpdateParticleField(
    isError: Boolean,
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier,
) {
    val animation = remember { Animatable(0f) }
    // Keying on isError cancels a running animation when the flag flips; snapTo(0f) makes the new
    // run start from the beginning instead of the old progress.
    LaunchedEffect(isError) {
        animation.snapTo(0f)
        animation.animateTo(
            targetValue = 1f,
            animationSpec =
                if (isError) {
                    // The error spring is stiffer and less damped than the other one, so it
                    // settles sooner. The 0.001 threshold lets it run until progress is very close
                    // to 1.
                    spring(
                        dampingRatio = 0.78f,
                        stiffness = Spring.StiffnessMediumLow,
                        visibilityThreshold = 0.001f,
                    )
                } else {
                    spring(
                        dampingRatio = 0.84f,
                        stiffness = Spring.StiffnessLow,
                        visibilityThreshold = 0.001f,
                    )
                },
        )
    }

    Canvas(modifier = modifier) {
        // A spring can overshoot 1, so the value is clamped before the easing and fade math use
        // it.
        val progress = animation.value.coerceIn(0f, 1f)
        // Cubic ease-out: progress 0.5 gives 1 - 0.5³ = 0.875, so most of the travel happens
        // early.
        val eased = 1f - (1f - progress).let { it * it * it }
        // This factor fades points in over the first 12% of progress and fades them out at the
        // end. In error mode at progress 0.9, it is 1 × (0.1 / 0.18) ≈ 0.56. At progress 1 it is
        // 0, so the points vanish once the animation settles.
        val scatterLocal =
            if (isError) {
                minOf(progress / 0.12f, 1f) * maxOf(0f, (1f - progress) / 0.18f)
            } else {
                minOf(progress / 0.12f, 1f) * maxOf(0f, (1f - progress) / 0.28f)
            }
        val center = Offset(size.width / 2f, size.height / 2f)
        val colors = listOf(
            Color(0xFF1F59FF),
            Color.Cyan,
            Color(0xFF944DFF),
            Color.White,
        )
        val iconColor = if (isDarkTheme) Color(0xFF171820) else Color.White
        // The field scales with the canvas but is capped at 366×520dp.
        val fieldWidth = min(size.width * 0.73f, 366.dp.toPx())
        val fieldHeight = min(size.height * 0.70f, 520.dp.toPx())

        for (index in 0 until 420) {
            val sourceX = (appParticleSeed(index, 1) - 0.5f) * fieldWidth
            val sourceY = (appParticleSeed(index, 2) - 0.5f) * fieldHeight
            val angle = appParticleSeed(index, 3) * PI.toFloat() * 2f
            // The ring radius is 0.48 to 0.82 times the larger canvas side, measured from the
            // center.
            val fruitDistance = maxOf(size.width, size.height) * (appParticleSeed(index, 4) * 0.34f + 0.48f)
            val fruitX = cos(angle.toDouble()).toFloat() * fruitDistance
            val fruitY = sin(angle.toDouble()).toFloat() * fruitDistance
            // isError only swaps the start and end points; the two positions are the same in both
            // modes.
            val fromX = if (isError) sourceX else fruitX
            val fromY = if (isError) sourceY else fruitY
            val toX = if (isError) fruitX else sourceX
            val toY = if (isError) fruitY else sourceY
            // sin(progress·π) is zero at both ends, so the swirl bends the path mid-flight without
            // moving where it starts or ends. Y applies -0.45 of the same offset.
            val swirlX =
                (appParticleSeed(index, 5) - 0.5f) *
                    18.dp.toPx() *
                    sin(progress * PI.toFloat())
            val particleX = center.x + fromX + (toX - fromX) * eased + swirlX
            val particleY = center.y + fromY + (toY - fromY) * eased - swirlX * 0.45f
            // Radius is 1 to 3.1 density-scaled pixels.
            val pointRadius = (appParticleSeed(index, 6) * 2.1f + 1f) * density
            val pointAlpha = (appParticleSeed(index, 7) * 0.54f + 0.46f) * scatterLocal
            val pointCenter = Offset(particleX, particleY)
            // Points whose source lies in the top 52% of the field cycle through the palette.
            // Below that, every 11th index uses primary and the rest use the theme-dependent
            // iconColor.
            val fruitColorChoice = if (sourceY / fieldHeight + 0.5f < 0.52f) colors[index % colors.size] else if (index % 11 == 0) primary else iconColor
            // Each point is drawn as a radial gradient 1.7 times its radius that fades to fully
            // transparent at the edge.
            val ghostRadius = pointRadius * 1.7f
            drawCircle(
                brush =
                    Brush.radialGradient(
                        colorStops =
                            arrayOf(
                                0f to fruitColorChoice.copy(alpha = pointAlpha * 0.48f),
                                0.45f to fruitColorChoice.copy(alpha = pointAlpha * 0.16f),
                                1f to fruitColorChoice.copy(alpha = 0f),
                            ),
                        center = pointCenter,
                        radius = ghostRadius,
                    ),
                radius = ghostRadius,
                center = pointCenter,
            )
        }
    }
}

// Deterministic pseudo-random value in [0, 1) for a particle index and salt.
private fun appParticleSeed(index: Int, salt: Int): Float {
    val dot = index * 127f + salt * 311f
    val value = sin(dot * 12.9898f) * 43758.5453f
    // Subtracting floor keeps the result in [0, 1) even when the scaled sine is negative.
    return value - floor(value)
}

// Deterministic pseudo-random value in [0, 1) for a header element index and salt.
fun updateHeaderSeed(index: Int, salt: Int): Double {
    // Using index + 1 keeps index 0 with salt 0 from producing sin(0) and so a constant 0. This
    // version works in Double precision.
    val value = sin((index + 1) * 12.9898 + salt * 78.233) * 43758.5453
    return value - floor(value)
}
