package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.ble.ScannedDevice
import com.milerel.hiku.app.ui.components.SFSymbolIcon

/** The found light's picture: its symbol in the accent colour, stronger when selected or highlighted. */
@Composable
internal fun SearchDeviceProductVisual(
    serial: String?,
    color: Color,
    isSelected: Boolean = false,
    isHighlighted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .background(color.copy(alpha = if (isSelected || isHighlighted) 0.22f else 0.12f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        SFSymbolIcon("lightbulb.fill", serial, Modifier.size(26.dp), color)
    }
}

/** A row of the list layout: a found device; the one being connected shows loading. */
@Composable
internal fun ListSearchDeviceItem(device: ScannedDevice, query: String, isHighlighted: Boolean, isCompact: Boolean, onConnect: (ScannedDevice) -> Unit) =
    DeviceFoundCard(device, query == device.bleUuid, false, isHighlighted, MaterialTheme.colorScheme.background.luminance() < 0.5f) { onConnect(device) }

/** A row of the list layout: a device in bootloader mode. */
@Composable
internal fun ListSearchBleItem(device: ScannedDevice, query: String, isHighlighted: Boolean, isCompact: Boolean, onConnect: (ScannedDevice) -> Unit) =
    BootloaderFoundCard(device, query == device.bleUuid, isHighlighted, MaterialTheme.colorScheme.background.luminance() < 0.5f) { onConnect(device) }
