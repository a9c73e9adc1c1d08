/*
 * Draws the sleep block of the smart control sheet: a sleep timeout picker, a switch bound to
 * fallDetect, and an auto-off picker. Each control first writes its new value into the state it
 * was handed, then calls sendAndSave, which sends the extended config and saves the params. That
 * order matters because both calls read the states, so they must see the new value.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.t

/**
 * The sleep section of [SmartControlSheet] (written from its call): sleep timeout, fall detection and
 * auto-off; each change sends the extended config, as the sheet's wake sliders do, and saves the params.
 */
@Composable
internal fun sleepSectionContent(
    deviceId: String,
    isDark: Boolean,
    sleepIdx: MutableIntState,
    isSyncing: MutableState<Boolean>,
    fallDetect: MutableState<Boolean>,
    stillThreshold: MutableFloatState,
    wakeThreshold: MutableFloatState,
    wakeConfirmCnt: MutableFloatState,
    autoOffIdx: MutableIntState,
    brakeEnabled: MutableState<Boolean>,
    gyroThreshold: MutableFloatState,
    gyroConfirm: MutableFloatState,
    gyroHoldMs: MutableFloatState,
) {
    // Sends with force = false, then saves. Both calls take the full set of states, so a change in
    // one control also carries the current values of all the others.
    fun sendAndSave() {
        sendSmartExt(deviceId, brakeEnabled, stillThreshold, wakeThreshold, wakeConfirmCnt, sleepIdx, fallDetect, autoOffIdx, isSyncing, force = false)
        saveSmartParams(deviceId, brakeEnabled, gyroThreshold, gyroConfirm, gyroHoldMs, stillThreshold, wakeThreshold, wakeConfirmCnt, sleepIdx, fallDetect, autoOffIdx)
    }

    // Zero shows the localized off label. Any other count shows as minutes: for example, 5 gives
    // "5 min".
    fun minutes(m: Int) = if (m == 0) t("off") else "$m min"

    Column {
        // sleepIdx must be a valid index into SLEEP_OPTIONS, because it indexes the list directly
        // to get the shown value.
        SmartPickerRow(
            title = t("sleep_timeout"),
            value = minutes(SLEEP_OPTIONS[sleepIdx.intValue]),
            hint = "",
            options = SLEEP_OPTIONS.map(::minutes),
            selectedIndex = sleepIdx.intValue,
            onSelect = { sleepIdx.intValue = it; sendAndSave() },
            isDark = isDark,
        )
        HorizontalDivider(thickness = 0.5.dp, modifier = Modifier.padding(start = 20.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(t("sos"), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = fallDetect.value, onCheckedChange = { fallDetect.value = it; sendAndSave() })
        }
        HorizontalDivider(thickness = 0.5.dp, modifier = Modifier.padding(start = 20.dp))
        // The same rule applies to AUTO_OFF_OPTIONS: autoOffIdx must be a valid index, and a zero
        // entry shows as off.
        SmartPickerRow(
            title = t("auto_off"),
            value = minutes(AUTO_OFF_OPTIONS[autoOffIdx.intValue]),
            hint = "",
            options = AUTO_OFF_OPTIONS.map(::minutes),
            selectedIndex = autoOffIdx.intValue,
            onSelect = { autoOffIdx.intValue = it; sendAndSave() },
            isDark = isDark,
        )
    }
}
