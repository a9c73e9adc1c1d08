/*
 * Runs a device firmware update from a sheet: it asks AppState to check for an update whenever the
 * device id changes, shows the installed and offered versions, and offers a download, with beta
 * builds gated behind a confirm dialog. The download callbacks write into local states, and a
 * non-null downloadedData is what starts the countdown and swaps the whole sheet for the start
 * warning. The progress window is separate and follows OTAService.state on its own: it draws
 * nothing while idle and keeps the screen on while shown.
 */
package com.milerel.hiku.app.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.ble.OTAState
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme
import kotlinx.coroutines.delay

/**
 * The firmware update sheet of the device control screen: the installed version, the newer firmware the
 * server offers, its download (size and checksum checked by ApiService.downloadFirmware), then the safety
 * warning ([OtaUpdateSheetContent]) whose start hands the image to OTAService and closes the sheet.
 * Beta builds ask once more ([OtaUpdateSheetConfirmButton]).
 */
@Composable
internal fun OtaUpdateSheet(appState: AppState, deviceId: String, isDark: Boolean, onDismiss: () -> Unit) {
    // Work launched in this scope is cancelled when the sheet leaves composition; it is handed to
    // both the firmware check and the download button.
    val scope = rememberCoroutineScope()
    val cardBg = AppTheme.cardBg(isDark)
    // Only TEST selects testFirmwareInfo below; any other channel shows firmwareUpdateInfo.
    val selectedChannel = remember { mutableStateOf(ApiService.FirmwareChannel.PRODUCTION) }
    val showOTAStartWarning = remember { mutableStateOf(false) }
    // Seconds left before the start unlocks; the effect below resets it to 3 for each new
    // download.
    val otaConfirmSeconds = remember { mutableIntStateOf(3) }
    val otaStarted = remember { mutableStateOf(false) }
    val downloadedData = remember { mutableStateOf<ByteArray?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableDoubleStateOf(0.0) }
    val downloadFailed = remember { mutableStateOf(false) }
    val showBetaConfirm = remember { mutableStateOf(false) }

    // Keyed on deviceId, so the check runs on first show and again only when the sheet is composed
    // for another device.
    LaunchedEffect(deviceId) { appState.checkFirmwareUpdate(deviceId, scope) }
    // A finished download leads to the safety warning, whose start unlocks after a short countdown.
    LaunchedEffect(downloadedData.value) {
        // A null value means nothing has been downloaded yet, so the effect does nothing. Because
        // the effect is keyed on the array reference, a new download restarts the countdown.
        if (downloadedData.value == null) return@LaunchedEffect
        showOTAStartWarning.value = true
        otaConfirmSeconds.intValue = 3
        // Ticks 3, 2, 1, 0 one second apart, so the start unlocks about 3 s after the data
        // arrives; leaving composition cancels the loop mid-count.
        while (otaConfirmSeconds.intValue > 0) { delay(1000); otaConfirmSeconds.intValue -= 1 }
    }

    val hasUpdate = appState.hasFirmwareUpdateForDevice(deviceId)
    val currentInfo = if (selectedChannel.value == ApiService.FirmwareChannel.TEST) appState.testFirmwareInfo else appState.firmwareUpdateInfo
    // An empty stored version becomes null, so the version content gets no value instead of a
    // blank string.
    val installed = loadDeviceParams(deviceId).firmwareVersion.takeIf { it.isNotEmpty() }
    // Downloads the offered firmware (a beta build after its confirm dialog); a new try clears the last failure.
    val confirmButton: @Composable () -> Unit = {
        OtaUpdateSheetConfirmButton(currentInfo, scope, { showBetaConfirm.value = it }, { downloading.value = it; if (it) downloadFailed.value = false },
            { downloadProgress.doubleValue = it }, { downloadedData.value = it }, { downloadFailed.value = it })
    }

    // The early return means that while the warning is up, nothing below is drawn, including the
    // beta dialog.
    if (showOTAStartWarning.value) {
        OtaUpdateSheetContent(currentInfo, selectedChannel, deviceId, onDismiss, showOTAStartWarning, otaConfirmSeconds, otaStarted, downloadedData)
        return
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Visibility is fixed to true, so this wrapper never hides the version content.
        AnimatedVisibility(visible = true) {
            OtaUpdateSheetVersionContent(
                localDisplayVersion = installed,
                cardBg = cardBg,
                isEnglish = appState.isEnglish(),
                installedIsBeta = appState.installedChannel(deviceId) == ApiService.FirmwareChannel.TEST,
                firmwareUpdatedLabel = appState.devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId }?.firmwareUpdatedAt,
                isChecking = appState.isCheckingFirmware,
                hasUpdate = hasUpdate,
            )
        }
        val info = currentInfo
        // The offer card needs both a reported update and info for the selected channel; otherwise
        // only the version content shows.
        if (hasUpdate && info != null) {
            VersionCard(
                version = info.displayVer,
                date = "",
                notes = if (appState.isEnglish()) info.changelog_en else info.changelog,
                dateColor = AppTheme.systemGray,
                cardBg = cardBg,
                isEnglish = appState.isEnglish(),
                showAppleStyleNote = false,
                isCurrent = false,
                ignoreNetworkStatus = false,
                isBeta = info.isBeta,
                statusMessage = null,
                action = null,
            )
            when {
                downloading.value -> {
                    // Progress is a fraction from 0 to 1 shown as a whole percent, e.g. 0.427
                    // shows 42%.
                    Text("${t("downloading")} ${(downloadProgress.doubleValue * 100).toInt()}%")
                    LinearProgressIndicator(progress = { downloadProgress.doubleValue.toFloat() }, modifier = Modifier.fillMaxWidth())
                }
                else -> {
                    if (downloadFailed.value) Text(t("download_failed"), color = AppTheme.systemRed)
                    // For a beta build this button only opens the confirm dialog; the real
                    // download button sits in that dialog's confirm slot.
                    if (info.isBeta) Row { Button({ showBetaConfirm.value = true }) { OtaUpdateSheetConfirmLabel(0) } }
                    else confirmButton()
                }
            }
        }
    }
    // The dialog reuses confirmButton, so confirming here starts the same download as the
    // production path.
    if (showBetaConfirm.value) {
        AlertDialog(
            onDismissRequest = { showBetaConfirm.value = false },
            confirmButton = confirmButton,
            dismissButton = { TextButton({ showBetaConfirm.value = false }) { Text(t("cancel")) } },
            text = { Text(currentInfo?.displayVer ?: "") },
        )
    }
}

/** The OTA's progress over the control screen while OTAService runs, its end (done or the error) until OK. */
@Composable
internal fun OtaProgressWindow() {
    // The state is read on each composition; Idle returns before the keep-screen-on effect is set
    // up.
    val state = OTAService.state
    if (state is OTAState.Idle) return
    // The window is null when the context is not an Activity, and the safe calls then skip the
    // flag.
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(window) {
        // Keeps the display on while the dialog is shown; the returned OtaProgressWindowDisposable
        // runs when the window changes or the dialog leaves composition.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        OtaProgressWindowDisposable(window)
    }
    // Only Done and Failed show the OK button, which calls OTAService.cancel; taps outside and
    // back presses do nothing because onDismissRequest is empty.
    val ended = state is OTAState.Done || state is OTAState.Failed
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { if (ended) TextButton({ OTAService.cancel() }) { Text(t("ok")) } },
        title = { Text(t("firmware_update")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (state) {
                    is OTAState.Phase2Transferring -> {
                        // Transfer progress is a fraction shown as a whole percent.
                        Text("${(state.progress * 100).toInt()}%")
                        LinearProgressIndicator(progress = { state.progress.toFloat() }, modifier = Modifier.fillMaxWidth())
                    }
                    is OTAState.Done -> Text(t("done"))
                    is OTAState.Failed -> Text(state.message)
                    else -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}
