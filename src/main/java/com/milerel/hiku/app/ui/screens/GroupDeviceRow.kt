/*
 * Draws one device row in a group list: the name, falling back to the serial, sits over a faded
 * serial line. On the right is a green check when the caller says the device is connected,
 * otherwise a reconnect button that finds the device in app state and hands it to the BLE service.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.softGreen

@Composable
internal fun GroupDeviceRow(
    cardBg: Color, isConnected: Boolean, appState: AppState,
    serial: String, device: DeviceModel?,
    textColor: Color, isEn: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(cardBg).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 优先显示设备名称，序列号作为补充信息小字显示
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // With no DeviceModel the first line shows the serial, so both lines read the same
            // text.
            val displayName = device?.name ?: serial
            Text(
                text = displayName,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1
            )
            // This line has no maxLines, so a long serial can wrap while the name above stays cut
            // to one line.
            Text(
                text = serial,
                color = textColor.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Connection state comes only from the caller's flag; the row never reads it from the
        // device.
        if (isConnected) {
            SFSymbolIcon("checkmark.circle.fill", null, modifier = Modifier.size(22.dp), tint = softGreen)
        } else {
            // The lookup runs at click time against appState.devices and matches the serial
            // against either serialNumber or id, so the first device hit either way is used, and
            // with no match the tap does nothing.
            TextButton(onClick = {
                val dev = appState.devices.find { it.serialNumber == serial || it.id == serial }
                if (dev != null) {
                    BleService.reconnectIfNeeded(dev)
                }
            }) {
                // isEn picks English; any other setting shows the Chinese label.
                Text(text = if (isEn) "Reconnect" else "重连", color = primary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
