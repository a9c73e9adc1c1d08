package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

/**
 * Colour calibration: the light shows its three LED outputs one at a time, the user names the colour
 * each one shows, and the channel map that follows (the output for red, green, blue) is saved to the
 * light and the device's params. Closed before the end, the light gets its earlier map back.
 */
@Composable
internal fun ColorCalibSheet(appState: AppState, deviceId: String, isDark: Boolean, onDismiss: () -> Unit) {
    appState.language
    val textColor = AppTheme.textPrimary(isDark)
    val output = remember { mutableIntStateOf(0) }
    val channelMap = remember { IntArray(3) { -1 } }
    DisposableEffect(Unit) {
        BleService.startColorCalibration(deviceId)
        onDispose { if (output.intValue < 3) BleService.cancelCalibration() }
    }
    // Output n is asked for with colour value n + 2 (1 is the save command).
    LaunchedEffect(output.intValue) {
        if (output.intValue < 3) BleService.showCalibrationColor(output.intValue + 2)
        else BleService.saveCalibration(channelMap)
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(t("color_calibration"), color = textColor, fontSize = 20.sp)
        if (output.intValue < 3) {
            Text(t("color_calib_question"), color = textColor, modifier = Modifier.padding(vertical = 16.dp))
            Row {
                listOf("red", "green", "blue").forEachIndexed { channel, name ->
                    if (channelMap[channel] < 0) TextButton({ channelMap[channel] = output.intValue; output.intValue++ }) { Text(t(name)) }
                }
            }
        } else {
            Text(t("saved"), color = textColor, modifier = Modifier.padding(vertical = 16.dp))
            TextButton(onDismiss) { Text(t("done")) }
        }
    }
}
