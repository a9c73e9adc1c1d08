/*
 * Renders the device feature sheet as a single column of controls. It keeps no state of its own:
 * it shows the values it is given and passes every tap, toggle and slider move to the matching
 * callback. FeatureSheetHost calls it and supplies those callbacks.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

/** The feature sheet of the device control screen; its actions come from [FeatureSheetHost]. */
@Composable
internal fun FeatureSheetContent(
    appState: AppState, deviceId: String, isDark: Boolean,
    hazardOn: Boolean, sosOn: Boolean, groupRole: Int, globalBrightness: Double, ledCount: Int,
    hasFirmwareUpdate: Boolean, firmwareVersion: String,
    onHazardChanged: (Boolean) -> Unit, onSosChanged: (Boolean) -> Unit, onGroupRoleChanged: (Int) -> Unit,
    onGlobalBrightnessChange: (Double) -> Unit, onGlobalBrightnessApply: () -> Unit,
    onLedCountChange: (Int) -> Unit, onLedCountApply: () -> Unit,
    onShowBrake: () -> Unit, onShowColorCalib: () -> Unit, onShowGyroCalib: () -> Unit, onShowSmart: () -> Unit,
    onShowOTA: () -> Unit, onReboot: () -> Unit, onShowManual: () -> Unit,
) {
    // The value is unused. Reading it ties this composable to the language, so if language is
    // observable state, a change recomposes the sheet and every t() label is looked up again.
    appState.language
    val textColor = AppTheme.textPrimary(isDark)
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // Local helper for one switch row. The label takes the remaining width through weight(1f),
        // so the switch stays at the end, and onChange gets the new checked value.
        @Composable fun toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) =
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), color = textColor)
                Switch(checked = on, onCheckedChange = onChange)
            }
        toggle(t("hazard"), hazardOn, onHazardChanged)
        toggle(t("sos"), sosOn, onSosChanged)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("group_role"), Modifier.weight(1f), color = textColor)
            // Draws one button for each role 0, 1 and 2 and brackets the current one. For example,
            // groupRole 1 renders "0", "[1]", "2". A role outside 0..2 leaves no button bracketed.
            for (role in 0..2) TextButton({ onGroupRoleChanged(role) }) { Text(if (role == groupRole) "[$role]" else "$role") }
        }
        // The value is truncated for display, so 42.7 shows as "42%".
        Text("${t("global_brightness")} ${globalBrightness.toInt()}%", color = textColor)
        // Every drag step reports the new value as a Double through the change callback. The apply
        // callback runs once, when the drag ends through onValueChangeFinished.
        Slider(globalBrightness.toFloat(), { onGlobalBrightnessChange(it.toDouble()) }, valueRange = 0f..100f, onValueChangeFinished = onGlobalBrightnessApply)
        Text("${t("led_count")} $ledCount", color = textColor)
        Row {
            // Each preset supplies a label and a count. A tap sets the count and applies it at
            // once, with no separate confirm step.
            for ((label, count) in appState.ledLengthPresets) TextButton({ onLedCountChange(count); onLedCountApply() }) { Text(label) }
        }
        TextButton(onShowBrake) { Text(t("brake_light")) }
        TextButton(onShowColorCalib) { Text(t("color_calibration")) }
        TextButton(onShowGyroCalib) { Text(t("gyro_calibration")) }
        TextButton(onShowSmart) { Text(t("smart_settings")) }
        // The label shows the current firmware version and adds a trailing dot when an update is
        // available.
        TextButton(onShowOTA) { Text(t("firmware_update") + " $firmwareVersion" + if (hasFirmwareUpdate) " •" else "") }
        TextButton(onReboot) { Text(t("reboot")) }
        TextButton(onShowManual) { Text(t("manual")) }
    }
}
