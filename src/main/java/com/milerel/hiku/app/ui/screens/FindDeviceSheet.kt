/*
 * Shows a bottom sheet for locating a Bluetooth device by signal strength. A coroutine loop,
 * started in a DisposableEffect, copies BleService.proximityRSSI into currentRssi every 200 ms.
 * That value is mapped to a 0..1 proximity score, which drives the label, accent color, ring
 * alpha, dot pulse size and bar width. The same score sets how often a short beep plays. The ring
 * scales and opacities all come from one infinite transition, so they pulse in step, and the loop
 * is cancelled when the sheet leaves composition.
 */
package com.milerel.hiku.app.ui.screens

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.softGreen
import com.milerel.hiku.app.ui.theme.softOrange
import com.milerel.hiku.app.ui.theme.surfaceDark
import com.milerel.hiku.app.ui.theme.surfaceLight
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Linear map of RSSI onto 0..1 over a 60 dB window: clamp to [-95, -35], subtract -95, divide by
 * 60. For example, -65 gives 30/60 = 0.5, the initial -100 clamps to 0, and -20 clamps to 1.
 */
private fun rssiToProximity(rssi: Int): Float {
    val clamped = rssi.coerceIn(-95, -35)
    return (clamped - (-95)).toFloat() / ((-35 - (-95)).toFloat())
}

/**
 * Bands are tested top-down and the first match wins, so 0.5 fails the 0.55 test and lands in
 * "nearby"; the text comes from the t() lookup for that key.
 */
private fun proximityLabel(p: Float, lang: Boolean): String = when {
    p >= 0.80f -> t("very_close")
    p >= 0.55f -> t("close")
    p >= 0.30f -> t("nearby")
    else -> t("far")
}

/**
 * Uses the same thresholds as proximityLabel so the text and its color always name the same band;
 * change both together.
 */
private fun proximityColor(p: Float): Color = when {
    p >= 0.80f -> Color.Green
    p >= 0.55f -> softGreen
    p >= 0.30f -> softOrange
    else -> Color.Red
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindDeviceSheet(
    deviceName: String,
    deviceId: String,
    appState: AppState,
    dark: Boolean,
    onDismiss: () -> Unit
) {
    appState.language
    // Starts below the -95 clamp floor, so proximity is 0 until the first poll: the label reads
    // far, the rings are invisible and the bar shows only its minimum sliver.
    var currentRssi by remember { mutableIntStateOf(-100) }
    val proximity = rssiToProximity(currentRssi)
    val accentColor = proximityColor(proximity)
    val bg = if (dark) surfaceDark else surfaceLight

    // Ring animations
    val infinite = rememberInfiniteTransition(label = "findRings")

    // All six ring values use the same 1600 ms tween with Reverse, so they breathe in phase; outer
    // rings get a smaller scale swing and a lower opacity range.
    val ring1Scale by infinite.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring1Scale"
    )
    val ring1Opacity by infinite.animateFloat(
        initialValue = 0.50f,
        targetValue = 0.70f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring1Opacity"
    )
    val ring2Scale by infinite.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring2Scale"
    )
    val ring2Opacity by infinite.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.50f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring2Opacity"
    )
    val ring3Scale by infinite.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.10f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring3Scale"
    )
    // The dot pulse that follows has a target of 1 + proximity × 0.25, for example 1.25 at p = 1.
    // With Restart it grows over 300 ms and then snaps back, so the pulse gets larger as the
    // device gets closer.
    val ring3Opacity by infinite.animateFloat(
        initialValue = 0.20f,
        targetValue = 0.30f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring3Opacity"
    )

    // Center dot scale based on proximity
    val dotScale by infinite.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.0f + proximity * 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(300, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "dotScale"
    )

    // Proximity sound
    val context = LocalContext.current
    // Remembered so it survives recomposition; starting at 0 means the first beep plays as soon as
    // proximity exceeds 0.1.
    var lastSoundTime by remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the loop starts once when the sheet enters composition and is not
    // restarted by recompositions caused by its own currentRssi writes.
    DisposableEffect(Unit) {
        val job = scope.launch {
            while (true) {
                // Writing the state here is what recomposes the UI with the new reading; the loop
                // is the only source of RSSI updates for this sheet.
                currentRssi = BleService.proximityRSSI
                val p = rssiToProximity(currentRssi)
                // 0.1 corresponds to -95 + 6 = -89 dBm, so readings at -89 or weaker stay silent.
                if (p > 0.1f) {
                    // faster beeps closer: 2000ms far, 200ms close
                    val interval = ((1f - p) * 2000f).toLong().coerceIn(200, 2000)
                    // Interval examples: p = 0.5 gives 1000 ms, p = 0.15 gives 1700 ms, and p =
                    // 0.95 gives 100 ms, which is raised to the 200 ms floor.
                    val now = System.currentTimeMillis()
                    // The check runs only once per loop pass (200 ms plus any 80 ms beep), so
                    // actual spacing rounds up to the next pass.
                    if (now - lastSoundTime >= interval) {
                        try {
                            // A fresh generator is made for each beep on the notification stream
                            // at volume 60. Any exception from creating it or playing is swallowed
                            // so the polling loop keeps running.
                            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
                            try {
                                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
                                // Keeps the generator alive for the 80 ms tone before it is
                                // released; if the job is cancelled here, the finally block still
                                // releases it.
                                delay(80)
                            } finally {
                                tg.release()
                            }
                        } catch (_: Exception) {}
                        // Set even when the tone failed, so a failing generator is retried only
                        // after the next interval, not on every pass.
                        lastSoundTime = now
                    }
                }
                // Fixed poll period; this also limits how often currentRssi changes and recomposes
                // the sheet.
                delay(200)
            }
        }
        onDispose { job.cancel() }
    }

    // skipPartiallyExpanded opens the sheet straight to full height, so the radar and bar are
    // visible without dragging.
    AppModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        isDarkTheme = dark
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 12.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Device name
            Text(
                text = deviceName,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurface
            )

            Spacer(Modifier.height(4.dp))

            // Proximity label
            Text(
                text = proximityLabel(proximity, appState.isEnglish()),
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = accentColor
            )

            Spacer(Modifier.height(24.dp))

            // Radar/pulse circles
            Box(
                modifier = Modifier.size(240.dp),
                contentAlignment = Alignment.Center
            ) {
                // Reference circles (light gray, not animated)
                Box(Modifier.size(80.dp).border(0.5.dp, AppTheme.systemGray.copy(alpha = 0.3f), CircleShape))
                // Static circles at 80, 140 and 200 dp sit between the animated rings at 100, 160
                // and 220 dp. The animated rings get alpha = opacity × proximity, so at -95 dBm or
                // weaker only these static circles remain.
                Box(Modifier.size(140.dp).border(0.5.dp, AppTheme.systemGray.copy(alpha = 0.3f), CircleShape))
                Box(Modifier.size(200.dp).border(0.5.dp, AppTheme.systemGray.copy(alpha = 0.3f), CircleShape))

                // Animated rings, opacity scaled by proximity
                listOf(
                    Triple(ring1Scale, ring1Opacity, 100.dp),
                    Triple(ring2Scale, ring2Opacity, 160.dp),
                    Triple(ring3Scale, ring3Opacity, 220.dp)
                ).forEachIndexed { _, (scale, opacity, size) ->
                    Box(
                        modifier = Modifier
                            .size(size)
                            .graphicsLayer(
                                scaleX = scale,
                                scaleY = scale,
                                alpha = opacity * proximity
                            )
                            .border(2.dp, accentColor, CircleShape)
                    )
                }

                // Center dot
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(accentColor.copy(alpha = 0.15f))
                        .graphicsLayer(
                            scaleX = dotScale,
                            scaleY = dotScale
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Bluetooth,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = accentColor
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // Proximity bar
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AppTheme.systemGray.copy(alpha = 0.2f))
            ) {
                // Fill width is clamped to at least 5% so some color shows even at proximity 0.
                // The gradient is sized to the filled box, so even a short bar runs from red to
                // green.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(proximity.coerceIn(0.05f, 1f))
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(Color.Red, softOrange, Color.Yellow, Color.Green)
                            )
                        )
                )
            }

            // The label below shows the raw, unclamped reading, for example -100 dBm before the
            // first poll, even though proximity treats it as -95.
            Spacer(Modifier.height(8.dp))

            // RSSI value
            Text(
                text = "$currentRssi dBm",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            )
        }
    }
}
