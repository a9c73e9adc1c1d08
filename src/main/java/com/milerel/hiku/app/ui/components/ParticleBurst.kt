/*
 * Draws a one-shot burst of colored dots that fly out from the canvas center and then fade.
 * Particle data is randomized once, a coroutine moves a progress state from 0 to 1 over 750 ms,
 * and the canvas redraws from that state; reaching 1 fires the callback.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private val BurstColors = listOf(
    Color(0xFFFF6B6B),
    Color(0xFFFFD93D),
    Color(0xFF6BCB77),
    Color(0xFF4D96FF),
    Color(0xFFFF6BD6),
    Color(0xFF845EC2),
    Color(0xFF00D2FF)
)

@Composable
fun ParticleBurstOverlay(
    visible: Boolean,
    count: Int = 24,
    radius: Float = 160f,
    onAnimationEnd: (() -> Unit)? = null
) {
    // When hidden nothing is composed, so showing the overlay again re-randomizes the particles
    // and restarts the effect.
    if (!visible) return

    val density = LocalDensity.current
    val radiusPx = with(density) { radius.dp.toPx() }

    val particles = remember(visible) {
        List(count) { i ->
            val angle = (2 * PI / count) * i + (Random.nextDouble() - 0.5) * 0.3
            // Final distance is 40–100% of the radius, so a 320 px radius gives 128–320 px.
            val dist = radiusPx * (0.4f + Random.nextFloat() * 0.6f)
            ParticleData(
                angle = angle,
                distancePx = dist,
                sizePx = 4f + Random.nextFloat() * 8f,
                color = BurstColors[i % BurstColors.size],
                delayMs = (Random.nextDouble() * 60).toLong(),
            )
        }
    }

    val progress = remember { mutableStateOf(0f) }

    LaunchedEffect(visible) {
        val startTime = System.currentTimeMillis()
        val duration = 750L
        while (true) {
            val elapsed = System.currentTimeMillis() - startTime
            // Progress follows the wall clock and is clamped, so late frames skip ahead rather
            // than slow the burst down.
            progress.value = (elapsed.toFloat() / duration).coerceAtMost(1f)
            if (progress.value >= 1f) break
            delay(16)
        }
        onAnimationEnd?.invoke()
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val p = progress.value

        particles.forEach { particle ->
            val particleProgress = ((p * 1000 - particle.delayMs) / 1000f).coerceIn(0f, 1f)
            if (particleProgress <= 0f) return@forEach

            // Quadratic ease-out over the first 60% of the particle's life, then fade out
            val eased = 1f - (particleProgress / 0.6f).coerceAtMost(1f)
            val dist = particle.distancePx * (1f - eased * eased)
            // Alpha falls linearly from 1 at progress 0.6 to 0 at 1, so 0.8 gives 0.5.
            val alpha = if (particleProgress < 0.6f) 1f else 1f - (particleProgress - 0.6f) / 0.4f

            val x = cx + (cos(particle.angle) * dist).toFloat()
            val y = cy + (sin(particle.angle) * dist).toFloat()

            drawCircle(
                color = particle.color.copy(alpha = alpha.coerceIn(0f, 1f)),
                radius = particle.sizePx * 0.5f,
                center = Offset(x, y),
            )
        }
    }
}
