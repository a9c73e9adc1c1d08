/*
 * Renders one list entry as a mode tab for the effect at index, highlighted when it matches
 * selectedIndex. A click stores the index as selected, then sends it, persists params and syncs
 * the brake mode, in that order.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.currentLanguage
import com.milerel.hiku.app.device.DeviceAllParams
import com.milerel.hiku.app.device.EffectMeta
import com.milerel.hiku.app.t

@Composable
fun LazyItemScope.BreakContentModeItem(
    items: List<Any?>,
    index: Int,
    isDark: Boolean,
    targetDevice: DeviceModel?,
    deviceId: String,
    doSend: (Int) -> Unit,
    params: DeviceAllParams,
    selectedIndex: MutableIntState,
    hasApplied: MutableState<Boolean>,
) {
    // Throws ClassCastException unless the item is an EffectMeta, so items must hold only effects.
    val effect = items[index] as EffectMeta
    // Gradients cycle through brakeColorSets by index: with 4 sets, index 5 takes set 1.
    ModeTab(
        label = t("mode_name_${effect.id}"),
        sub = if (currentLanguage.startsWith("zh")) effect.nameEn else effect.name,
        isSelected = selectedIndex.intValue == index,
        tabGradient = brakeColorSets[index % brakeColorSets.size],
        isPlus = isDark,
        onClick = {
            selectedIndex.intValue = index
            sendBLE(doSend, selectedIndex, hasApplied, targetDevice, deviceId, index)
            persistParams(params, deviceId, selectedIndex)
            syncBrakeMode(deviceId, params, index)
        },
        modifier = Modifier.scrollEntrance(),
    )
}
