/*
 * Renders one scanned device in a lazy list as a card that can be selected. Selection lives in a
 * set of ids held in the caller's MutableState, and each tap toggles this device's id in that set.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.milerel.hiku.app.ble.ScannedDevice

@Composable
internal fun LazyItemScope.DeviceListItem(
    display: List<ScannedDevice>,
    index: Int,
    selected: MutableState<Set<String>>,
    isDark: Boolean
) {
    val device = display[index]
    // Selection is keyed by serial number, falling back to the device id.
    val id = device.serialNumber ?: device.id
    val isSelected = id in selected.value
    Box(modifier = Modifier.scrollEntrance()) {
        ShipCard(device, isDark, isSelected) {
            // A new set is assigned to the state rather than changed in place, so Compose sees the
            // change. Devices that share an id toggle together.
            selected.value = if (isSelected) selected.value - id else selected.value + id
        }
    }
}
