/*
 * Draws an animated splash: a background of three drifting, pulsing color blobs and fourteen
 * floating particles, with a centered logo that flips in and pulses, a halo that expands and
 * fades, and a tagline swept by a bright band. Timing comes from LaunchedEffect coroutines keyed
 * on Unit, which start once when the screen enters composition, and from infinite transitions that
 * loop until it leaves. SplashScreen owns the blob clock and offsets and passes them into
 * MeshBlob, while ParticleLayer and HaloRing each keep their own animation state. Nothing signals
 * when the animations finish, so how long the screen stays is decided elsewhere.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.R
import com.milerel.hiku.app.currentLanguage
import com.milerel.hiku.app.ui.theme.AppTheme
import kotlinx.coroutines.delay
import kotlin.math.sin

/**
 * SplashScreen.
 *
 * Elements:
 *  - Logo coin-flip (rotateY -90° → 0°) + subtle pulse
 *  - Custom halo ring expanding after logo lands
 *  - Warm "從這一刻起，光聽你的" tagline with shimmer sweep
 */
@Composable
fun SplashScreen(dark: Boolean = false) {
    val bg = AppTheme.pageBg(dark)
    val primaryLight = AppTheme.primaryLight
    val textSecondary = AppTheme.textSecondary(dark)
    val green = AppTheme.softGreen
    val blue = AppTheme.softBlue
    val a = 0.55f
    val meshGreen = green.copy(alpha = a)
    val meshBlue = blue.copy(alpha = a)
    val meshPrimary = primaryLight.copy(alpha = a)
    val density = LocalDensity.current

    // ── Logo coin-flip ──────────────────────────────────────────────
    val flipProgress = remember { Animatable(0f) }
    // The control points reach most of the travel early, so the logo is nearly face-on well before
    // the 1000 ms tween ends.
    val flipEnd = CubicBezierEasing(0.16f, 1f, 0.3f, 1f) // easeOutExpo-like
    val settleEase = CubicBezierEasing(0.25f, 1f, 0.5f, 1f)
    LaunchedEffect(Unit) {
        flipProgress.animateTo(
            1f,
            animationSpec = tween(1000, easing = flipEnd),
        )
    }

    // ── Post-settle subtle pulse ─────────────────────────────────────
    val pulseScale = remember { Animatable(1f) }
    // Starts at 900 ms, just before the 1000 ms flip ends, and each cycle lasts 950 + 950 = 1900
    // ms. The loop has no exit and ends only when the coroutine is cancelled as the screen leaves
    // composition.
    LaunchedEffect(Unit) {
        delay(900)
        while (true) {
            pulseScale.animateTo(1.045f, tween(950, easing = FastOutSlowInEasing))
            pulseScale.animateTo(1f, tween(950, easing = FastOutSlowInEasing))
        }
    }

    // ── Brand fade-in state ──────────────────────────────────────────
    var brandAlpha by remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        delay(220)
        brandAlpha = 1f
    }

    // ── Tagline shimmer ──────────────────────────────────────────────
    var tagAlpha by remember { mutableStateOf(0f) }
    // The tagline appears at 450 ms as a single jump from 0 to 1, with no fade tween.
    LaunchedEffect(Unit) {
        delay(450)
        tagAlpha = 1f
    }
    val shimmerTransition = rememberInfiniteTransition(label = "tag")
    // Values are dp offsets, converted when the brush is built. Over 1800 ms the 180 dp gradient
    // window moves from -200 dp to 460 dp, so the band enters and leaves beyond the text. It runs
    // from the first frame, even while the tagline is still hidden.
    val shimmerShift by shimmerTransition.animateFloat(
        initialValue = -200f,
        targetValue = 460f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "tagx",
    )

    // ── Mesh background ─────────────────────────────────────────────
    val meshInfinite = rememberInfiniteTransition(label = "meshB")
    // One shared 2500 ms clock drives the size and opacity pulse of every blob, and each blob
    // shifts it by its own phase.
    val meshT by meshInfinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "mt",
    )
    val blobTransition = rememberInfiniteTransition(label = "mesh")
    // The periods are 16, 19 and 22 s with Reverse mode, so motion never jumps, and because the
    // periods differ, the blobs' relative positions keep changing.
    val d1X by blobTransition.animateFloat(-40f, 40f,
        infiniteRepeatable(tween(16_000, easing = LinearEasing), RepeatMode.Reverse), "d1x")
    val d2Y by blobTransition.animateFloat(-30f, 30f,
        infiniteRepeatable(tween(19_000, easing = LinearEasing), RepeatMode.Reverse), "d2y")
    val d3X by blobTransition.animateFloat(30f, -30f,
        infiniteRepeatable(tween(22_000, easing = LinearEasing), RepeatMode.Reverse), "d3x")

    // Box children paint in order, so the blobs sit at the back, the particles over them and the
    // logo column on top.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(bg)
    ) {
        // Mesh blobs (drawn behind content)
        MeshBlob(meshGreen, d1X, meshT, 0f, 60f, 140f)
        // Phases 0, 0.333 and 0.667 put the three pulses a third of a cycle apart, about 833 ms at
        // the 2500 ms period.
        MeshBlob(meshBlue, d2Y, meshT, 0.333f, 330f, 140f)
        MeshBlob(meshPrimary, d3X, meshT, 0.667f, 100f, 700f)

        // Particles layer
        ParticleLayer(dark)

        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // ── Logo with coin-flip + pulse + glow ──────────────
                Box(contentAlignment = Alignment.Center) {
                    // Radial glow behind logo — pulsing
                    Box(
                        modifier = Modifier
                            .size(104.dp)
                            .graphicsLayer {
                                // This uses the same pulseScale as the logo, so once the flip is
                                // done the 104 dp glow stays proportionally larger than the 100 dp
                                // logo through every pulse.
                                scaleX = pulseScale.value
                                scaleY = pulseScale.value
                            }
                            .background(
                                brush = Brush.radialGradient(
                                    listOf(
                                        AppTheme.primary.copy(alpha = 0.16f),
                                        Color.Transparent,
                                    )
                                ),
                                shape = RoundedCornerShape(22.dp),
                            )
                    )

                    // Custom halo ring — expands after logo settles
                    HaloRing()
                    // It is drawn after HaloRing in the same Box, so the logo covers the center of
                    // the glow and the ring.
                    Image(
                        painter = painterResource(
                            if (dark) R.drawable.ic_logo_light else R.drawable.ic_logo_dark
                        ),
                        contentDescription = "Logo",
                        modifier = Modifier
                            .size(100.dp)
                            .graphicsLayer {
                                // rotateY: -90° → 0°
                                rotationY = -90f + flipProgress.value * 90f
                                // scale: 0.6 → 1.0
                                val s = 0.6f + flipProgress.value * 0.4f
                                // Flip scale and pulse multiply: at a pulse peak after the flip,
                                // 1.0 × 1.045 makes the logo 4.5% larger.
                                scaleX = s * pulseScale.value
                                scaleY = s * pulseScale.value
                                // fade in quickly at start
                                alpha = if (flipProgress.value < 0.55f)
                                    // At progress 0.5 the logo has rotationY -45°, scale 0.8 and
                                    // alpha 0.5 / 0.55 ≈ 0.91. From 0.55 on it is fully opaque.
                                    flipProgress.value / 0.55f else 1f
                            }
                            .clip(RoundedCornerShape(22.dp)),
                    )
                }

                // ── Tagline shimmer ──────────────────────────────────
                val tagline = when (currentLanguage) {
                    "zh-TW" -> "從這一刻起，光聽你的"
                    "en" -> "From now on, light obeys you"
                    else -> "从这一刻起，光听你的"
                }
                // Stops 0.42 to 0.58 of the 180 dp span are near-white, a band about 29 dp wide
                // centred 90 dp after shimmerShift. The default clamp tiling keeps the text
                // outside the window at textSecondary.
                val shimmerBrush = Brush.linearGradient(
                    colorStops = arrayOf(
                        0f to textSecondary,
                        0.3f to textSecondary,
                        0.42f to Color.White.copy(alpha = 0.9f),
                        0.58f to Color.White.copy(alpha = 0.9f),
                        0.7f to textSecondary,
                        1f to textSecondary,
                    ),
                    start = Offset(with(density) { shimmerShift.dp.toPx() }, 0f),
                    end = Offset(with(density) { (shimmerShift + 180f).dp.toPx() }, 0f),
                )

                Text(
                    text = tagline,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .alpha(tagAlpha),
                    style = TextStyle(
                        brush = shimmerBrush,
                        fontSize = 14.sp,
                        letterSpacing = 1.sp,
                    ),
                )
            }
        }
    }
}

@Composable
private fun MeshBlob(
    color: Color,
    dx: Float,
    t: Float,
    phase: Float,
    cx: Float,
    cy: Float,
) {
    val density = LocalDensity.current
    // (t + phase) % 1 wraps the phased time into [0, 1), and the sine maps it to a pulse in [0,
    // 1]. For example, t = 0.5 with phase 0 gives sin(π) = 0, so the pulse is 0.5.
    val pulse = (sin(((t + phase) % 1f) * 2f * Math.PI.toFloat()) * 0.5f + 0.5f)
    // The radius swings between 0.88 and 1.10 of 260 dp, about 229 to 286 dp.
    val radius = (0.88f + 0.22f * pulse) * with(density) { 260.dp.toPx() }
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The drift value moves the centre horizontally and, scaled by 0.6, vertically, so each
        // blob travels on a diagonal. A drift of 40 shifts it 40 dp right and 24 dp down.
        val cxPx = with(density) { cx.dp.toPx() } + dx.dp.toPx()
        val cyPx = with(density) { cy.dp.toPx() } + dx.dp.toPx() * 0.6f
        // The draw alpha runs from 0.45 to 0.70 with the same pulse and applies on top of the
        // gradient's own alpha.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(color.copy(alpha = 0.55f), Color.Transparent),
                center = Offset(cxPx, cyPx),
                radius = radius,
            ),
            radius = radius,
            center = Offset(cxPx, cyPx),
            alpha = 0.45f + 0.25f * pulse,
        )
    }
}

/** Floating particles drifting upward with a horizontal sway. */
@Composable
private fun ParticleLayer(dark: Boolean) {
    val p1 = AppTheme.softGreen
    val p2 = AppTheme.softBlue
    val p3 = AppTheme.primaryLight
    val colors = listOf(p1, p2, p3)
    val infinite = rememberInfiniteTransition(label = "particles")
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(20_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "p",
    )
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Each particle's position is recomputed every frame from its index and the phase alone,
        // so no per-particle state is stored.
        val sw = size.width; val sh = size.height
        for (i in 0 until 14) {
            val seed = i.toFloat() * 137.508f
            // Each sine result is mapped from [-1, 1] to [0, 1] and scaled to the canvas, which
            // gives a fixed scattered start point per index.
            val rx = (sin(seed * 12.9898f) * 0.5f + 0.5f) * sw
            val ry = (sin(seed * 78.233f) * 0.5f + 0.5f) * sh
            // The seed is never negative, so idPct lies in [0, 1). It staggers each particle's
            // rise and sway.
            val idPct = (seed * 0.618f) % 1f

            // The rise rate cycles through 0.04, 0.06, 0.08 and 0.10 of the canvas height per unit
            // of phase + idPct.
            val driftY = ((i % 4) * .02f + .04f)
            // slow upward drift, wrapped to the canvas height
            val my1 = (ry - (phase + idPct) * driftY * sh) % sh
            // Kotlin % keeps the dividend's sign, so negatives are wrapped here. The subtraction
            // is at most 2 × 0.10 × sh, so my1 ≥ -0.2 sh and one added sh always brings it back
            // into range.
            val py1 = if (my1 < 0f) my1 + sh else my1
            // The sway is ±15 px with one sine period per unit of phase, so it repeats every 20 s.
            val px1 = rx + sin((phase + idPct) * 2f * Math.PI.toFloat()) * 15f

            val mod = i % 3
            val c = colors[mod]
            // Particle size varies
            val sizePx = (2.4f + mod * 1.6f) * 2f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(c.copy(alpha = 0.45f), Color.Transparent),
                    center = Offset(px1, py1),
                    radius = sizePx,
                ),
                radius = sizePx,
                center = Offset(px1, py1),
            )
        }
    }
}

/**
 * Expanding halo ring behind the logo.
 * After a short delay it scales up and fades out.
 */
@Composable
private fun HaloRing() {
    val density = LocalDensity.current

    // Scale and alpha run in separate coroutines so they animate together. In one coroutine the
    // second animateTo would wait for the first to finish.
    val haloScale = remember { Animatable(1f) }
    val haloAlpha = remember { Animatable(0.8f) }
    val haloEase = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

    LaunchedEffect(Unit) {
        delay(900)
        // Both start at 900 ms with the same 2400 ms tween, so the ring reaches 2.3 × 104 ≈ 239 dp
        // just as it turns fully transparent at 3300 ms.
        haloScale.animateTo(2.3f, tween(2400, easing = haloEase))
    }
    LaunchedEffect(Unit) {
        delay(900)
        haloAlpha.animateTo(0f, tween(2400, easing = haloEase))
    }

    // Scaling in the graphics layer leaves the layout size at 104 dp, so the expanding ring does
    // not move the logo column. The 78 dp gradient radius exceeds the box's 52 dp half-width, so
    // the rounded box clips the gradient before its transparent end.
    Box(
        modifier = Modifier
            .size(104.dp)
            .graphicsLayer {
                scaleX = haloScale.value
                scaleY = haloScale.value
                alpha = haloAlpha.value
            }
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFFF3B30).copy(alpha = 0.55f),
                        Color(0xFFFF9500).copy(alpha = 0.50f),
                        Color(0xFFFFCC00).copy(alpha = 0.45f),
                        Color(0xFF34C759).copy(alpha = 0.50f),
                        Color(0xFF007AFF).copy(alpha = 0.50f),
                        Color.Transparent,
                    ),
                    radius = with(density) { 78.dp.toPx() },
                ),
                shape = RoundedCornerShape(22.dp),
            )
    )
}
