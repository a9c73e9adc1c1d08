/*
 * Shows the device-search list state: a radar animation near the top and, overlapping it, a
 * scrolling list of two groups of scanned devices ending in blank space. Each group has its own
 * row composable, and every row gets the same query, highlight and compact flags and hands taps to
 * a callback from the caller.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.ble.ScannedDevice

@Composable
internal fun ListSearchContent(
    devices: List<ScannedDevice>,
    bleDevices: List<ScannedDevice>,
    query: String,
    isHighlighted: Boolean,
    isCompact: Boolean,
    onDeviceClick: (ScannedDevice) -> Unit,
    onBleDeviceClick: (ScannedDevice) -> Unit,
) {
    // The outer Box stacks its children in the same space, so the list does not follow the radar
    // in layout; only its fixed top padding keeps it clear of the radar.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(top = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            RadarAnimation()
        }
        // The list starts below the radar animation.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 270.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by device address, and keys must be unique across both item groups,
            // or the LazyColumn throws.
            items(
                count = devices.size,
                key = { index -> devices[index].device.address },
            ) { index ->
                ListSearchDeviceItem(
                    device = devices[index],
                    query = query,
                    isHighlighted = isHighlighted,
                    isCompact = isCompact,
                    onConnect = onBleDeviceClick,
                )
            }
            // The key joins two fields, so serial "A1" with UUID "u9" gives "A1_u9"; two entries
            // with the same pair would collide.
            items(
                count = bleDevices.size,
                key = { index -> "${bleDevices[index].serialNumber}_${bleDevices[index].bleUuid}" },
            ) { index ->
                ListSearchBleItem(
                    device = bleDevices[index],
                    query = query,
                    isHighlighted = isHighlighted,
                    isCompact = isCompact,
                    onConnect = onDeviceClick,
                )
            }
            // The 80dp trailing spacer lets the last row scroll up past the bottom edge of the
            // list.
            item { Spacer(Modifier.size(80.dp)) }
        }
    }
}
