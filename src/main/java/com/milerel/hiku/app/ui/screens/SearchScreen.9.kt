/*
 * Two Compose visuals for a device search screen: a pill-shaped add button and a pulsing radar.
 * The button sweeps a light band across itself while idle. It crossfades its plus icon into a wavy
 * progress spinner while loading. The radar pulses three concentric rings around a central
 * drawable icon. Each drives its motion from its own infinite transition, which runs as long as
 * the composable stays in composition, and keeps no other state.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.t
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.R
import com.milerel.hiku.app.ui.theme.primary

/**
 * The caller owns both flags: clicks are accepted only when enabled and not loading, while a
 * disabled button draws its background at half alpha.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun AddDeviceShimmerButton(
  color: Color,
  loading: Boolean,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  val transition = rememberInfiniteTransition(label = "addDeviceShimmer")
  // Progress runs from -0.5 to 1.5 of the width so the band starts and ends off the button, which
  // hides the jump back each 2.8 s under Restart; on the 136 dp button at progress 0.5 the band
  // centres at 68 dp.
  val shimmer by transition.animateFloat(
    initialValue = -0.5f,
    targetValue = 1.5f,
    animationSpec =
      infiniteRepeatable(
        animation = tween(durationMillis = 2_800, easing = FastOutSlowInEasing),
        repeatMode = RepeatMode.Restart,
      ),
    label = "addDeviceShimmerProgress",
  )
  Box(
    modifier =
      Modifier
        .width(136.dp)
        .height(46.dp)
        .clip(CircleShape)
        .background(color.copy(alpha = if (enabled) 1f else 0.5f))
        .clickable(enabled = enabled && !loading, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    // The sweep is skipped whenever clicks are blocked, so a disabled or loading button stays
    // flat.
    if (enabled && !loading) {
      // Diagonal light band sweeping across the button
      Canvas(Modifier.matchParentSize()) {
        // Half-width of the gradient span: 0.3 of 136 dp gives 40.8 dp on each side of the centre.
        val bandWidth = size.width * 0.3f
        val bandCenter = size.width * shimmer
        // The gradient runs from bottom-left to top-right, which tilts the band; past either end
        // the transparent end colours are held.
        drawRect(
          Brush.linearGradient(
            colors =
              listOf(
                Color.Transparent,
                Color.White.copy(alpha = 0.36f),
                Color.Transparent,
              ),
            start = Offset(bandCenter - bandWidth, size.height),
            end = Offset(bandCenter + bandWidth, 0f),
          ),
        )
      }
    }
    // Keyed on loading, so the icon and spinner fade into each other over 160 ms whenever the flag
    // flips.
    Crossfade(
      targetState = loading,
      animationSpec = tween(durationMillis = 160),
      label = "addDeviceLoading",
    ) { isLoading ->
      if (isLoading) {
        CircularWavyProgressIndicator(
          modifier = Modifier.size(20.dp),
          color = MaterialTheme.colorScheme.onPrimary,
          stroke = Stroke(width = 4f, cap = StrokeCap.Round),
          trackStroke = Stroke(width = 4f, cap = StrokeCap.Round),
          trackColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.24f),
          amplitude = 0.18f,
        )
      } else {
        // The content description comes from t, so screen readers get the text for the add_device
        // key.
        Icon(
          imageVector = Icons.Default.Add,
          contentDescription = t("add_device"),
          tint = MaterialTheme.colorScheme.onPrimary,
        )
      }
    }
  }
}

@Composable
internal fun RadarAnimation() {
  val transition = rememberInfiniteTransition(label = "radar")
  // All three rings share one transition but start 0, 250 and 500 ms apart. Reverse moves each
  // between 0.85 and 1.15 and back every 4.8 s, keeping them out of phase.
  val scales = (0..2).map { i ->
    transition.animateFloat(
      initialValue = 0.85f, targetValue = 1.15f,
      animationSpec = infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse, initialStartOffset = StartOffset(i * 250)),
      label = "scale$i",
    )
  }
  // Same timing and offsets as the scales, so each ring is brightest as it is largest.
  val alphas = (0..2).map { i ->
    transition.animateFloat(
      initialValue = 0.2f, targetValue = 0.6f,
      animationSpec = infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse, initialStartOffset = StartOffset(i * 250)),
      label = "alpha$i",
    )
  }
  // Clipping here trims the outer ring, which grows to about 253 dp at scale 1.15, to the 220 dp
  // circle.
  Box(modifier = Modifier.size(220.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
    // Index i pairs each size with its own scale and alpha; border alpha rises 0.1, 0.2, 0.3 from
    // outer to inner ring.
    listOf(220.dp, 160.dp, 100.dp).forEachIndexed { i, size ->
      Box(modifier = Modifier.size(size).scale(scales[i].value).alpha(alphas[i].value).clip(
        CircleShape,
      ).border(2.dp, primary.copy(alpha = 0.1f + i * 0.1f), CircleShape))
    }
    // Fixed tinted disc holding the icon; it is not animated.
    Box(modifier = Modifier.size(72.dp).clip(CircleShape).background(primary.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
      Icon(painter = painterResource(R.drawable.ic_bluetooth_search), contentDescription = null, modifier = Modifier.size(32.dp), tint = primary)
    }
  }
}
