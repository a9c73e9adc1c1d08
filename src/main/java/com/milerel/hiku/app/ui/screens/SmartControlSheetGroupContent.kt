/*
 * Renders the brake section of the smart-control settings: a switch that turns the brake function
 * on or off, status lines for a pending switch or an error, and three sliders for gyro threshold,
 * confirm samples and hold time, shown only while the brake is enabled. All values live in state
 * objects owned by the caller, and this code reads and writes them directly. Each change updates
 * state first, then persists every parameter through saveSmartParams, then pushes values to the
 * device over BleService. Slider edits go out through setGyroConfig, while the switch and retry go
 * through sendSmartExt with force set.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ui.theme.Primary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun brakeSectionContent(
    deviceId: String,
    brakeEnabled: MutableState<Boolean>,
    gyroThreshold: MutableFloatState,
    gyroConfirm: MutableFloatState,
    gyroHoldMs: MutableFloatState,
    stillThreshold: MutableFloatState,
    wakeThreshold: MutableFloatState,
    wakeConfirmCnt: MutableFloatState,
    sleepIdx: MutableIntState,
    fallDetect: MutableState<Boolean>,
    autoOffIdx: MutableIntState,
    isSyncing: MutableState<Boolean>,
) {
    // Saved into the device's params, where SmartControlSheet reads them back.
    fun save() = saveSmartParams(deviceId, brakeEnabled, gyroThreshold, gyroConfirm, gyroHoldMs, stillThreshold, wakeThreshold, wakeConfirmCnt, sleepIdx, fallDetect, autoOffIdx)

    // Slider floats are truncated with toInt before sending, so 1234.9 goes out as 1234. While a
    // sync is running the call returns at once, and the edit is neither sent nor queued.
    fun sendGyro() {
        if (isSyncing.value) return
        BleService.setGyroConfig(
            gyroThreshold.floatValue.toInt(),
            gyroConfirm.floatValue.toInt(),
            gyroHoldMs.floatValue.toInt(),
            deviceId,
        )
    }

    // force sends even while a sync is running
    fun sendGyroExt(force: Boolean = false) {
        sendSmartExt(deviceId, brakeEnabled, stillThreshold, wakeThreshold, wakeConfirmCnt, sleepIdx, fallDetect, autoOffIdx, isSyncing, force)
    }

    // Drawn inside SmartControlSheet's brake SettingsGroupCard.
    Column {
        run {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    t("brake_function"),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The state is set before save and the forced send, so both use the new value.
                // Unlike slider edits, a toggle made during a sync is not dropped.
                Switch(
                    checked = brakeEnabled.value,
                    onCheckedChange = { on ->
                        brakeEnabled.value = on
                        save()
                        sendGyroExt(force = true)
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Primary,
                    )
                )
            }
            // Any non-null brakeTarget for this device shows the pending note. The value itself is
            // not read.
            BleService.brakeTarget(deviceId)?.let {
                Text(
                    t("brake_switch_pending"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The returned code is used as a translation key for the message. Retry repeats the
            // same forced send that the switch makes.
            BleService.brakeError(deviceId)?.let { code ->
                Text(
                    t(code),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { sendGyroExt(force = true) }) { Text(t("btn_retry")) }
            }
            // This hint and the slider block below test the same flag, so exactly one of them is
            // drawn. Hidden sliders keep their state values.
            if (!brakeEnabled.value) {
                Text(
                    t("brake_disabled_hint"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                )
            }
            if (brakeEnabled.value) {

                HorizontalDivider(modifier = Modifier.padding(start = 20.dp), thickness = 0.5.dp)
                // Dragging only updates state, and the send and save run once when the drag ends,
                // so a drag costs one BLE command. As a Material Slider counts steps, 47 inner
                // stops split the 4800 range into 48 intervals of 100.
                SmSlider(
                    title = t("threshold_title"),
                    value = gyroThreshold.floatValue.toInt().toString(),
                    hint = t("threshold_hint"),
                    sliderValue = gyroThreshold.floatValue,
                    range = 200f..5000f,
                    steps = 47,
                    onValueChange = { gyroThreshold.floatValue = it },
                    onValueChangeFinished = { sendGyro(); save() }
                )
                HorizontalDivider(modifier = Modifier.padding(start = 20.dp), thickness = 0.5.dp)
                // Eight inner stops give whole counts 1 through 10. A value of 3 reads "3 × 10ms =
                // 30ms".
                SmSlider(
                    title = t("confirm_samples_title"),
                    value = "${gyroConfirm.floatValue.toInt()} × 10ms = ${gyroConfirm.floatValue.toInt() * 10}ms",
                    hint = t("confirm_samples_hint"),
                    sliderValue = gyroConfirm.floatValue,
                    range = 1f..10f,
                    steps = 8,
                    onValueChange = { gyroConfirm.floatValue = it },
                    onValueChangeFinished = { sendGyro(); save() }
                )
                HorizontalDivider(modifier = Modifier.padding(start = 20.dp), thickness = 0.5.dp)
                // Fourteen inner stops give 500 ms increments. Milliseconds are shown as seconds
                // with one decimal, so 2500 reads "2.5 s", using the default locale's decimal
                // mark.
                SmSlider(
                    title = t("hold_time_title"),
                    value = "%.1f s".format(gyroHoldMs.floatValue / 1000f),
                    hint = t("brake_light_duration_hint"),
                    sliderValue = gyroHoldMs.floatValue,
                    range = 500f..8000f,
                    steps = 14,
                    onValueChange = { gyroHoldMs.floatValue = it },
                    onValueChangeFinished = { sendGyro(); save() }
                )
            }
        }
    }
}
