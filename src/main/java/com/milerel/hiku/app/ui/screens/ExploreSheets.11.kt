/*
 * Provides small Compose helpers for the explore sheets and a function that sends a shared mode to
 * a BLE device as a live preview. SwipeToDelete wraps content so that only an end-to-start swipe
 * deletes, and MidDot draws a faint separator. sendPreview sets the active device, picks a start
 * color, scales brightness and ratio into byte ranges, sends one preview command, and for gradient
 * effects follows it with the palette.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme.softRed

@Composable
fun SwipeToDelete(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // Only an EndToStart target calls onDelete and is accepted; any other target is refused, so
    // the row springs back.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) { onDelete(); true } else false
        },
    )
    // The red background and trash icon show only while the swipe moves end to start; otherwise
    // the background stays transparent.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            val isActive = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart
            Box(
                modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp).clip(RoundedCornerShape(16.dp))
                    .background(if (isActive) softRed else Color.Transparent)
                    .padding(end = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                if (isActive) SFSymbolIcon("trash.fill", null, Modifier.size(22.dp), MaterialTheme.colorScheme.onError)
            }
        },
        content = { content() },
    )
}

@Composable
internal fun MidDot() {
    Text("·", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.30f), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
}

internal fun sendPreview(mode: SharedMode, deviceId: String) {
    BleService.activeDeviceId = deviceId
    val config = dynamicEffects.find { it.id == mode.modeIndex }
    // A modeIndex with no matching effect counts as single-color.
    val isGradient = config != null && config.colorType != EffectColorType.SINGLE
    val colors = mode.paletteHexes
    // Gradients start from the first palette color, while single-color modes use
    // selectedColorIndex when it is in range; an empty palette falls back to 0xFF0000.
    val firstColor = if (isGradient) colors.firstOrNull() ?: 0xFF0000 else {
        if (mode.selectedColorIndex >= 0 && mode.selectedColorIndex < colors.size) colors[mode.selectedColorIndex]
        else colors.firstOrNull() ?: 0xFF0000
    }
    // Speed is only clamped to 1..20, not scaled.
    val speed255 = (mode.speed.coerceIn(1, 20))
    // Brightness is a percentage mapped to 0..255, so 50 gives 127.5, which truncates to 127.
    val bri255 = ((mode.brightness * 255.0 / 100.0).toInt()).coerceIn(0, 255)
    // A ratio of 0.5 becomes 50, and the color splits into bytes, so 0x12AB34 gives 0x12, 0xAB and
    // 0x34.
    BleService.sendPreviewCommand(mode.modeIndex, speed255, bri255, (mode.ratio * 100.0).toInt().coerceIn(1, 255),
        (firstColor shr 16) and 0xFF, (firstColor shr 8) and 0xFF, firstColor and 0xFF, mode.direction and 0xFF, deviceId)
    // The palette is sent only for gradients with at least two colors, and at most the first
    // seven.
    if (isGradient && colors.size > 1) {
        BleService.setColors(colors.take(7).map { Triple((it shr 16) and 0xFF, (it shr 8) and 0xFF, it and 0xFF) }, deviceId)
    }
}
