/*
 * Draws the device-information rows inside a Column: name, manufacturer, model, serial, activation
 * days and warranty. Display values arrive ready-made, and the caller owns every MutableState
 * holder, so taps here only flip flags such as showNameEditor or showManufacturerWeb that the
 * caller acts on. The model row counts quick taps and stores a debug-unlock flag through
 * loadDeviceParams and saveDeviceParams before it updates showDebugSection. The activation and
 * warranty rows each toggle a date flag, and only when their data allows it.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.R
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon

/**
 * Plain values are only rendered; the MutableState, MutableLongState and MutableIntState holders
 * are written by tap handlers, so they must outlive recomposition and be supplied by the caller.
 */
internal class DeviceInfoCardContent(
    private val nameInputText: MutableState<String>,
    private val currentDeviceName: MutableState<String>,
    private val displayMfr: String,
    private val displayModel: String?,
    private val deviceId: String,
    private val displaySerial: String?,
    private val activateDays: Int?,
    private val warrantyRemaining: Int,
    private val showNameEditor: MutableState<Boolean>,
    private val showManufacturerWeb: MutableState<Boolean>,
    private val modelTapTime: MutableLongState,
    private val modelTapCount: MutableIntState,
    private val showDebugSection: MutableState<Boolean>,
    private val showActivateDate: MutableState<Boolean>,
    private val activateDateText: String?,
    private val showExpiryDate: MutableState<Boolean>,
    private val warrantyText: String
) {
    /**
     * As an operator extension on ColumnScope, an instance is invoked like a function from inside
     * a Column, and its rows stack vertically in that Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Name row
        SettingsRow(
            icon = painterResource(R.drawable.ic_case_sensitive),
            title = t("device_name"),
            subtitle = currentDeviceName.value,
            showChevron = true,
            onClick = remember(nameInputText, currentDeviceName) { {
                // Copies the current name into the input state before the editor opens, so the
                // editor starts from the saved name rather than stale text.
                nameInputText.value = currentDeviceName.value
                showNameEditor.value = true
            } }
        )
        // Each divider is inset 60.dp from the start, so it does not run under the row's icon
        // column.
        HorizontalDivider(modifier = Modifier.padding(start = 60.dp), thickness = 0.5.dp)

        // Manufacturer row
        SettingsRow(
            icon = Icons.Filled.Business,
            title = t("manufacturer"),
            subtitle = displayMfr,
            showChevron = true,
            onClick = remember { { showManufacturerWeb.value = true } }
        )

        HorizontalDivider(modifier = Modifier.padding(start = 60.dp), thickness = 0.5.dp)

        // Model row (three quick taps toggle the debug section)
        SettingsRow(
            icon = painterResource(R.drawable.ic_cpu),
            title = t("model"),
            subtitle = displayModel ?: "-",
            onClick = remember(deviceId) {
                {
                    // The 1000 ms window is measured between consecutive taps, not across the
                    // whole sequence. For example, taps at 0, 800 and 1600 ms give counts of 1, 2
                    // and 3 and toggle the flag. A tap 1200 ms after the previous one resets the
                    // count to 0, and the increment then makes it 1.
                    val now = System.currentTimeMillis()
                    if (now - modelTapTime.longValue > 1000L) { modelTapCount.intValue = 0 }
                    modelTapTime.longValue = now; modelTapCount.intValue++
                    if (modelTapCount.intValue >= 3) {
                        // Loads, flips and saves the stored flag before it mirrors the flag into
                        // showDebugSection, so the shown state matches what is persisted. A third
                        // tap group locks the section again.
                        val p = loadDeviceParams(deviceId)
                        p.debugSectionUnlocked = !p.debugSectionUnlocked
                        saveDeviceParams(deviceId, p)
                        showDebugSection.value = p.debugSectionUnlocked
                        // Resetting the count means a fourth rapid tap starts a new sequence
                        // instead of toggling again immediately.
                        modelTapCount.intValue = 0
                    }
                }
            }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 60.dp), thickness = 0.5.dp)

        // Serial row (read-only)
        SettingsRow(
            icon = Icons.Filled.Tag,
            title = t("serial_number"),
            subtitle = displaySerial ?: "-"
        )
        HorizontalDivider(modifier = Modifier.padding(start = 60.dp), thickness = 0.5.dp)

        // Companionship days (tappable to toggle activation date)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (activateDays != null) Modifier.clickable { showActivateDate.value = !showActivateDate.value } else Modifier)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Icon(Icons.Filled.CalendarMonth, null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(24.dp).width(28.dp))
            Text(t("activated_label"), fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // With no activateDays, the row has no click handler and shows the not_activated text
            // dimmer, at alpha 0.3.
            if (activateDays != null) {
                // The date shows only when the toggle is on and activateDateText exists. Otherwise
                // activateDays is put into the companionship_days format string through
                // String.format.
                val text = if (showActivateDate.value && activateDateText != null) activateDateText
                    else String.format(t("companionship_days"), activateDays)
                Text(text, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            } else {
                Text(t("not_activated"), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(start = 60.dp), thickness = 0.5.dp)

        // Warranty remaining (tappable to toggle expiry date)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (warrantyRemaining > 0) Modifier.clickable { showExpiryDate.value = !showExpiryDate.value } else Modifier)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SFSymbolIcon(name = "checkmark.seal", modifier = Modifier.size(24.dp).width(28.dp), tint = MaterialTheme.colorScheme.onSurface)
            Text(t("warranty"), fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // When warrantyRemaining is 0 or below, the text turns red and the row above has no
            // click handler. showExpiryDate is only flipped here, and the displayed string always
            // comes from warrantyText.
            Text(
                warrantyText,
                fontSize = 14.sp,
                color = if (warrantyRemaining <= 0) Color.Red.copy(alpha = 0.7f)
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            )
        }

    }
}
