/*
 * Builds one scanned-device entry as a rounded card: a theme-based background and hairline border,
 * an accent gradient layered on top, then a row with the product visual, the name and optional
 * serial, and a trailing status slot. The caller supplies all state, and loading or added each
 * turn off the click.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.ScannedDevice
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.cardDark
import com.milerel.hiku.app.ui.theme.cardLight
import com.milerel.hiku.app.ui.theme.primary

// Tappable card for a scanned device with its name, serial number and status.
@Composable
internal fun DeviceFoundCard(
    device: ScannedDevice,
    loading: Boolean,
    added: Boolean,
    highlighted: Boolean,
    dark: Boolean,
    onClick: () -> Unit
) {
    val cardBackground = if (dark) cardDark else cardLight
    val accent = primary
    val foreground = AppTheme.textPrimary(dark)
    // Clicks work only when neither flag is set, so loading=false with added=true gives
    // enabled=false and an added device can't be tapped again.
    val enabled = !loading && !added
    val shape = RoundedCornerShape(cardCornerRadius.dp)
    // The three stops fade the accent from left to right. Dark mode uses stronger alphas (0.24 to
    // 0.04) than light mode (0.16 to 0.025).
    val found = Brush.horizontalGradient(
        listOf(
            accent.copy(alpha = if (dark) 0.24f else 0.16f),
            accent.copy(alpha = if (dark) 0.12f else 0.08f),
            accent.copy(alpha = if (dark) 0.04f else 0.025f)
        )
    )
    // Remembered so one source survives recomposition; with indication = null below, taps show no
    // ripple.
    val clickWithoutIndication = remember { MutableInteractionSource() }
    // Clip comes before background and clickable so both the fill and the touch area follow the
    // rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(cardBackground)
            .border(0.5.dp, foreground.copy(alpha = if (dark) 0.1f else 0.08f), shape)
            .clickable(interactionSource = clickWithoutIndication, indication = null, enabled = enabled, onClick = onClick)
    ) {
        // matchParentSize sizes the gradient to the card without changing its measured size, and
        // drawing it before the Row keeps the content on top.
        Box(Modifier.matchParentSize().background(found))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SearchDeviceProductVisual(
                device.serialNumber,
                accent
            )
            // weight(1f) gives the text column whatever width is left between the visual and the
            // status slot.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(device.name, color = foreground, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                // A null, empty or whitespace-only serial shows no second line.
                device.serialNumber?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = foreground.copy(alpha = 0.45f), style = MaterialTheme.typography.labelSmall)
                }
            }
            when {
                loading -> CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                added -> Text(t("added"), color = foreground.copy(alpha = 0.45f), style = MaterialTheme.typography.labelSmall)
                else -> SFSymbolIcon("chevron.right", contentDescription = null, modifier = Modifier.size(16.dp), tint = foreground.copy(alpha = 0.3f))
            }
        }
    }
}
