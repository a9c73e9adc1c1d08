/*
 * Shows a debug log panel for one device, with a capture switch, clear, copy and upload buttons,
 * and a scrolling list that merges the device's scan records with its system logs by timestamp.
 * The capture switch keeps three things in step: the local debugActive state, the saved
 * debugEnabled flag (through loadDeviceParams/saveDeviceParams), and the command sent by
 * BleService.sendDebugToggle. If capture is still on when the screen leaves composition, a dispose
 * handler turns it off on the device and in the saved params. The upload and result-message states
 * are created as MutableState objects so that they can be handed to uploadDebugLog.
 * CapsuleTextButton draws the pill buttons in the control row.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.DebugLogStore
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 调试日志界面
@Composable
fun DebugLogScreen(
    deviceId: String,
    appState: AppState,
    active: Boolean,
    onBack: () -> Unit,
) {
    // 读取语言，语言切换时重组
    appState.language
    // These are read from DebugLogStore during composition, and the merged list below is rebuilt
    // from them each time the screen recomposes.
    val records = DebugLogStore.records
    val deviceInfo = DebugLogStore.deviceInfo
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    // Kept as a state object, not only as a delegated var, so the same state can be passed to
    // uploadDebugLog; the var below reads and writes that same state.
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    val resultMsgState = remember { mutableStateOf<String?>(null) }
    var resultMsg by resultMsgState
    val params = remember(deviceId) { loadDeviceParams(deviceId) }
    // Starts from the saved flag, but this remember has no key, so a later change of deviceId does
    // not reset it.
    var debugActive by remember { mutableStateOf(params.debugEnabled) }

    // Sets the message, then starts a coroutine that clears it after 3000 ms. Each call starts its
    // own timer.
    fun showResult(msg: String) { resultMsg = msg; scope.launch { delay(3000); resultMsg = null } }

    // Points DebugLogStore at this device on the first composition and again whenever deviceId
    // changes.
    LaunchedEffect(deviceId) {
        DebugLogStore.setDevice(deviceId)
    }
    // onDispose runs when the screen leaves composition or deviceId changes. It reads debugActive
    // at that moment and uses the deviceId this effect was created with.
    DisposableEffect(deviceId) {
        onDispose {
            if (debugActive) {
                BleService.sendDebugToggle(false, deviceId)
                // Loads fresh params instead of reusing the remembered copy, so only debugEnabled
                // changes and values saved since composition are not overwritten.
                val p = loadDeviceParams(deviceId)
                p.debugEnabled = false
                saveDeviceParams(deviceId, p)
            }
        }
    }

    // 拖拽指示
    Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(12.dp))
            // The drag handle is drawn darker (alpha 0.34) while the screen is active, and lighter
            // (0.22) otherwise.
            Box(Modifier.size(36.dp, 4.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurface.copy(alpha = if (active) 0.34f else 0.22f)))
            Spacer(Modifier.height(8.dp))
            Text(t("debug_log_title"), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 控制行：抓取开关 + 清除 + 复制 + 上传（同排）
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 抓取开关
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t("debug_capture"), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(6.dp))
                Switch(
                    checked = debugActive,
                    onCheckedChange = { on ->
                        if (on) {
                            // Only turning capture on is checked. It needs the device to be in
                            // appState.devices and connected. Returning early leaves debugActive
                            // unchanged, so the switch stays off.
                            val device = appState.devices.firstOrNull { it.id == deviceId }
                            if (device == null || !device.isConnected) {
                                showResult(t("debug_not_connected"))
                                return@Switch
                            }
                        }
                        debugActive = on
                        // 持久化开关状态
                        val p = loadDeviceParams(deviceId)
                        p.debugEnabled = on
                        saveDeviceParams(deviceId, p)
                        BleService.sendDebugToggle(on, deviceId)
                    },
                    modifier = Modifier.height(28.dp),
                )
            }
            // This weighted spacer pushes the three buttons to the right end of the row.
            Spacer(Modifier.weight(1f))
            // 清除
            CapsuleTextButton(t("debug_clear"), onClick = {
                DebugLogStore.clear()
                DebugLogStore.clearSystemLogs()
            })
            // 复制
            CapsuleTextButton(t("debug_copy"), onClick = {
                clipboardManager.setText(AnnotatedString(DebugLogStore.allText()))
                showResult(t("debug_copied"))
            }, enabled = records.isNotEmpty() || com.milerel.hiku.app.ble.DebugLogStore.unpairedBrakeDiagnostics.isNotEmpty() || com.milerel.hiku.app.ble.DebugLogStore.systemLogs.any { it.deviceId == deviceId || it.deviceId.isEmpty() })
            // 上传
            CapsuleTextButton(t("debug_upload"), onClick = {
                if (!uploading && records.isNotEmpty()) {
                    // Set on the main thread before the launch, so the button disables at once and
                    // a second tap fails the guard above.
                    uploading = true
                    // The upload runs on the IO dispatcher, using the records and deviceInfo
                    // values captured when the button was tapped.
                    scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        uploadDebugLog(deviceInfo, deviceId, records, uploadingState, scope, resultMsgState)
                    }
                }
            }, enabled = !uploading && records.isNotEmpty(), contentColor = MaterialTheme.colorScheme.primary, containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), loading = uploading)
        }

        // The result line appears only while showResult's message is non-null.
        resultMsg?.let { msg ->
            Text(msg, modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }

        // 设备信息
        if (deviceInfo != null) {
            // Serial, MAC and firmware are shown only once DebugLogStore has device info.
            Text(
                "SN: ${deviceInfo.serial}  MAC: ${deviceInfo.mac}  FW: ${deviceInfo.firmware}",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }

        // 合并日志 + 系统日志
        val systemLogs = com.milerel.hiku.app.ble.DebugLogStore.systemLogs.filter { it.deviceId == deviceId || it.deviceId.isEmpty() }
        // A new formatter is made on each composition. It shows only HH:mm:ss, so ordering uses
        // the raw ts, not this text.
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val sysEntries = systemLogs.map { Pair(it.ts, "[${formatter.format(Date(it.ts))}] ${it.msg}") }
        val scanEntries = records.map { Pair(it.ts, "[${formatter.format(Date(it.ts))}] #${it.seq}  ${it.summaryText}") }
        // sortedBy is stable, so entries with equal timestamps keep system entries first. For
        // example, a system log and a scan record both at ts 1000 list the system line above the
        // scan line.
        val allLogEntries = (sysEntries + scanEntries).sortedBy { it.first }

        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(vertical = 12.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            val scrollState = rememberScrollState()
            // Keyed on the entry count, so it scrolls to the bottom only when the count changes.
            // If a clear followed by new entries leaves the same count, it does not scroll again.
            LaunchedEffect(allLogEntries.size) { if (allLogEntries.isNotEmpty()) scrollState.animateScrollTo(scrollState.maxValue) }

            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(12.dp),
            ) {
                // When there are no entries, the hint shows "waiting" if capture is on and "enable
                // first" if it is off.
                if (allLogEntries.isEmpty()) {
                    Text(
                        t(if (debugActive) "debug_waiting" else "debug_enable_first"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    allLogEntries.forEach { (_, line) ->
                        val isApi = line.contains("SERIAL")
                        // Lines containing "SERIAL" are drawn in orange, and all other lines use
                        // onSurface.
                        Text(
                            line, color = if (isApi) Color(0xFFFFA500) else MaterialTheme.colorScheme.onSurface,
                            fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp,
                        )
                        // A faint divider separates each entry.
                        HorizontalDivider(thickness = 0.3.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped clickable box. When disabled, it dims both the container and the content to
 * 40% alpha and ignores clicks. Only enabled controls clicks; loading changes what is drawn, not
 * whether the box is clickable.
 */
@Composable
private fun CapsuleTextButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    loading: Boolean = false,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(100))
            .background(if (enabled) containerColor else containerColor.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // While loading, a 14 dp spinner replaces the label, so the pill can change width.
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = if (enabled) contentColor else contentColor.copy(alpha = 0.4f), strokeWidth = 2.dp)
        } else {
            Text(text, color = if (enabled) contentColor else contentColor.copy(alpha = 0.4f), fontSize = 13.sp)
        }
    }
}
