/*
 * Draws an animated horizontal light bar with Compose. An index from 0 to 5 picks an animation
 * mode, and any other index falls back to SOLID. LightBarView runs an endless linear clock and
 * converts it to seconds. It turns brightness into an alpha scale and rate into a speed
 * multiplier. On each frame it either draws a bar growing outward from the centre (DIFFUSE) or a
 * fixed bar whose alpha comes from currentIntensity.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.sin

// Colour sets for the break light bar
private val brakeColorSets = listOf(
    listOf(Color(0xFFFF6B9D), Color(0xFFC44569), Color(0xFFEB4D4B), Color(0xFFFF9F43)),
    listOf(Color(0xFFFF9F43), Color(0xFFF39C12), Color(0xFFE53E3E), Color(0xFFEB4D4B)),
    listOf(Color(0xFF54A0FF), Color(0xFF2E86DE), Color(0xFF6C5CE7), Color(0xFFA29BFE)),
    listOf(Color(0xFF00D2D3), Color(0xFF01A3A4), Color(0xFF10B981), Color(0xFF34D399)),
    listOf(Color(0xFFFDCB6E), Color(0xFFF39C12), Color(0xFFE17055), Color(0xFFC44569)),
    listOf(Color(0xFFA29BFE), Color(0xFF6C5CE7), Color(0xFF4834D4), Color(0xFF2E86DE)),
)

private fun lightBarAnimFor(idx: Int): LightBarAnim = when (idx) {
    0 -> LightBarAnim.SOLID
    1 -> LightBarAnim.STROBE
    2 -> LightBarAnim.BREATHE
    3 -> LightBarAnim.TWO_FAST_ONE_SLOW
    4 -> LightBarAnim.DIFFUSE
    5 -> LightBarAnim.FAST_STROBE
    else -> LightBarAnim.SOLID
}

// Intensity (0..1) of the bar for the given animation at time t (seconds) and speed multiplier sp
private fun currentIntensity(anim: LightBarAnim, t: Double, sp: Double): Double = when (anim) {
    LightBarAnim.SOLID -> 0.92
    // sin changes sign every π/(20·sp) seconds, so at sp = 1 the bar spends about 0.157 s at full
    // and 0.157 s at 0.04.
    LightBarAnim.STROBE -> if (sin(t * sp * 20) > 0.0) 1.0 else 0.04
    // (sin + 1) / 2 spans 0..1, so the result swings between 0.1 and 1.0 and never goes fully
    // dark.
    LightBarAnim.BREATHE -> (sin(t * sp * 3) + 1) / 2 * 0.9 + 0.1
    LightBarAnim.DIFFUSE -> 1.0
    LightBarAnim.TWO_FAST_ONE_SLOW -> {
        // Two short flashes followed by a long one within each period
        val period = 0.5 / sp
        // phase is the fraction through the current period. At sp = 1 the period is 0.5 s, giving
        // on/off edges at 0.06, 0.11, 0.17, 0.22 and 0.36 s.
        val phase = t % period / period
        when {
            phase < 0.12 -> 1.0
            phase < 0.22 -> 0.04
            phase < 0.34 -> 1.0
            phase < 0.44 -> 0.04
            phase < 0.72 -> 1.0
            else -> 0.04
        }
    }
    LightBarAnim.FAST_STROBE -> {
        val period = 0.5 / sp
        // The bar is lit for the first 15% of each period. At sp = 0.5 the period is 1 s, so it is
        // on for 0.15 s.
        if (t % period / period < 0.15) 1.0 else 0.04
    }
}

@Composable
private fun LightBarView(color: Color, brightness: Double, rate: Double, anim: LightBarAnim) {
    val inf = rememberInfiniteTransition(label = "lightbar")
    // t counts milliseconds from 0 to 60000 and restarts, so every phase snaps back to zero once a
    // minute.
    val t by inf.animateFloat(0f, 60000f, infiniteRepeatable(tween(60000, easing = LinearEasing), RepeatMode.Restart), label = "t")

    val time = t / 1000.0  // seconds
    // brightness is a percentage used as the bar's alpha scale
    val alphaScale = brightness / 100.0
    // rate maps to speed multiplier
    val speed = rate / 10.0  // 0.1 at rate=1, 1.0 at rate=10

    // The 14 dp corner radius is half the 28 dp height, which makes the track a pill shape.
    Canvas(Modifier.fillMaxWidth().height(28.dp).clip(RoundedCornerShape(14.dp))) {
        val w = size.width; val h = size.height
        // Background track
        drawRect(color = Color.White.copy(alpha = 0.12f), size = size)
        val barH = 5.dp.toPx()
        // This centres the 5 dp bar vertically in the track.
        val barY = (h - barH) / 2f
        val cx = w / 2f

        if (anim == LightBarAnim.DIFFUSE) {
            // Spreading wave: expands from center at rate speed
            val period = 0.6 / speed
            val phase = (time % period) / period
            // The width grows 1.5 times faster than the phase and is capped at full. At speed 1
            // (period 0.6 s) the bar reaches full width at 0.4 s and holds for 0.2 s.
            val expand = (phase * 1.5).coerceAtMost(1.0).toFloat()
            val half = expand * cx
            // At phase 0 the width is zero, so nothing is drawn.
            if (half > 0f) {
                drawRoundRect(color.copy(alpha = alphaScale.toFloat()), topLeft = Offset(cx - half, barY), size = Size(half * 2f, barH), cornerRadius = CornerRadius(barH / 2f))
            }
        } else {
            // Pulsing solid bar — alpha driven by animation, 84% of total width
            val alpha = (currentIntensity(anim, time, speed) * alphaScale).toFloat().coerceIn(0f, 1f)
            val barW = w * 0.84f
            // The 8% offset on each side centres the 84% bar.
            val barX = 0.08f * w
            drawRoundRect(color.copy(alpha = alpha), topLeft = Offset(barX, barY), size = Size(barW, barH), cornerRadius = CornerRadius(barH / 2f))
        }
    }
}
