/*
 * Shows a full-screen power-on page for one device. A tap sends a BLE power toggle and sets
 * waitingForPowerOn, which starts a LaunchedEffect. That effect polls the device session until it
 * reports power on, then resends the last saved dynamic lighting effect and calls onPowerOn. The
 * shown battery level and charging state come from the live entry in appState.devices when one
 * matches, otherwise from the arguments. The tap handler and the effect share the
 * waitingForPowerOn flag: once it is true, further taps are ignored. The remaining code draws
 * decoration driven by infinite transitions: a breathing background, a halo, three pulse rings and
 * twinkling stars.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.R
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.DeviceSession
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.softGreen
import kotlinx.coroutines.delay

@Composable
fun DeviceBootScreen(appState: AppState, deviceId: String, deviceName: String, isBluetooth: Boolean, battery: Int, charging: Boolean = false, onBack: () -> Unit, onPowerOn: () -> Unit) {
    appState.language; appState.isEnglish()
    // A device matches on either id or serialNumber, so deviceId may hold either value; when
    // nothing matches, the two values below fall back to the battery and charging parameters.
    val liveDevice = appState.devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId }
    val liveBattery = liveDevice?.battery ?: battery
    val liveCharging = liveDevice?.isCharging ?: charging

    val infiniteT = rememberInfiniteTransition(label = "breath")
    // Goes from 1 to 1.15 and back every 2 s; besides scaling, it multiplies the background
    // alphas, so the gradient stops swing between 0.5 and 0.575 and between 0.3 and 0.345.
    val breathScale = infiniteT.animateFloat(1f, 1.15f, infiniteRepeatable(tween(2000, easing = EaseInOut), RepeatMode.Reverse), "breathScale")
    // Halo scale swings from 0.8 to 1.2 over 8 s in each direction.
    val breathScale2 = infiniteT.animateFloat(0.8f, 1.2f, infiniteRepeatable(tween(8000, easing = EaseInOut), RepeatMode.Reverse), "haloScale")

    val transition2 = rememberInfiniteTransition(label = "p0")
    val transition3 = rememberInfiniteTransition(label = "p1")
    val transitionB = rememberInfiniteTransition(label = "p2")
    // Each ring grows from 1x to 2.6x while fading from 0.5 to 0 alpha. delayMillis is part of
    // every repeated iteration, so the ring periods are 2400, 3300 and 4200 ms, and the gaps
    // between rings change over time.
    val pulseScale0 = transition2.animateFloat(1f, 2.6f, infiniteRepeatable(tween(2400, easing = EaseOut), RepeatMode.Restart), "ps0")
    val pulseAlpha0 = transition2.animateFloat(0.5f, 0f, infiniteRepeatable(tween(2400, easing = EaseOut), RepeatMode.Restart), "pa0")
    val pulseScale1 = transition3.animateFloat(1f, 2.6f, infiniteRepeatable(tween(2400, delayMillis = 900, easing = EaseOut), RepeatMode.Restart), "ps1")
    val pulseAlpha1 = transition3.animateFloat(0.5f, 0f, infiniteRepeatable(tween(2400, delayMillis = 900, easing = EaseOut), RepeatMode.Restart), "pa1")
    val pulseScale2 = transitionB.animateFloat(1f, 2.6f, infiniteRepeatable(tween(2400, delayMillis = 1800, easing = EaseOut), RepeatMode.Restart), "ps2")
    val pulseAlpha2 = transitionB.animateFloat(0.5f, 0f, infiniteRepeatable(tween(2400, delayMillis = 1800, easing = EaseOut), RepeatMode.Restart), "pa2")

    // Target scale for the power button, set by the press handler; animateFloatAsState below eases
    // toward it over 150 ms.
    val btnScale = remember { mutableStateOf(1f) }
    val btnScAnim = animateFloatAsState(btnScale.value, animationSpec = tween(150), label = "btn")

    // After sending power-on, wait for session.powerState to become ON, then apply saved dynamic mode
    var waitingForPowerOn by remember { mutableStateOf(false) }
    // Keyed on the flag, so the effect restarts when it changes; on first composition it is false
    // and the body returns at once.
    LaunchedEffect(waitingForPowerOn) {
        if (!waitingForPowerOn) return@LaunchedEffect
        // Polls every 200 ms for up to 5 s, about 25 checks. On timeout, onPowerOn is still called
        // but no mode is restored.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            val sess = resolveSession(deviceId, appState)
            // A powerState of 1 is treated as on; a null session just waits for the next poll.
            if (sess?.powerState == 1) {
                val params = loadDeviceParams(deviceId)
                val savedId = params.lastDynamicId
                // An unknown saved id falls back to the first effect, while mp is still looked up
                // by the saved id, so it may be a default ModeParams.
                val idx = dynamicEffects.indexOfFirst { it.id == savedId }.let { if (it < 0) 0 else it }
                val mp = params.dynamicModes[savedId] ?: ModeParams()
                // getOrNull returns null only when dynamicEffects is empty; then the device is
                // left as is and the screen moves on.
                val effect = dynamicEffects.getOrNull(idx) ?: run { onPowerOn(); return@LaunchedEffect }
                delay(100)
                // Both indices are clamped to 0..4, so a stored 7 becomes 4 and a stored -1
                // becomes 0.
                val slotSafe = mp.selectedColorIndex.coerceIn(0, 4)
                val groupSafe = mp.colorGroup.coerceIn(0, 4)
                // The color list is written only for multi-color effects and is cut to colorCount
                // entries.
                if (effect.colorType.colorCount > 1) {
                    val colors = effect.colorsForSlot(groupSafe, params.presetColors).take(effect.colorType.colorCount)
                    BleService.setColors(colors, deviceId)
                }
                delay(100)
                // If colorHexes is shorter than slotSafe + 1, pure red 0xFF0000 is used.
                val chosen = mp.colorHexes.getOrElse(slotSafe) { 0xFF0000 }
                // Eight-byte command: effect id; speed clamped to 1..20; brightness percent scaled
                // to 0..255 (50 gives 127); ratio times 100 clamped to 1..255 (0.5 gives 50); the
                // chosen color split into R, G, B (0x12AB34 gives 0x12, 0xAB, 0x34); direction
                // clamped to 0..5.
                val payload = byteArrayOf(
                    effect.id.toByte(),
                    mp.speed.toInt().coerceIn(1, 20).toByte(),
                    (mp.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255).toByte(),
                    (mp.ratio * 100.0).toInt().coerceIn(1, 255).toByte(),
                    ((chosen shr 16) and 0xFF).toByte(),
                    ((chosen shr 8) and 0xFF).toByte(),
                    (chosen and 0xFF).toByte(),
                    mp.direction.coerceIn(0, 5).toByte(),
                )
                BleService.writeCommandToDevice(payload, deviceId)
                onPowerOn()
                return@LaunchedEffect
            }
            delay(200)
        }
        onPowerOn()
    }

    // Twenty stars, each with an x and a y fraction in 0..1 (steps of 0.01), a size of 0.8 to 2.4
    // dp and a twinkle period of 800 to 1800 ms. remember keeps them fixed across recompositions.
    val stars = remember { (0 until 20).map { Triple((0..100).random() / 100f, (0..100).random() / 100f, ((8..24).random() / 10f) to (800..1800).random()) } }

    Box(Modifier.fillMaxSize().background(Color(0xFF050507))) {
        // Breathing background gradient
        Box(Modifier.fillMaxSize().background(Brush.radialGradient(
            colors = listOf(Color(0xFF1A1A2E).copy(alpha = breathScale.value * 0.5f), Color(0xFF0F0F1C).copy(alpha = breathScale.value * 0.3f), Color.Transparent)
        )))

        // Twinkling stars
        val density = LocalDensity.current
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Constraints are in pixels; each star's fraction of width and height is turned into a
            // dp offset through density.
            val w = constraints.maxWidth.toFloat(); val h = constraints.maxHeight.toFloat()
            stars.forEach { (sx, sy, sd) ->
                val st = rememberInfiniteTransition(label = "star_${sd.second}")
                // Each star gets its own transition, fading between 0.1 and 0.8 alpha over its own
                // period.
                val sa = st.animateFloat(0.1f, 0.8f, infiniteRepeatable(tween(sd.second, easing = FastOutSlowInEasing), RepeatMode.Reverse), "star_alpha")
                Box(Modifier.size(sd.first.dp).offset(x = with(density) { (sx * w).toDp() }, y = with(density) { (sy * h).toDp() })
                    .clip(CircleShape).background(Color.White.copy(alpha = sa.value)))
            }
        }

        // Ambient white halo behind button
        Box(Modifier.align(Alignment.Center).size(320.dp).scale(breathScale2.value).background(
            Brush.radialGradient(listOf(Color.White.copy(alpha = 0.025f), Color.Transparent)), CircleShape))

        // Pulse waves (3 rings, staggered)
        Box(Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) {
            // Each ring is a Canvas scaled by its pulse scale s and tinted with its fading alpha
            // a; the list order only sets drawing order.
            listOf(pulseScale0.value to pulseAlpha0.value, pulseScale1.value to pulseAlpha1.value, pulseScale2.value to pulseAlpha2.value).forEachIndexed { _, (s, a) ->
                Canvas(Modifier.size(180.dp).scale(s)) {
                    val r = size.minDimension / 2f; val cx = size.width / 2f; val cy = size.height / 2f
                    // Gradient stops fall at 0.44 and 0.89 of the radius, with the peak between
                    // them at 0.665. This leaves a transparent centre and edge and a soft band in
                    // between; at a = 0.5 the peak alpha is 0.175.
                    val innerR = r * 0.44f
                    val outerR = r * 0.89f
                    val brush = Brush.radialGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent, (innerR / r) to Color.Transparent,
                            ((innerR + outerR) / 2f / r) to Color(0xFF7C3AED).copy(alpha = a * 0.35f),
                            (outerR / r) to Color(0xFF4F46E5).copy(alpha = a * 0.15f),
                            1f to Color.Transparent
                        ), center = Offset(cx, cy), radius = r
                    )
                    drawCircle(brush, radius = r, center = Offset(cx, cy))
                }
            }

            // Power button
            Box(Modifier.size(180.dp).scale(btnScAnim.value)
                .clip(CircleShape).background(Brush.verticalGradient(listOf(Color(0xFF4F46E5), Color(0xFF7C3AED), Color(0xFFEC4899))))
                .pointerInput(Unit) {
                    // onPress shrinks the button to 0.9 until the finger lifts or the gesture is
                    // cancelled. onTap marks the device as active, sends the toggle and then sets
                    // the flag that starts the polling effect; taps made while the flag is set do
                    // nothing.
                    detectTapGestures(onPress = {
                        btnScale.value = 0.9f; tryAwaitRelease(); btnScale.value = 1f
                    }, onTap = { if (!waitingForPowerOn) { BleService.setActiveDeviceId(deviceId); BleService.sendPowerToggle(deviceId); waitingForPowerOn = true } })
                }, contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.PowerSettingsNew, null, Modifier.size(60.dp), tint = Color.White)
                    Text(t("power_on"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        // Back button
        Box(Modifier.align(Alignment.TopStart).statusBarsPadding()
            .padding(start = 12.dp, top = 8.dp).size(36.dp).clip(CircleShape)
            .background(Color.White.copy(alpha = 0.12f)).border(0.5.dp, Color.White.copy(alpha = 0.3f), CircleShape)
            .clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            SFSymbolIcon("chevron.left", null, Modifier.size(20.dp), Color.White)
        }

        // Device info
        Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.clip(CircleShape).background(Color.White.copy(alpha = 0.06f))
                    .border(0.5.dp, Color.White.copy(alpha = 0.12f), CircleShape)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // Name, link icon, status and battery, separated by small 3 dp dots.
                Text(deviceName, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                Box(Modifier.size(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f)))
                Icon(if (isBluetooth) Icons.Default.Bluetooth else Icons.Default.Wifi, null, Modifier.size(12.dp), tint = Color(0xFF3B82F6))
                Text(t("connected"), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                Box(Modifier.size(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f)))

                // Battery with charging indicator
                val bIcon = when {
                    // Thresholds are checked from the top, so 70 fails 75 but passes 60 and gets
                    // ic_battery_5; 0 or a negative value gets ic_battery_0.
                    liveBattery >= 100 -> R.drawable.ic_battery_full
                    liveBattery >= 88 -> R.drawable.ic_battery_7
                    liveBattery >= 75 -> R.drawable.ic_battery_6
                    liveBattery >= 60 -> R.drawable.ic_battery_5
                    liveBattery >= 44 -> R.drawable.ic_battery_4
                    liveBattery >= 33 -> R.drawable.ic_battery_3
                    liveBattery >= 22 -> R.drawable.ic_battery_2
                    liveBattery > 0 -> R.drawable.ic_battery_1; else -> R.drawable.ic_battery_0
                }
                Box(contentAlignment = Alignment.Center) {
                    // While charging, the battery turns green and a small bolt is drawn over its
                    // centre.
                    Icon(painterResource(bIcon), null, Modifier.size(16.dp),
                        tint = if (liveCharging) softGreen else Color.White.copy(alpha = 0.7f))
                    if (liveCharging) {
                        Icon(Icons.Default.Bolt, null,
                            Modifier.size(8.dp), tint = Color.White)
                    }
                }
                // Shows the raw value, so it is not clamped to 0..100.
                Text("$liveBattery%", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            }
            Text(deviceId, color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
        }
    }
}

/**
 * The session keyed directly by deviceId wins; otherwise the device's BLE UUID is used as the key
 * into BleService.sessions.
 */
private fun resolveSession(deviceId: String, appState: AppState): DeviceSession? {
    BleService.sessionFor(deviceId)?.let { return it }
    // Same id-or-serialNumber match as the screen uses for live battery data.
    val dev = appState.devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId }
    // A missing device or a blank bleUuid returns null, and the polling loop keeps waiting until
    // its deadline.
    val uuid = dev?.bleUuid?.takeIf { it.isNotBlank() } ?: return null
    return BleService.sessions[uuid]
}
