/*
 * Shows a bottom sheet that lists a group's device serials, each with a connected or offline
 * label, and lets the user swipe a row to hand it to groupDeviceSwipeToDismiss. Connection state
 * comes from a map filled once per serial list by looking up each entry in appState.devices and
 * asking BleService for that device's session. Each row's swipe state and its callback are keyed
 * by the serial list and row index, so a changed list builds fresh states.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.SurfaceDark
import com.milerel.hiku.app.ui.theme.SurfaceLight

/** Lists the devices of a group; each row sits in a SwipeToDismissBox. */
@Composable
fun GroupDeviceListSheet(
    appState: AppState, dark: Boolean, groupId: String, groupName: String,
    groupDeviceSerials: List<String>, onSerialsChange: (List<String>) -> Unit, onDismiss: () -> Unit
) {
    val english = appState.isEnglish()
    val bg = if (dark) SurfaceDark else SurfaceLight
    val cardBg = AppTheme.cardBg(dark)
    val textP = AppTheme.textPrimary(dark)
    val coroutineScope = rememberCoroutineScope()

    // 收集一次 isReady
    val readyMap = remember(groupDeviceSerials) {
        // Each entry is true only if a device matches and its BLE session exists and reports
        // isReady; an unmatched serial or a missing session gives false. The map is rebuilt only
        // when groupDeviceSerials changes, so the labels show the state at that moment.
        mutableStateMapOf<String, Boolean>().apply {
            groupDeviceSerials.forEach { serial ->
                val d = appState.devices.firstOrNull { it.serialNumber == serial || it.id == serial }
                put(serial, if (d != null) BleService.sessionFor(d.id)?.isReady == true else false)
            }
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (english) "Devices" else "设备清单",
                style = MaterialTheme.typography.titleMedium, color = textP, modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onDismiss) {
                Text(if (english) "Close" else "关闭")
            }
        }

        // An empty list shows a dimmed placeholder instead of the rounded card, so no empty card
        // is drawn.
        if (groupDeviceSerials.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                Text(if (english) "No devices in group" else "群组内暂无设备", color = textP.copy(alpha = 0.5f))
            }
        } else {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardBg)) {
                groupDeviceSerials.forEachIndexed { idx, serial ->
                    val device = appState.devices.firstOrNull { it.serialNumber == serial || it.id == serial }
                    val ready = readyMap[serial] == true
                    // Keying on the list and index gives each row a new state whenever the list
                    // changes, so a dismissed state is not carried over to the row that shifts
                    // into that index.
                    val dismissState = key(groupDeviceSerials, idx) { rememberSwipeToDismissBoxState(
                        confirmValueChange = remember(groupDeviceSerials, idx, onSerialsChange, coroutineScope, groupId, groupName) {
                            { value -> groupDeviceSwipeToDismiss(groupDeviceSerials, onSerialsChange, coroutineScope, idx, groupId, groupName, value) }
                        }
                    ) }
                    // Only end-to-start swipes are enabled; the error-coloured box shows behind
                    // the row as it slides.
                    SwipeToDismissBox(
                        state = dismissState,
                        enableDismissFromStartToEnd = false,
                        enableDismissFromEndToStart = true,
                        backgroundContent = {
                            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.error))
                        }
                    ) {
                        Row(
                            Modifier.fillMaxWidth().background(cardBg).padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows the matched device's serialNumber, or the raw list entry when
                            // no device matches, for example an id that is not in
                            // appState.devices.
                            Text(device?.serialNumber ?: serial, color = textP, modifier = Modifier.weight(1f))
                            // Connected follows the snapshot in readyMap; a device found only by
                            // id still gets its label.
                            Text(
                                if (ready) (if (english) "Connected" else "已连接") else (if (english) "Offline" else "未连接"),
                                color = textP.copy(alpha = 0.6f)
                            )
                        }
                    }
                    // Dividers go only between rows: with three serials, lastIndex is 2, so
                    // dividers follow rows 0 and 1.
                    if (idx < groupDeviceSerials.lastIndex)
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp)
                }
            }
        }
    }
}
