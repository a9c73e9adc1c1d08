/*
 * Group setup in one sheet that switches from device selection to group view once group is set.
 * Creating a group makes it on the server, syncs the checked serials, adds it to appState and
 * builds an invite QR from its id. Joining takes a group id from the QR scanner, joins with the
 * checked serials, fetches the members and reloads the account's groups. Devices are keyed by
 * serial number, or by id when the serial is blank. The account's groups are listed at the end,
 * each with a delete button.
 */
package com.milerel.hiku.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.QRScanSheet
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.primary
import kotlinx.coroutines.launch

/**
 * Device group setup: the master creates a group from the checked devices and shows its invite QR;
 * a helper scans a group's QR and joins it with the checked devices. The account's groups are
 * listed below, each deletable.
 */
@Composable
fun GroupSetupScreen(appState: AppState, isDark: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isEn = appState.isEnglish()
    val cardBg = AppTheme.cardBg(isDark)
    val textColor = AppTheme.textPrimary(isDark)
    // Stays null until a group has been created or joined here.
    var role by remember { mutableStateOf<GroupRole?>(null) }
    // Every device starts checked. Each key is the serial number, or the id when the serial is
    // blank.
    var checked by remember { mutableStateOf(appState.devices.map { it.serialNumber.ifBlank { it.id } }.toSet()) }
    // Defaults to the first device's id, and is empty when there are no devices.
    val masterDeviceId = remember { mutableStateOf(appState.devices.firstOrNull()?.id ?: "") }
    var group by remember { mutableStateOf<ApiService.DeviceGroup?>(null) }
    var members by remember { mutableStateOf<List<String>>(emptyList()) }
    var qr by remember { mutableStateOf<Bitmap?>(null) }
    var showScan by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AppModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        isDarkTheme = isDark,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t("group"), style = MaterialTheme.typography.titleMedium, color = textColor)
            // Local copy so the null check smart-casts for the branch below.
            val current = group
            if (current == null) {
                // Devices to take into the group; the first checked one is the master.
                appState.devices.forEach { device ->
                    val serial = device.serialNumber.ifBlank { device.id }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Adds the key to the checked set or removes it from it.
                        Checkbox(checked = serial in checked, onCheckedChange = { on -> checked = if (on) checked + serial else checked - serial })
                        Text(device.name, color = textColor, modifier = Modifier.weight(1f))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Serials follow appState.devices order, so devices A, B, C with B unchecked
                    // give [A, C]. The master becomes the first checked device; with none checked,
                    // the previous master is kept.
                    Button(onClick = {
                        val serials = appState.devices.map { it.serialNumber.ifBlank { it.id } }.filter { it in checked }
                        masterDeviceId.value = appState.devices.firstOrNull { it.serialNumber.ifBlank { it.id } in checked }?.id ?: masterDeviceId.value
                        scope.launch {
                            try {
                                // The group is named after the master device, or the localized
                                // "group" if it is not found.
                                val name = appState.devices.firstOrNull { it.id == masterDeviceId.value }?.name ?: t("group")
                                // If syncGroup throws after this, the new group is not added to
                                // appState, and only the error is shown.
                                val created = ApiService.createGroup(name)
                                ApiService.syncGroup(created.id, created.name, serials)
                                // The local copy records the synced serials and their count.
                                appState.addGroup(created.copy(devices = serials, deviceCount = serials.size))
                                members = serials
                                role = GroupRole.Master
                                // role is set before group, so the master view shows the QR as
                                // soon as it switches.
                                group = created
                                error = null
                                // The QR is built from the group id in the primary colour.
                                qr = dotQrBitmap(context, created.id, primary.toArgb())
                            } catch (e: Exception) { error = e.message }
                        }
                    }) { InviteOtherDevicesButtonLabel() }
                    OutlinedButton(onClick = { showScan = true }) { JoinSyncInviteButtonLabel() }
                }
            } else {
                Text(current.name, color = textColor, style = MaterialTheme.typography.bodyLarge)
                // Only the master sees the QR; helpers see the member list only.
                if (role == GroupRole.Master) qr?.let { Image(it.asImageBitmap(), contentDescription = current.id, modifier = Modifier.size(200.dp).align(Alignment.CenterHorizontally)) }
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))) {
                    members.forEach { serial ->
                        val device = appState.devices.firstOrNull { it.serialNumber == serial || it.id == serial }
                        // A member with no local device is shown as not confirmed.
                        GroupDeviceRow(cardBg, device != null && BleService.hasConfirmedState(device), appState, serial, device, textColor, isEn)
                    }
                }
                // Done runs groupSetupDismiss in a coroutine with the chosen master id.
                Button(onClick = { scope.launch { groupSetupDismiss(onDismiss, appState, masterDeviceId) } }, modifier = Modifier.fillMaxWidth()) {
                    Text(t("done"))
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The account's groups, each with its member count and a delete action.
            appState.deviceGroups.forEach { g ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shows the larger of the two counts, so deviceCount 0 with 3 listed devices
                    // shows 3.
                    Text("${g.name} (${maxOf(g.deviceCount, g.devices.size)})", color = textColor, modifier = Modifier.weight(1f))
                    // Deletion goes straight to appState.removeGroup, with no confirmation step.
                    TextButton(onClick = { appState.removeGroup(g.id) }) { Text(t("delete"), color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }

    // The scanner is a separate sheet outside the main sheet's content.
    if (showScan) {
        QRScanSheet(
            onResult = { groupId ->
                showScan = false
                val serials = appState.devices.map { it.serialNumber.ifBlank { it.id } }.filter { it in checked }
                scope.launch {
                    try {
                        // joinGroup returns the group's name. Members are then fetched from the
                        // server rather than taken from the checked list.
                        val name = ApiService.joinGroup(groupId, serials)
                        members = ApiService.getGroupDevices(groupId)
                        role = GroupRole.Helper
                        group = ApiService.DeviceGroup(groupId, name)
                        error = null
                        // Reloads the account's groups so the list at the end includes the joined
                        // group.
                        appState.loadGroups()
                    } catch (e: Exception) { error = e.message }
                }
            },
            onDismiss = { showScan = false },
        )
    }
}
