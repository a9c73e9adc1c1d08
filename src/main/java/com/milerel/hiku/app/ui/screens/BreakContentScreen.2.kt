/*
 * Shows the brake-light effect screen for one device: a parameter card for the selected effect at
 * the top, a horizontal row of effect items near the bottom, and a color-picker bottom sheet. On
 * entry it waits for BLE and asks the light for its state. The first state report from this
 * device's address is copied once into the persisted params, and appliedToDevice guards that copy.
 * Edits in the card or the picker build an 8-byte command through sendBleCommand, then persist and
 * sync the params. The selection state, appliedToDevice and deviceParams are handed to the row
 * items and helper functions, so they all read and change the same values.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.brakeEffects
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.ui.theme.AppTheme
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BreakContentScreen(
    appState: AppState,
    deviceId: String,
    isDark: Boolean,
    topPadding: Dp
) {
    // 语言切换时重组
    @Suppress("UNUSED_VARIABLE")
    val lang = appState.language

    // 持久化参数存储
    val deviceParams = remember { loadDeviceParams(deviceId) }
    // 当前选中效果索引（从持久化数据恢复）
    val selectedIndexState = remember { mutableIntStateOf(deviceParams.lastBrakeIndex) }
    // Delegated view of selectedIndexState; the state object itself is passed to sendBLE,
    // persistParams and each row item so they can change the selection too.
    var selectedIndex by selectedIndexState
    // 是否已应用过设备状态（防止 BLE 状态回调重复应用）
    val appliedToDevice = remember { mutableStateOf(false) }
    // 底部颜色选择器弹出状态
    val showColorSheet = remember { mutableStateOf(false) }
    // 当前正在编辑的颜色位置索引（点色块时设置，ColorPicker 从此位置读取颜色并写回）
    val editingColorIndex = remember { mutableIntStateOf(0) }

    // 精确匹配 id、序列号或 bleUuid
    val deviceModel = appState.devices.firstOrNull {
        // deviceModel may be null when nothing matches; it is passed on as is to sendBLE and the
        // row items.
        it.id == deviceId || it.serialNumber == deviceId || it.bleUuid == deviceId
    }

    // BLE 下发回调
    val sendBleCommand: (Int) -> Unit = remember(deviceParams) {
        {
            // The effect's brake mode id (100-113); the state reader finds the card by the same id.
            val mode = brakeEffects[it].id
            // deviceParams is captured by remember, so later recompositions keep this lambda and
            // read the same mutable params object.
            val params = modeOf(deviceParams, it)
            // Only direction is clamped before packing; the other values are clamped while the
            // packet is built.
            val direction = params.direction.coerceIn(0, 5)
            val brightness = params.brightness
            val speed = params.speed
            val lengthRatio = params.ratio
            val color = params.colorHexes[params.selectedColorIndex]
            // Packet order is mode, speed (1..20), brightness, length, R, G, B, direction.
            // Brightness 50.0 percent gives 127.5, which rounds to 128. A ratio of 1.0 gives a
            // length byte of 100. Color 0xFF8000 splits into 255, 128, 0. Mode ids up to 113 still
            // fit in a signed byte.
            val packet = byteArrayOf(
                mode.toByte(),
                speed.roundToInt().coerceIn(1, 20).toByte(),
                ((brightness * 255.0 / 100.0).roundToInt()).coerceIn(0, 255).toByte(),
                (lengthRatio * 100.0).roundToInt().coerceIn(1, 255).toByte(),
                ((color shr 16) and 0xFF).toByte(),
                ((color shr 8) and 0xFF).toByte(),
                (color and 0xFF).toByte(),
                direction.toByte()
            )
            BleService.writeCommand(packet)
        }
    }

    // 等待 BLE 就绪后读取设备状态
    LaunchedEffect(deviceId) {
        var waited = 0L
        // Polls every 200 ms. waited is checked before each delay, so the give-up happens at 3200
        // ms, after 16 waits.
        while (!BleService.isReady) {
            if (waited > 3000L) {
                // Marking the state as applied stops the state-report effect below from later
                // overwriting the stored params.
                appliedToDevice.value = true
                return@LaunchedEffect
            }
            delay(200L)
            waited += 200L
        }
        // 防串台：确认当前 BLE 已连接的是正确设备
        if (!readyForThisDevice(deviceModel, deviceId)) {
            appliedToDevice.value = true
            return@LaunchedEffect
        }

        // After the request, the report handler has 3 s to apply a matching state. After that the
        // flag is set anyway, so any late report is ignored.
        delay(200L)
        BleService.readCurrentState()
        delay(3000L)
        if (!appliedToDevice.value) appliedToDevice.value = true
    }

    // 使用 bleUuid 查找 session
    val bleDeviceUuid = appState.devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId }?.bleUuid?.takeIf { it.isNotBlank() }
    val readStateDeviceAddress = BleService.deviceStateUpdatedAddress
    // Keyed on the address read during composition, so the effect runs again whenever that
    // reported address changes.
    LaunchedEffect(readStateDeviceAddress) {
        // Once applied, later device reports never replace values the user has edited.
        if (appliedToDevice.value) return@LaunchedEffect
        val targetAddress = bleDeviceUuid ?: BleService.addressFor(deviceId)
        if (readStateDeviceAddress.isNotBlank() && readStateDeviceAddress == targetAddress) {
            val session = bleDeviceUuid?.let { BleService.sessions[it] } ?: BleService.sessionFor(deviceId)
            // Without a session state it returns before setting the flag, so a later report can
            // still be applied.
            val state = session?.currentDeviceState ?: return@LaunchedEffect
            val mode = state.mode
            // The card whose brake mode id the light reports; another mode leaves the card as it is.
            val index = brakeEffects.indexOfFirst { it.id == mode }
            if (index >= 0) {
                selectedIndex = index
                // Mutates the stored mode params in place; they are only saved to storage when an
                // edit later calls persistParams.
                val p = deviceParams.brakeModes[index]
                // Converts the device's 0..255 brightness back to percent, so 128 becomes about
                // 50.2.
                p.brightness = (state.brightness * 100.0 / 255.0).coerceIn(0.0, 100.0)
                p.speed = state.speed.toDouble().coerceIn(1.0, 20.0)
                // Length 100 gives a ratio of 1.0. Length 10 gives 0.1, which is raised to 0.25,
                // and that is sent back later as 25.
                p.ratio = (state.length / 100.0).coerceIn(0.25, 2.0)
                p.direction = state.direction.coerceIn(0, 5)
                // Packs r, g and b into 0xRRGGBB; for example r=255, g=128, b=0 gives 0xFF8000.
                val deviceColor = (state.r shl 16) or (state.g shl 8) or state.b
                val colorIndex = p.colorHexes.indexOf(deviceColor)
                if (colorIndex >= 0) {
                    p.selectedColorIndex = colorIndex
                } else {
                    // A device color that is not in the palette replaces slot 1 and becomes the
                    // selected color there.
                    p.colorHexes[1] = deviceColor
                    p.selectedColorIndex = 1
                }
            }
            // Set even when the reported mode matches no effect, so only one matching report is
            // ever considered.
            appliedToDevice.value = true
        }
    }

    val backgroundGradient = if (isDark) AppTheme.darkGradient else AppTheme.lavenderGradient

    // ── 页面布局 ──
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGradient)
    ) {
        // 顶部留出 topPadding
        Box(modifier = Modifier.fillMaxSize().padding(top = topPadding)) {
            // ── 参数卡片（顶部）──
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
            ) {
                val currentIndex = selectedIndex
                // The modulo wraps the palette choice when there are fewer color sets than
                // effects.
                val palette = brakeColorSets[selectedIndex % brakeColorSets.size]
                val currentParams = modeOf(deviceParams, selectedIndex)
                // Each parameter change sends the command, saves the params and the selection, and
                // then syncs the mode. Tapping a color slot records that slot index and opens the
                // picker sheet.
                ParameterCard(
                    modifier = Modifier.padding(start = 20.dp, top = 100.dp, end = 20.dp),
                    index = currentIndex,
                    params = currentParams,
                    colors = palette,
                    onChanged = {
                        sendBLE(sendBleCommand, selectedIndexState, appliedToDevice, deviceModel, deviceId)
                        persistParams(deviceParams, deviceId, selectedIndexState)
                        syncBrakeMode(deviceId, deviceParams, selectedIndex)
                    },
                    onOpenColorPicker = { newIndex ->
                        editingColorIndex.intValue = newIndex
                        showColorSheet.value = true
                    },
                )
            }

            // ── 底部效果列表 ──
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 200.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                val modeCount = brakeEffects.size
                // LazyListState hoisted so LaunchedEffect can control scroll
                val listState = rememberLazyListState()
                // When the selected effect changes, scroll to show it + 1 neighbor
                LaunchedEffect(selectedIndex) {
                    // The scroll target is one before the selection so one neighbour stays visible.
                    // The first effect gets its own case because that offset would fall outside the
                    // list, and the last effect scrolls to the end of the list.
                    when (selectedIndex) {
                        0 -> listState.animateScrollToItem(0)
                        // Scrolls by the list's real item count, not by modeCount.
                        modeCount - 1 -> listState.animateScrollToItem(listState.layoutInfo.totalItemsCount - 1)
                        else -> listState.animateScrollToItem(selectedIndex - 1)
                    }
                }
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every item shares the same send lambda, params, selection state and applied
                    // flag, so a tap in the row updates the card above.
                    itemsIndexed(brakeEffects) { index, effect ->
                        BreakContentModeItem(
                            items = brakeEffects,
                            index = index,
                            isDark = isDark,
                            targetDevice = deviceModel,
                            deviceId = deviceId,
                            doSend = sendBleCommand,
                            params = deviceParams,
                            selectedIndex = selectedIndexState,
                            hasApplied = appliedToDevice,
                        )
                    }
                }
            }
        }
    }

    // 底部颜色选择器
    if (showColorSheet.value) {
        // The selection is read once per composition. The sheet edits the effect that was selected
        // when it was composed, and it reads brakeModes directly instead of going through modeOf.
        val idx = selectedIndex
        val cardParams = deviceParams.brakeModes[idx]
        AppModalBottomSheet(
            onDismissRequest = {
                showColorSheet.value = false
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isDarkTheme = isDark,
        ) {
            val colors = cardParams.colorHexes
            // Falls back to 0xFF0000 when the editing index is outside the color list.
            val selectedColor = colors.getOrElse(editingColorIndex.intValue) { 0xFF0000 }

            // BrakeColorPickerHSV：保存 + 发 BLE + 持久化
            BrakeColorPickerHSV(
                initialHex = selectedColor,
                onColorChange = { newColor ->
                    // 写回当前编辑的颜色位置
                    cardParams.colorHexes[editingColorIndex.intValue] = newColor
                    // 发 BLE 指令
                    sendBLE(sendBleCommand, selectedIndexState, appliedToDevice, deviceModel, deviceId)
                    persistParams(deviceParams, deviceId, selectedIndexState)
                    syncBrakeMode(deviceId, deviceParams, idx)
                },
            )
        }
    }
}
