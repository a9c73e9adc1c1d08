/*
 * Renders a full-width tappable card for a scanned device that needs firmware recovery, with an
 * orange gradient laid over the theme's card color. The card shows a product visual, a localized
 * heading, the serial number or else the device address, and either a spinner or a warning icon
 * chosen by isLoading. Taps reach onClick only while isLoading is false.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.ScannedDevice
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.cardDark
import com.milerel.hiku.app.ui.theme.cardLight
import com.milerel.hiku.app.ui.theme.softOrange

// Warning card shown for a device that needs firmware recovery.
@Composable
internal fun BootloaderFoundCard(
    device: ScannedDevice,
    isLoading: Boolean,
    isSelected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit
) {
    // One shape is shared by clip and border so the outline follows the same rounded corners as
    // the clipped background.
    val shape = RoundedCornerShape(cardCornerRadius.dp)
    val baseCardColor = if (isDark) cardDark else cardLight
    // The gradient fades left to right, and dark mode uses stronger alphas (0.24 to 0.04 versus
    // 0.16 to 0.025) so the tint stays visible on the darker base color.
    val warningBrush =
        Brush.horizontalGradient(
            colors = listOf(
                softOrange.copy(alpha = if (isDark) 0.24f else 0.16f),
                softOrange.copy(alpha = if (isDark) 0.12f else 0.08f),
                softOrange.copy(alpha = if (isDark) 0.04f else 0.025f)
            )
        )
    // Clip comes before background and clickable so both the fill and the ripple stay inside the
    // rounded corners. Clicks are disabled while loading, so repeated taps cannot call onClick
    // during an operation.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(baseCardColor)
            .border(1.dp, softOrange.copy(alpha = 0.35f), shape)
            .clickable(enabled = !isLoading) { onClick() }
    ) {
        // matchParentSize makes this overlay take the Box's size without affecting its
        // measurement, so the gradient covers whatever height the Row sets.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(warningBrush)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SearchDeviceProductVisual(
                serial = device.serialNumber,
                color = softOrange
            )

            // weight(1f) gives the text column all remaining width, which pushes the trailing
            // indicator to the card's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = t("device_needs_firmware_recovery"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold
                )
                // When serialNumber is null, the Bluetooth address from device.device is shown
                // instead.
                Text(
                    text = device.serialNumber ?: device.device.address,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 12.sp
                )
            }

            // The spinner replaces the warning icon in the same slot, in the same color and at
            // nearly the same size (20 versus 22 dp).
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = softOrange,
                    strokeWidth = 2.dp
                )
            } else {
                // With a null contentDescription, accessibility services treat the icon as
                // decorative, and the heading text carries the meaning.
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = softOrange
                )
            }
        }
    }
}
