/*
 * Lets an admin send a set of scanned devices to one seller. ShipScreen keeps the picked device
 * keys, the search text, the seller results and the chosen seller in local state. The seller
 * search reruns whenever the text changes. The ship button sends one request per picked device and
 * then closes the sheet. ShipCard and SellerRow are entry pieces that mark the picked state with a
 * border or a tinted background.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.ScannedDevice
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.ApiService.SellerUser
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.primary
import kotlinx.coroutines.launch

/** Admin: ship the picked scanned devices to a seller found by name or email. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShipScreen(appState: AppState, isDark: Boolean, devices: List<ScannedDevice>, selectedIds: Set<String>, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from selectedIds only on first composition. Later changes to that argument are not
    // taken up while this stays composed.
    val selected = remember { mutableStateOf(selectedIds) }
    val keyword = remember { mutableStateOf("") }
    val sellers = remember { mutableStateOf<List<SellerUser>>(emptyList()) }
    val seller = remember { mutableStateOf<SellerUser?>(null) }
    // Keyed on the text, so each keystroke cancels the running request and starts a new one,
    // including for empty text. Any failure leaves an empty seller list.
    LaunchedEffect(keyword.value) {
        sellers.value = runCatching { ApiService.shippingSellers(keyword.value) }.getOrDefault(emptyList())
    }
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t("ship"), color = AppTheme.textPrimary(isDark), fontSize = 20.sp)
            LazyColumn(Modifier.heightIn(max = 260.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row gets the whole list and its index, and toggles keys in the shared
                // selected state.
                items(devices.size) { index -> DeviceListItem(devices, index, selected, isDark) }
            }
            OutlinedTextField(keyword.value, { keyword.value = it }, Modifier.fillMaxWidth(), placeholder = { Text(t("ship_seller_search")) }, singleLine = true)
            LazyColumn(Modifier.heightIn(max = 200.dp)) {
                // Tapping a row stores that seller. Comparing against the chosen seller's id marks
                // the one already picked.
                items(sellers.value.size) { index -> SellerPickerItem(sellers.value, index, seller.value?.id) { seller.value = it } }
            }
            Button(
                onClick = {
                    val picked = devices.filter { (it.serialNumber ?: it.id) in selected.value }
                    scope.launch {
                        // Requests run one after another. runCatching swallows each failure so the
                        // remaining devices are still sent, and the sheet closes after the last
                        // one whatever the results. The seller id is sent as it is, which is null
                        // if no seller was picked.
                        picked.forEach { d ->
                            runCatching { ApiService.shipDevice(d.id, d.serialNumber ?: d.id, d.name, seller.value?.id) }
                        }
                        onDismiss()
                    }
                },
                enabled = selected.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(t("ship")) }
        }
    }
}

/** A scanned device in the ship list; a tap picks or unpicks it. */
@Composable
internal fun ShipCard(device: ScannedDevice, isDark: Boolean, isSelected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(AppTheme.cardBg(isDark), RoundedCornerShape(cardCornerRadius.dp))
            .then(if (isSelected) Modifier.border(2.dp, primary, RoundedCornerShape(cardCornerRadius.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Text(device.name, color = AppTheme.textPrimary(isDark), fontSize = 15.sp)
        // Falls back to the BLE UUID when the device has no serial number.
        Text(device.serialNumber ?: device.bleUuid, color = AppTheme.textSecondary(isDark), fontSize = 12.sp)
    }
}

/** A seller found by the search; the picked one is marked. */
@Composable
internal fun SellerRow(u: SellerUser, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) primary.copy(alpha = 0.15f) else androidx.compose.ui.graphics.Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(u.nickname, fontSize = 15.sp)
        Text(u.email, fontSize = 13.sp, color = androidx.compose.ui.graphics.Color.Gray)
    }
}
