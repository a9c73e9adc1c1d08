/*
 * Shows a modal full-screen takeover while a Bluetooth device connects: three pulsing rings, a
 * status line, and Retry and optional Exit buttons after a failure. Three LaunchedEffects drive
 * it. One starts a connection on each attempt. One runs a 30-second timeout that switches to the
 * error state and cancels the control reconnect. One waits for readiness to hold for 300 ms, then
 * calls onDismiss and onConnected. The attempt counter, error flag and handled guard are keyed on
 * device.id, so a new device resets all three. ringState turns one shared 2.4 s animation into a
 * per-ring scale and alpha by phase offset.
 */
package com.milerel.hiku.app.ui.screens

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.AppearanceMode
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.R
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.ControlReconnectRules
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.ble.OTAState
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.softRed
import kotlinx.coroutines.delay
import kotlin.math.pow

@Composable
fun ConnectingScreen(
    appState: AppState,
    device: DeviceModel,
    onConnected: () -> Unit,
    onDismiss: () -> Unit,
    skipAutoConnect: Boolean = false,
    onExit: (() -> Unit)? = null,
    showRing: Boolean = true,
    controlReconnect: Boolean = false,
) {
    // Read so the screen recomposes when the language changes
    appState.language
    // Passed to BleService when a connection is started.
    val context = LocalContext.current
    // Zero means the first, automatic attempt; each Retry increments it, which restarts both keyed
    // effects.
    val connectAttempt = remember(device.id) { mutableIntStateOf(0) }
    val showError = remember(device.id) { mutableStateOf(false) }
    // Guards against reporting the connection twice; it is set by auto-dismiss and by Exit, and
    // cleared at the start of every attempt.
    val handledConnection = remember(device.id) { mutableStateOf(false) }

    // Evaluated on each recomposition; the effects keyed on it restart only when a recomposition
    // observes a different value.
    val isConnected = BleService.isDeviceReady(device)
    // OTA counts as in progress when the service is active or its state is anything other than
    // Idle; while true, the timeout does not run.
    val isOTAInProgress = OTAService.isActive() || OTAService.state !is OTAState.Idle
    val accent = if (showError.value) softRed else primary

    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val progress = infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2400, easing = LinearEasing)),
        label = "t",
    )
    // Offsets of 0, 0.33 and 0.66 keep the rings about a third of a cycle apart; at progress 0.5
    // they sample phases 0.5, 0.83 and 0.16.
    val (scale0, alpha0) = ringState(progress, 0f)
    val (scale1, alpha1) = ringState(progress, 0.33f)
    val (scale2, alpha2) = ringState(progress, 0.66f)

    // With skipAutoConnect, the first pass (attempt 0) only clears the flags and starts nothing,
    // so the first connection waits for Retry. The connectForControl flag is true only for
    // retries.
    LaunchedEffect(device.id, connectAttempt.intValue) {
        showError.value = false
        handledConnection.value = false
        if (!skipAutoConnect || connectAttempt.intValue > 0) {
            if (controlReconnect) {
                BleService.connectForControl(context, device, connectAttempt.intValue > 0)
            } else {
                BleService.connect(context, device)
            }
        }
    }

    // Restarts whenever readiness or OTA status changes, so the 30 s window is measured from the
    // latest change; a key change during the delay cancels it without showing an error.
    LaunchedEffect(device.id, connectAttempt.intValue, isConnected, isOTAInProgress) {
        if (isConnected || isOTAInProgress) return@LaunchedEffect
        val startedAt = SystemClock.elapsedRealtime()
        // After waiting, it passes live readiness and OTA status rather than the captured values,
        // plus the start and current times, to ControlReconnectRules.expired.
        delay(30_000)
        if (
            ControlReconnectRules.expired(
                startedAt,
                SystemClock.elapsedRealtime(),
                BleService.isDeviceReady(device),
                OTAService.isActive() || OTAService.state !is OTAState.Idle,
            )
        ) {
            // Switches the accent to softRed and shows the Retry row; the pending control
            // reconnect for this device is cancelled.
            showError.value = true
            BleService.cancelControlReconnect(device.id)
        }
    }

    // Auto-dismiss only after readiness persists briefly.
    LaunchedEffect(isConnected) {
        // Keyed only on isConnected, so a drop and return of readiness restarts this effect; the
        // handled flag stops a second dispatch.
        if (!isConnected || handledConnection.value) return@LaunchedEffect
        delay(300)
        // Re-checks after the 300 ms wait: readiness that did not last, or an Exit pressed
        // meanwhile, ends the effect without dismissing.
        if (!BleService.isDeviceReady(device) || handledConnection.value) return@LaunchedEffect
        handledConnection.value = true
        // onDismiss always runs before onConnected.
        onDismiss()
        onConnected()
    }

    // DARK forces the dark theme; SYSTEM follows the device setting; any other mode counts as
    // light.
    val isDarkTheme = appState.appearanceMode == AppearanceMode.DARK ||
        (appState.appearanceMode == AppearanceMode.SYSTEM && isSystemInDarkTheme())
    // Consume clicks reaching the full-screen scrim so the connection takeover
    // remains modal while progress or an error message is visible.
    val scrimInteractionSource = remember { MutableInteractionSource() }
    // The empty, indication-free click handler swallows taps on the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = scrimInteractionSource,
                indication = null,
                onClick = {},
            ),
    ) {
    // Bottom sheet handle bar
    if (showRing) {
        // The handle bar is drawn only when showRing is true.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .align(Alignment.TopCenter),
            contentAlignment = Alignment.Center,
        ) {
            // A higher alpha on dark themes (0.34 vs 0.22) keeps the bar visible against the
            // darker surface.
            Box(
                modifier = Modifier
                    .size(36.dp, 4.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = if (isDarkTheme) 0.34f else 0.22f)),
            )
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pulsing rings
        Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
            // Ring sizes pair by index with the scale and alpha triples computed above.
            listOf(60.dp, 100.dp, 140.dp).forEachIndexed { i, ringSize ->
                val scale = listOf(scale0, scale1, scale2)[i]
                // ringState's alpha of 0.2–0.6 is scaled by 0.6 at the border, so visible border
                // alpha spans 0.12–0.36.
                val alpha = listOf(alpha0, alpha1, alpha2)[i]
                Box(
                    modifier = Modifier
                        .size(ringSize)
                        .scale(scale)
                        .clip(CircleShape)
                        .border(2.dp, accent.copy(alpha = alpha * 0.6f), CircleShape),
                )
            }
            // Inner icon circle
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_bluetooth_search),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accent,
                )
            }
        }

        if (showError.value) {
            // The localized format string receives the device name as its single argument.
            Text(String.format(t("connection_failed_format"), device.name), color = softRed, fontSize = 15.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(primary)
                    .clickable {
                        // Bumping the counter restarts both keyed effects, which clears the error
                        // and starts a new connection.
                        connectAttempt.intValue++
                    }
                    .padding(horizontal = 24.dp, vertical = 8.dp),
            ) {
                Text(
                    t("retry"),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Exit button
            if (onExit != null) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable {
                            // Marking the connection handled stops auto-dismiss from calling
                            // onConnected if the device becomes ready now. onExit runs 300 ms
                            // after onDismiss on the main looper.
                            handledConnection.value = true
                            BleService.cancelControlReconnect(device.id)
                            onDismiss()
                            Handler(Looper.getMainLooper()).postDelayed({ onExit() }, 300)
                        }
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                ) {
                    Text(
                        t("exit"),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            } // close Row
        } else {
            // This text shows whenever there is no error, including before the first attempt when
            // auto-connect is skipped.
            Text(String.format(t("connecting_device_format"), device.name), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        }
    }
    } // close outer Box with scrim
}

/**
 * Compute ring scale and alpha from a triangle wave eased in and out.
 * Scale: 0.85 → 1.15
 * Alpha: 0.2 → 0.6
 */
private fun ringState(
    t: State<Float>,
    phaseOffset: Float,
): Pair<Float, Float> {
    // Wraps the phase to 0–1, folds it at 0.5 and doubles it into a 0→1→0 triangle; phases 0.25
    // and 0.75 both give 0.5, and 0.5 gives 1.
    val eased = ((t.value + phaseOffset) % 1f).let {
        if (it < 0.5f) it else 1f - it
    }.times(2f)
    // Quadratic ease-in-out
    val alphaProgress = if (eased < 0.5f) 2f * eased * eased
    else 1f - (-2f * eased + 2f).pow(2) / 2f
    // Both outputs follow the same eased value: at alphaProgress 0.5, scale is 1.0 and alpha is
    // 0.4. For the ease, eased 0.25 gives 0.125 and eased 0.75 gives 1 − 0.5²/2 = 0.875.
    return Pair(
        0.85f + 0.3f * alphaProgress,
        0.2f + 0.4f * alphaProgress,
    )
}
