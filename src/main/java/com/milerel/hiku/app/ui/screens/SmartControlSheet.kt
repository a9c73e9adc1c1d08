/*
 * Builds the smart-control settings sheet for one BLE device, covering brake, sleep and wake
 * sensor options. Each option is a Compose state holder seeded from the stored device params.
 * Moving a control only changes local state; releasing a slider pushes the whole extended config
 * through BleService and writes every smart field back with saveDeviceParams. An isSyncing flag
 * starts true and is cleared 100 ms after the state read is requested, and a second effect copies
 * the device's brake state into the toggle on each deviceStateTick. sendSmartExt and
 * saveSmartParams take every holder as a parameter, so any composable given the same holders sends
 * and saves the same full set.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.FluidSlider
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.primary
import kotlinx.coroutines.delay

@Composable
fun SmartControlSheet(appState: AppState, deviceId: String, isDark: Boolean) {
    // Gelesen, damit das Sheet bei Sprachwechsel neu zusammengesetzt wird
    appState.language
    appState.isEnglish
    // Keyed on deviceId, but the holders below use remember without a key, so they are seeded from
    // params only on their first composition.
    val params = remember(deviceId) { loadDeviceParams(deviceId) }
    val bg = AppTheme.cardBg(isDark)

    // Sliders work on Float, so the integer params are widened here and truncated back with
    // toInt() whenever they are sent or saved.
    val gyroThreshold = remember { mutableFloatStateOf(params.gyroThreshold.toFloat()) }
    val gyroConfirm   = remember { mutableFloatStateOf(params.gyroConfirm.toFloat()) }
    val gyroHoldMs    = remember { mutableFloatStateOf(params.gyroHoldMs.toFloat()) }
    val brakeEnabled  = remember { mutableStateOf(params.brakeEnabled) }
    val stillThreshold= remember { mutableFloatStateOf(params.stillThreshold.toFloat()) }
    val wakeThreshold = remember { mutableFloatStateOf(params.wakeThreshold.toFloat()) }
    val wakeConfirmCnt= remember { mutableFloatStateOf(params.wakeConfirmCnt.toFloat()) }
    // indexOf gives -1 for a stored value missing from the list, and coerceAtLeast(0) falls back
    // to the first option. For example, a stored 7 becomes index 0, and the next send or save
    // writes SLEEP_OPTIONS[0] = 0.
    val sleepIdx      = remember { mutableIntStateOf(SLEEP_OPTIONS.indexOf(params.sleepTimeoutMin).coerceAtLeast(0)) }
    val autoOffIdx    = remember { mutableIntStateOf(AUTO_OFF_OPTIONS.indexOf(params.autoOffMin).coerceAtLeast(0)) }
    val fallDetect    = remember { mutableStateOf(params.fallDetectEnabled) }

    // Blockiert sendGyro()/sendGyroExt(), solange der Gerätezustand synchronisiert wird
    val isSyncing = remember { mutableStateOf(true) }
    // Schlüssel für den Brake-Abgleich mit dem Gerätezustand weiter unten
    val deviceStateTick = BleService.deviceStateTick

    // Keyed on Unit, so it runs once while the sheet stays composed. The active device is assigned
    // before the state read is requested.
    LaunchedEffect(Unit) {
        // Dieses Gerät als aktive Session setzen und aktuellen Zustand anfordern
        BleService.activeDeviceId = deviceId
        BleService.readCurrentState()
        // Any slider released during this fixed 100 ms window is not sent, because sendSmartExt
        // still sees isSyncing as true and force defaults to false.
        delay(100)
        isSyncing.value = false
    }

    // Brake-Toggle mit dem Gerätezustand abgleichen: ein ausstehendes Ziel hat Vorrang,
    // bei einem Brake-Fehler bleibt der Toggle unverändert
    LaunchedEffect(deviceStateTick) {
        // With no session or no state yet, nothing changes; the effect runs again when
        // deviceStateTick changes.
        val st = BleService.sessionFor(deviceId)?.currentDeviceState ?: return@LaunchedEffect
        val target = BleService.brakeTarget(deviceId)
        // A pending target wins over the reported device value, so the toggle keeps the requested
        // setting until BleService no longer reports a target.
        if (target != null) { brakeEnabled.value = target; return@LaunchedEffect }
        if (BleService.brakeError(deviceId) != null) return@LaunchedEffect
        if (brakeEnabled.value != st.brakeEnabled) {
            // Gerätewert übernehmen, ohne ihn über sendGyro()/sendGyroExt() zurückzusenden
            isSyncing.value = true
            brakeEnabled.value = st.brakeEnabled
            isSyncing.value = false
        }
    }

    fun sendGyro() {
        if (isSyncing.value) return
        BleService.setGyroConfig(
            gyroThreshold.floatValue.toInt(),
            gyroConfirm.floatValue.toInt(),
            gyroHoldMs.floatValue.toInt(),
            deviceId
        )
    }

    // force=true umgeht die isSyncing-Sperre
    fun sendGyroExt(force: Boolean = false) = sendSmartExt(deviceId, brakeEnabled, stillThreshold, wakeThreshold, wakeConfirmCnt, sleepIdx, fallDetect, autoOffIdx, isSyncing, force)

    // Speichert alle Smart-Werte lokal in den Geräteparametern
    fun save() = saveSmartParams(deviceId, brakeEnabled, gyroThreshold, gyroConfirm, gyroHoldMs, stillThreshold, wakeThreshold, wakeConfirmCnt, sleepIdx, fallDetect, autoOffIdx)

    // Ordnet den Wert einer von fünf Stufen zwischen min und max zu
    fun levelLabel(value: Float, min: Float, max: Float): String {
        // Normalises value into 0..1 over the given range and scales it to five buckets. For
        // example, 600 in 200..1000 gives norm 0.5, then 2.5, which is index 2. 1000 gives exactly
        // 5, which coerceIn caps at 4.
        val norm = (value - min) / (max - min)
        // The translated string must contain at least five comma-separated entries, or labels[4]
        // throws for values in the top bucket.
        val labels = t("vibration_sensitivity_labels").split(",")
        return labels[(norm * 5).toInt().coerceIn(0, 4)]
    }

    // Vertical scrolling keeps every section reachable when the sheet is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            t("smart_control_title"),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        )

        // ── Abschnitt 1: Bremse ───────────────────────────────────────────────
        SmartSectionHeader(t("brake_section"))
        // The brake section gets every state holder, not just the brake ones, because its sends
        // and saves go through the shared helpers with the full parameter set.
        SettingsGroupCard(bg) {
            brakeSectionContent(
                deviceId        = deviceId,
                brakeEnabled    = brakeEnabled,
                gyroThreshold   = gyroThreshold,
                gyroConfirm     = gyroConfirm,
                gyroHoldMs      = gyroHoldMs,
                stillThreshold  = stillThreshold,
                wakeThreshold   = wakeThreshold,
                wakeConfirmCnt  = wakeConfirmCnt,
                sleepIdx        = sleepIdx,
                fallDetect      = fallDetect,
                autoOffIdx      = autoOffIdx,
                isSyncing       = isSyncing
            )
        }

        // ── Abschnitt 2: Schlafen ─────────────────────────────────────────────
        SmartSectionHeader(t("sleep_section"))
        // Receives the same holders as the brake section, so a change made in either section is
        // seen by the other and by the wake sliders.
        SettingsGroupCard(bg) {
            sleepSectionContent(
                deviceId        = deviceId,
                isDark          = isDark,
                sleepIdx        = sleepIdx,
                isSyncing       = isSyncing,
                fallDetect      = fallDetect,
                stillThreshold  = stillThreshold,
                wakeThreshold   = wakeThreshold,
                wakeConfirmCnt  = wakeConfirmCnt,
                autoOffIdx      = autoOffIdx,
                brakeEnabled    = brakeEnabled,
                gyroThreshold   = gyroThreshold,
                gyroConfirm     = gyroConfirm,
                gyroHoldMs      = gyroHoldMs
            )
        }

        // ── Abschnitt 3: Aufwachen ────────────────────────────────────────────
        SmartSectionHeader(t("wake_section"))
        SettingsGroupCard(bg) {
            // onValueChange only updates local state. The BLE send and the save run once on
            // release, so dragging does not emit a config per frame.
            SmSlider(
                title           = t("vibration_filter_title"),
                value           = "${levelLabel(stillThreshold.floatValue, 200f, 1000f)}  ${stillThreshold.floatValue.toInt()}",
                hint            = t("vibration_filter_hint"),
                sliderValue     = stillThreshold.floatValue,
                range           = 200f..1000f,
                steps           = 3,
                onValueChange   = { stillThreshold.floatValue = it },
                onValueChangeFinished = { sendGyroExt(); save() },
                width           = 400f
            )
            // Indented divider between rows of the same card.
            HorizontalDivider(thickness = 0.5.dp, modifier = Modifier.padding(start = 20.dp))
            // Labelled with the same five-bucket scale as the filter but over 200..2000. For
            // example, 1100 gives norm 0.5, which is index 2.
            SmSlider(
                title           = t("wake_threshold_title"),
                value           = "${levelLabel(wakeThreshold.floatValue, 200f, 2000f)}  ${wakeThreshold.floatValue.toInt()}",
                hint            = t("wake_threshold_hint"),
                sliderValue     = wakeThreshold.floatValue,
                range           = 200f..2000f,
                steps           = 8,
                onValueChange   = { wakeThreshold.floatValue = it },
                onValueChangeFinished = { sendGyroExt(); save() },
                width           = 1000f
            )
            HorizontalDivider(thickness = 0.5.dp, modifier = Modifier.padding(start = 20.dp))
            // Shows a plain count, because a level label adds nothing for a small integer range.
            SmSlider(
                title           = t("wake_confirms_title"),
                value           = wakeConfirmCnt.floatValue.toInt().toString(),
                hint            = t("wake_confirms_hint"),
                sliderValue     = wakeConfirmCnt.floatValue,
                range           = 1f..20f,
                steps           = 18,
                onValueChange   = { wakeConfirmCnt.floatValue = it },
                onValueChangeFinished = { sendGyroExt(); save() },
                width           = 6f
            )
        }

    }
}

// The sheet's sends and saves, which its brake and sleep sections make too.
internal fun sendSmartExt(
    deviceId: String, brakeEnabled: MutableState<Boolean>, stillThreshold: MutableFloatState, wakeThreshold: MutableFloatState,
    wakeConfirmCnt: MutableFloatState, sleepIdx: MutableIntState, fallDetect: MutableState<Boolean>, autoOffIdx: MutableIntState,
    isSyncing: MutableState<Boolean>, force: Boolean,
) {
    // force skips this local gate and is also forwarded as bypassGuard, so a forced call gets past
    // both this check and BleService's own guard.
    if (isSyncing.value && !force) return
    // Always sends the complete extended config, so changing one slider also resends the current
    // sleep, fall, auto-off and brake values. The indices are mapped through the option lists,
    // which requires them to stay within list bounds.
    BleService.setGyroExtConfig(
        sleepTimeoutMin  = SLEEP_OPTIONS[sleepIdx.intValue],
        fallDetect       = fallDetect.value,
        stillThreshold   = stillThreshold.floatValue.toInt(),
        wakeThreshold    = wakeThreshold.floatValue.toInt(),
        wakeConfirmCnt   = wakeConfirmCnt.floatValue.toInt(),
        autoOffMin       = AUTO_OFF_OPTIONS[autoOffIdx.intValue],
        deviceId         = deviceId,
        brakeEnabled     = brakeEnabled.value,
        bypassGuard      = force
    )
}

/**
 * Reloads the params instead of reusing the copy held by the sheet, so fields outside the smart
 * set keep whatever is currently stored.
 */
internal fun saveSmartParams(
    deviceId: String, brakeEnabled: MutableState<Boolean>, gyroThreshold: MutableFloatState, gyroConfirm: MutableFloatState,
    gyroHoldMs: MutableFloatState, stillThreshold: MutableFloatState, wakeThreshold: MutableFloatState, wakeConfirmCnt: MutableFloatState,
    sleepIdx: MutableIntState, fallDetect: MutableState<Boolean>, autoOffIdx: MutableIntState,
) {
    val p = loadDeviceParams(deviceId)
    p.gyroThreshold  = gyroThreshold.floatValue.toInt()
    p.gyroConfirm    = gyroConfirm.floatValue.toInt()
    p.gyroHoldMs     = gyroHoldMs.floatValue.toInt()
    p.brakeEnabled   = brakeEnabled.value
    p.stillThreshold  = stillThreshold.floatValue.toInt()
    p.wakeThreshold   = wakeThreshold.floatValue.toInt()
    p.wakeConfirmCnt  = wakeConfirmCnt.floatValue.toInt()
    // Persists the option value, not the index, so a later load finds it again through indexOf.
    p.sleepTimeoutMin = SLEEP_OPTIONS[sleepIdx.intValue]
    p.fallDetectEnabled = fallDetect.value
    p.autoOffMin = AUTO_OFF_OPTIONS[autoOffIdx.intValue]
    saveDeviceParams(deviceId, p)
}

// ── Hilfs-Komponenten ─────────────────────────────────────────────────────────
internal val SLEEP_OPTIONS = listOf(0, 3, 5, 10, 15, 20)
internal val AUTO_OFF_OPTIONS = listOf(0, 30, 60, 120, 180)

/**
 * Dimmed small label placed above each card, with no bottom padding so it sits close to its card.
 */
@Composable
private fun SmartSectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 0.dp)
    )
}

/**
 * Rounded card with flat tonal elevation; children stack in a plain Column without spacing, so
 * each row supplies its own padding and the dividers sit flush.
 */
@Composable
private fun SettingsGroupCard(bg: Color, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius.dp),
        color = bg,
        tonalElevation = 0.dp
    ) {
        Column { content() }
    }
}

// Slider-Zeile: Titel, Monospace-Wert, Slider und Hinweis
@Composable
internal fun SmSlider(
    title: String,
    value: String,
    hint: String,
    sliderValue: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    width: Float? = null
) {
    // Inner padding matches the 20 dp divider indent. FluidSlider receives steps raised by two for
    // positive values, so 3 becomes 5 and 18 becomes 20, while 0 stays 0.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(value, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), color = MaterialTheme.colorScheme.onSurface)
        }
        // steps=0 → stufenloser Slider
        FluidSlider(value = sliderValue, onValueChange = onValueChange, valueRange = range, steps = if (steps > 0) steps + 2 else 0, activeColor = primary, inactiveColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), onValueChangeFinished = onValueChangeFinished, modifier = Modifier.fillMaxWidth())
        Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f))
    }
}

/**
 * Dropdown row in which the caller owns the selection. The row shows the value text it is given
 * and reports the chosen index through onSelect, without changing its own display.
 */
@Composable
internal fun SmartPickerRow(
    title: String,
    value: String,
    hint: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    isDark: Boolean
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            // Menu visibility is local to each row, so only the tapped row's menu opens.
            var expanded by remember { mutableStateOf(false) }
            Box {
                // The clickable has no indication, so tapping shows no ripple; the remembered
                // interaction source stays stable across recompositions.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { expanded = true }
                        .padding(4.dp)
                ) {
                    Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                    SFSymbolIcon("chevron.down", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
                }
                // Anchored to the enclosing Box. The border uses the same 14 dp shape as the menu,
                // so the outline follows the rounded corners.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier
                        .widthIn(min = 148.dp)
                        .border(0.5.dp, AppTheme.separator(isDark), RoundedCornerShape(14.dp)),
                    shape = RoundedCornerShape(14.dp),
                    containerColor = AppTheme.cardBg(isDark),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    // Colour is read once, outside the loop over the items.
                    val menuPrimary = AppTheme.textPrimary(isDark)
                    // Only the item whose position equals selectedIndex is bold; an index outside
                    // the list leaves every item in normal weight.
                    options.forEachIndexed { i, opt ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    opt,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = menuPrimary,
                                    fontWeight = if (i == selectedIndex) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = { expanded = false; onSelect(i) }
                        )
                    }
                }
            }
        }
        // Hint uses the same faded style as SmSlider so both kinds of row look alike.
        Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f))
    }
}
