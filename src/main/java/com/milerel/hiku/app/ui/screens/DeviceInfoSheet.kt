package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.WebViewSheet
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The device info sheet of the control screen: the rows of [DeviceInfoCardContent] with the states they
 * write, the name editor, the warranty from the server, [FindDeviceSheet] and [DebugLogScreen].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeviceInfoSheet(appState: AppState, deviceId: String, deviceName: String, isDark: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val device = appState.devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId || it.bleUuid == deviceId }
    val session = BleService.sessionFor(deviceId)
    val nameInputText = remember { mutableStateOf("") }
    val currentDeviceName = remember { mutableStateOf(device?.name ?: deviceName) }
    val showNameEditor = remember { mutableStateOf(false) }
    val showManufacturerWeb = remember { mutableStateOf(false) }
    val modelTapTime = remember { mutableLongStateOf(0L) }
    val modelTapCount = remember { mutableIntStateOf(0) }
    val showDebugSection = remember(deviceId) { mutableStateOf(loadDeviceParams(deviceId).debugSectionUnlocked) }
    val showActivateDate = remember { mutableStateOf(false) }
    val showExpiryDate = remember { mutableStateOf(false) }
    val showFindDevice = remember { mutableStateOf(false) }
    val showDebugLog = remember { mutableStateOf(false) }
    val warranty = remember { mutableStateOf<ApiService.WarrantyInfo?>(null) }
    val serial = device?.serialNumber?.takeIf { it.isNotBlank() } ?: deviceId

    LaunchedEffect(serial) {
        warranty.value = try { ApiService.fetchWarranty(serial) } catch (_: Exception) { null }
    }
    // The server's dates are "yyyy-MM-dd HH:mm:ss"; the days count from the date part.
    val activateDate = warranty.value?.activateAt?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val warrantyStart = warranty.value?.warrantyStart?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: activateDate
    val today = LocalDate.now()
    val activateDays = activateDate?.let { ChronoUnit.DAYS.between(it, today).toInt() + 1 }
    val expiry = warrantyStart?.plusDays((warranty.value?.warrantyDays ?: 0).toLong())
    val warrantyRemaining = expiry?.let { ChronoUnit.DAYS.between(today, it).toInt() } ?: 0
    val warrantyText = when {
        expiry == null -> t("not_activated")
        showExpiryDate.value -> expiry.toString()
        else -> "$warrantyRemaining ${t("days")}"
    }

    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        Column(Modifier.fillMaxWidth()) {
            with(DeviceInfoCardContent(
                nameInputText, currentDeviceName,
                session?.manufacturerName ?: device?.manufacturerName?.takeIf { it.isNotBlank() } ?: "-",
                session?.modelNumber ?: device?.modelNumber?.takeIf { it.isNotBlank() },
                deviceId, device?.serialNumber?.takeIf { it.isNotBlank() },
                activateDays, warrantyRemaining, showNameEditor, showManufacturerWeb, modelTapTime, modelTapCount,
                showDebugSection, showActivateDate, activateDate?.toString(), showExpiryDate, warrantyText,
            )) { invoke() }
            SettingsRow(icon = Icons.Filled.Bluetooth, title = t("find_device"), showChevron = true, onClick = { showFindDevice.value = true })
            if (showDebugSection.value) {
                SettingsRow(icon = Icons.Filled.BugReport, title = t("debug_log_title"), showChevron = true, onClick = { showDebugLog.value = true })
            }
        }
    }

    if (showNameEditor.value) {
        AlertDialog(
            onDismissRequest = { showNameEditor.value = false },
            title = { Text(t("device_name")) },
            text = { OutlinedTextField(nameInputText.value, { nameInputText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton({
                    val name = nameInputText.value.trim()
                    showNameEditor.value = false
                    if (name.isNotEmpty()) {
                        currentDeviceName.value = name
                        // The light takes the name over BLE; the account's device list and the server keep it too.
                        BleService.setDeviceName(name, deviceId)
                        val i = appState.devices.indexOfFirst { it.id == device?.id }
                        if (i >= 0) { appState.devices[i] = appState.devices[i].copy(name = name); appState.save() }
                        device?.let { d -> scope.launch { try { ApiService.updateDeviceName(d.id, name) } catch (_: Exception) {} } }
                    }
                }) { Text(t("save")) }
            },
            dismissButton = { TextButton({ showNameEditor.value = false }) { Text(t("cancel")) } },
        )
    }
    if (showManufacturerWeb.value) {
        WebViewSheet(url = "https://app.example/manufacturer.html", title = t("manufacturer"), isDark = isDark, onDismiss = { showManufacturerWeb.value = false })
    }
    if (showFindDevice.value) {
        FindDeviceSheet(currentDeviceName.value, deviceId, appState, isDark) { showFindDevice.value = false }
    }
    if (showDebugLog.value) {
        AppModalBottomSheet(onDismissRequest = { showDebugLog.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            DebugLogScreen(deviceId, appState, true) { showDebugLog.value = false }
        }
    }
}
