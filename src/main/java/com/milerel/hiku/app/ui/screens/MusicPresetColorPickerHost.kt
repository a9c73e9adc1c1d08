/*
 * Hosts a preset color picker sheet for one card of a music mode and wires its callbacks to shared
 * Compose state, the device send path and persistence. Each callback edits the working RGB list or
 * the card's stored hex colors, then calls sendBLE, and some also call BleService.setColors,
 * persist or saveColors. Behavior splits on isSingleColorMode: single mode writes one entry of the
 * card's hex list, while preset mode caches the whole list per effect and slot and honors the
 * disabled indices. The host owns no state itself; every value it changes is held by the caller.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectMeta

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every parameter is caller-owned state or a callback, so changes made here are visible to the
 * caller and to other composables that read the same holders.
 */
internal class MusicPresetColorPickerHost(
    private val editingPresetRgbs: SnapshotStateList<Triple<Int, Int, Int>>,
    private val isGradient: Boolean,
    private val defaultRgbs: List<Triple<Int, Int, Int>>,
    private val appState: AppState,
    private val disabledColorIndicesValues: Array<MutableList<Int>>,
    private val cardIdx: Int,
    private val currentIndex: MutableIntState,
    private val pendingModeSend: MutableState<Job?>,
    private val targetDevice: DeviceModel?,
    private val deviceId: String,
    private val isOnScreen: Boolean,
    private val modeSendScope: CoroutineScope,
    private val latestModeSend: State<(Int) -> Unit>,
    private val doSend: (Int) -> Unit,
    private val cardCount: Int,
    private val brightnessValues: SnapshotStateList<Double>,
    private val speedValues: SnapshotStateList<Double>,
    private val ratioValues: SnapshotStateList<Double>,
    private val directionValues: SnapshotStateList<Int>,
    private val colorIndexValues: SnapshotStateList<Int>,
    private val colorHexesValues: SnapshotStateList<MutableList<Int>>,
    private val colorGroupValues: SnapshotStateList<Int>,
    private val cachedSlotColors: MutableMap<String, List<Triple<Int, Int, Int>>>,
    private val effect: EffectMeta?,
    private val slot: Int,
    private val colorCount: Int,
    private val editingPresetColorIdx: MutableIntState,
    private val isSingleColorMode: MutableState<Boolean>,
    private val inputMode: MutableIntState,
    private val editingColorIndex: MutableIntState,
    private val musicPresetEditVersion: MutableIntState,
    private val showColorPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Box(modifier = Modifier.height(480.dp)) {
            // Reading these state values during composition makes the sheet recompose when the
            // selected color or the mode changes.
            val activeIdx = editingPresetColorIdx.intValue
            val isEnglish = appState.isEnglish()
            // Disabled slots only apply to preset editing, not to single color mode.
            val disabledIndices: List<Int> = if (isSingleColorMode.value) emptyList()
                else disabledColorIndicesValues.getOrNull(cardIdx)?.toList() ?: emptyList()

            // Arguments are positional, so their order must match the sheet's parameter order.
            PresetColorPickerSheet(
                editingPresetRgbs,
                activeIdx,
                isGradient,
                defaultRgbs,
                isEnglish,
                disabledIndices,
                2,
                { idx: Int ->
                    editingPresetColorIdx.intValue = idx
                },
                { newDisabled: List<Int> ->
                    if (!isSingleColorMode.value) {
                        // The card's disabled list is replaced in place with clear and addAll. If
                        // cardIdx has no entry, nothing is stored, but the send and persist calls
                        // still run.
                        val disabled = disabledColorIndicesValues.getOrNull(cardIdx)
                        if (disabled != null) {
                            disabled.clear()
                            disabled.addAll(newDisabled)
                        }
                        sendBLE(isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend, cardIdx)
                        persist(deviceId, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorHexesValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode)
                    }
                },
                { rgb: Triple<Int, Int, Int> ->
                    if (editingPresetColorIdx.intValue < editingPresetRgbs.size) {
                        // The bounds check skips the write when the selected index is past the end
                        // of the working list.
                        editingPresetRgbs[editingPresetColorIdx.intValue] = rgb
                    }
                    if (isSingleColorMode.value) {
                        // Packs the channels into a 24-bit RGB value; for example (18, 52, 86)
                        // gives 0x123456.
                        val hex = (rgb.first shl 16) or (rgb.second shl 8) or rgb.third
                        // colorHexesValues is indexed directly by cardIdx, so cardIdx must be a
                        // valid card index here.
                        if (editingColorIndex.intValue < colorHexesValues[cardIdx].size) {
                            // The card's list is copied, changed and assigned back, so the
                            // SnapshotStateList records a write and its readers recompose;
                            // changing the inner list in place would not be tracked.
                            val hexes = colorHexesValues[cardIdx].toMutableList()
                            hexes[editingColorIndex.intValue] = hex
                            colorHexesValues[cardIdx] = hexes
                        }
                        sendBLE(isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend, cardIdx)
                    } else {
                        // Caches the working colors under a key built from the effect id and slot,
                        // such as "7_2"; a null effect gives "null_2".
                        cachedSlotColors["${effect?.id}_$slot"] = editingPresetRgbs.toList()
                        // Increments the edit version so that readers of this counter see that the
                        // preset colors changed.
                        musicPresetEditVersion.intValue = musicPresetEditVersion.intValue + 1
                        // take runs before filterIndexed, so the filter uses positions in the
                        // working list. For example, with colorCount 3, colors [R, G, B, Y] and
                        // disabled {1}, the result is [R, B].
                        val disabled = disabledColorIndicesValues.getOrNull(cardIdx)?.toSet() ?: emptySet()
                        // Fall back to red when every color is disabled.
                        BleService.setColors(
                            editingPresetRgbs.take(colorCount)
                                .filterIndexed { index, _ -> index !in disabled }
                                .ifEmpty { listOf(Triple(255, 0, 0)) },
                            deviceId
                        )
                        // The mode send follows setColors, so it runs after the new color list has
                        // been handed to BleService.
                        sendBLE(isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend, cardIdx)
                    }
                },
                { finalRgbs: List<Triple<Int, Int, Int>> ->
                    saveColors(colorHexesValues, cardIdx, deviceId, effect, slot, cachedSlotColors, isSingleColorMode, editingColorIndex, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode, isOnScreen, modeSendScope, doSend, pendingModeSend, targetDevice, latestModeSend, musicPresetEditVersion, finalRgbs)
                    // saveColors reads isSingleColorMode before this reset, so it saves according
                    // to the mode that was active while editing.
                    showColorPicker.value = false
                    isSingleColorMode.value = true
                },
                {
                    // In single color mode this callback does nothing; only the preset path
                    // resends the filtered color list.
                    if (!isSingleColorMode.value) {
                        val disabled = disabledColorIndicesValues.getOrNull(cardIdx)?.toSet() ?: emptySet()
                        // Fall back to red when every color is disabled.
                        BleService.setColors(
                            editingPresetRgbs.take(colorCount)
                                .filterIndexed { index, _ -> index !in disabled }
                                .ifEmpty { listOf(Triple(255, 0, 0)) },
                            deviceId
                        )
                        sendBLE(isOnScreen, modeSendScope, doSend, currentIndex, pendingModeSend, targetDevice, deviceId, latestModeSend, cardIdx)
                    }
                },
                {
                    // Restores the defaults, cut to colorCount. If defaultRgbs is shorter, the
                    // working list ends up shorter than colorCount.
                    editingPresetRgbs.clear()
                    editingPresetRgbs.addAll(defaultRgbs.take(colorCount))
                    if (!isSingleColorMode.value) {
                        cachedSlotColors["${effect?.id}_$slot"] = editingPresetRgbs.toList()
                        musicPresetEditVersion.intValue = musicPresetEditVersion.intValue + 1
                    }
                    // The working list is copied before it is passed to saveColors, so later edits
                    // to editingPresetRgbs do not change the list being saved.
                    saveColors(colorHexesValues, cardIdx, deviceId, effect, slot, cachedSlotColors, isSingleColorMode, editingColorIndex, cardCount, brightnessValues, speedValues, ratioValues, directionValues, colorIndexValues, colorGroupValues, disabledColorIndicesValues, currentIndex, inputMode, isOnScreen, modeSendScope, doSend, pendingModeSend, targetDevice, latestModeSend, musicPresetEditVersion, editingPresetRgbs.toList())
                }
            )
        }
    }
}
