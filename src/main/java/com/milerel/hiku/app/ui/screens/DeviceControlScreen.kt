package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicService
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.components.WebViewSheet
import com.milerel.hiku.app.ui.theme.AppTheme

/** The device control screen: the dynamic and music pages ([DeviceControlPage]) and the device's sheets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeviceControlScreen(
    appState: AppState,
    deviceId: String,
    deviceName: String,
    isBle: Boolean,
    battery: Int,
    isCharging: Boolean,
    isDark: Boolean,
    onNavigateBack: () -> Unit,
    onNavigateBoot: () -> Unit,
    onSuppressSync: () -> Unit,
    onUnsuppressSync: () -> Unit,
) {
    val params = remember(deviceId) { loadDeviceParams(deviceId) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val pagerState = rememberPagerState { 2 }
    val musicService = remember { MusicService(context) }
    val favPulseColor = remember { mutableStateOf(if (isDark) Color.White.copy(alpha = 0.85f) else AppTheme.cardBg(true)) }
    val favSelectionMode = remember { mutableStateOf(false) }
    val globalBrightness = remember(deviceId) { mutableDoubleStateOf(params.globalBrightness) }
    val dynamicTabActivated = remember { mutableIntStateOf(0) }
    val forceReloadVersion = remember { mutableIntStateOf(0) }
    val favPulseScale = remember { mutableFloatStateOf(1f) }
    val musicTabActivated = remember { mutableIntStateOf(0) }
    // A swipe onto the music page activates it: the page sends its mode and routes its audio to the device.
    LaunchedEffect(pagerState.currentPage) { if (pagerState.currentPage == 1) musicTabActivated.intValue++ }
    val hazardOn = remember(deviceId) { mutableStateOf(params.hazardEnabled) }
    val sosOn = remember(deviceId) { mutableStateOf(params.fallDetectEnabled) }
    val groupRole = remember(deviceId) { mutableIntStateOf(params.pppRole) }
    val ledCount = remember(deviceId) { mutableIntStateOf(params.ledCount) }
    val ignoreNextDeviceStateUpdate = remember { mutableStateOf(false) }
    // The light's state updates set the LED count, hazard and SOS (fall) switches; the one update
    // that follows a toggle in the feature sheet is skipped.
    LaunchedEffect(deviceId) {
        snapshotFlow { BleService.deviceStateTick }.collect {
            val session = BleService.sessionFor(deviceId)
            val state = session?.currentDeviceState
            if (state == null || BleService.deviceStateUpdatedAddress != session.peripheralAddress) return@collect
            if (ignoreNextDeviceStateUpdate.value) { ignoreNextDeviceStateUpdate.value = false; return@collect }
            if (state.ledCount > 0) ledCount.intValue = state.ledCount
            hazardOn.value = session.deviceHazardEnabled
            sosOn.value = session.deviceFallEnabled
        }
    }
    val showFeatureSheet = remember { mutableStateOf(false) }
    val showBrakeSheet = remember { mutableStateOf(false) }
    val showColorCalibSheet = remember { mutableStateOf(false) }
    val showGyroCalibSheet = remember { mutableStateOf(false) }
    val showSmartSheet = remember { mutableStateOf(false) }
    val showOTASheet = remember { mutableStateOf(false) }
    val showRebootAlert = remember { mutableStateOf(false) }
    val showManualWebView = remember { mutableStateOf(false) }
    val showDeviceInfo = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            SFSymbolIcon("chevron.left", contentDescription = t("back"), modifier = Modifier.size(24.dp).clickable { onNavigateBack() }, tint = AppTheme.textPrimary(isDark))
            Text(deviceName, Modifier.weight(1f).padding(horizontal = 12.dp).clickable { showDeviceInfo.value = true }, color = AppTheme.textPrimary(isDark))
            Text("$battery%", color = AppTheme.textSecondary(isDark))
            SFSymbolIcon("slider.horizontal.3", contentDescription = t("settings"), modifier = Modifier.padding(start = 12.dp).size(24.dp).clickable { showFeatureSheet.value = true }, tint = AppTheme.textPrimary(isDark))
        }
        Box(Modifier.weight(1f)) {
            HorizontalPager(state = pagerState) { page ->
                DeviceControlPage(appState, deviceId, isDark, 0f, pagerState.currentPage, scope, favPulseColor, musicService, favSelectionMode,
                    globalBrightness, dynamicTabActivated, forceReloadVersion, favPulseScale, musicTabActivated)(this, page)
            }
        }
    }

    if (showFeatureSheet.value) {
        // The sheet's LED length presets come from the server (AppState.fetchLEDPresets, which nothing else starts).
        LaunchedEffect(Unit) { appState.fetchLEDPresets(scope) }
        ModalBottomSheet(onDismissRequest = { showFeatureSheet.value = false }) {
            FeatureSheetHost(appState, deviceId, isDark, appState.hasFirmwareUpdateForDevice(deviceId), params.firmwareVersion,
                hazardOn, sosOn, groupRole, globalBrightness, ledCount, haptic, ignoreNextDeviceStateUpdate, showFeatureSheet,
                showBrakeSheet, showColorCalibSheet, showGyroCalibSheet, showSmartSheet, showOTASheet, showRebootAlert, showManualWebView)(this)
        }
    }
    if (showRebootAlert.value) {
        AlertDialog(
            onDismissRequest = { showRebootAlert.value = false },
            confirmButton = { TextButton({ showRebootAlert.value = false; BleService.sendReboot(deviceId) }) { Text(t("reboot")) } },
            dismissButton = { TextButton({ showRebootAlert.value = false }) { Text(t("cancel")) } },
            text = { Text(t("reboot_device_confirm")) },
        )
    }
    // The device's sheets the feature sheet opens, and the device info sheet the name in the top bar opens.
    if (showBrakeSheet.value) {
        AppModalBottomSheet(onDismissRequest = { showBrakeSheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            BreakContentScreen(appState, deviceId, isDark, topPadding = 0.dp)
        }
    }
    if (showColorCalibSheet.value) {
        AppModalBottomSheet(onDismissRequest = { showColorCalibSheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            ColorCalibSheet(appState, deviceId, isDark) { showColorCalibSheet.value = false }
        }
    }
    if (showGyroCalibSheet.value) {
        AppModalBottomSheet(onDismissRequest = { showGyroCalibSheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            GyroCalibSheet(appState, deviceId, isDark) { showGyroCalibSheet.value = false }
        }
    }
    if (showSmartSheet.value) {
        AppModalBottomSheet(onDismissRequest = { showSmartSheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            SmartControlSheet(appState, deviceId, isDark)
        }
    }
    if (showOTASheet.value) {
        AppModalBottomSheet(onDismissRequest = { showOTASheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
            OtaUpdateSheet(appState, deviceId, isDark) { showOTASheet.value = false }
        }
    }
    OtaProgressWindow()
    if (showManualWebView.value) {
        WebViewSheet(url = "https://app.example/manual.html", title = t("manual"), isDark = isDark, onDismiss = { showManualWebView.value = false })
    }
    if (showDeviceInfo.value) {
        DeviceInfoSheet(appState, deviceId, deviceName, isDark) { showDeviceInfo.value = false }
    }
}
