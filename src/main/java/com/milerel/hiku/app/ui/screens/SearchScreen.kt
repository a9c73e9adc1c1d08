package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.BleConnectionState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.ScannedDevice
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.components.SplitActionDialog
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.CardCornerRadius
import com.milerel.hiku.app.ui.theme.SurfaceDark
import com.milerel.hiku.app.ui.theme.SurfaceLight
import com.milerel.hiku.app.ui.theme.medium
import com.milerel.hiku.app.ui.theme.rememberHaptic
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen device search. It scans on entry, then lists bootloader devices first, followed by
 * scanned or connected devices that are not yet in the user's list. A device is saved when its
 * connection becomes ready, and the screen hands off to onDeviceConnected once that device is
 * saved or enters OTA bootloader mode.
 */
@Composable
fun SearchScreen(
    appState: AppState,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDeviceConnected: ((DeviceModel) -> Unit)? = null,
) {
    // Read so the screen recomposes when the language changes
    appState.language
    val surfaceColor = if (isDark) SurfaceDark else SurfaceLight
    val textColor = if (isDark) Color.White else AppTheme.cardBg(true)
    val context = LocalContext.current
    val interactionSource = remember { MutableInteractionSource() }
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptic()

    BackHandler { onDismiss() }

    // Scan elapsed tracking for minimum scan time
    val scanStartedAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val scanElapsedOk = remember { mutableStateOf(false) }
    // Keyed on the scan start time, so setting a new timestamp restarts the gate. scanElapsedOk
    // stays false for 3 s after each scan start, which keeps showScanEmpty false during that
    // window.
    LaunchedEffect(scanStartedAt.longValue) {
        scanElapsedOk.value = false
        delay(3_000)
        scanElapsedOk.value = true
    }

    // On enter: clear bootloader devices, restart scan for fresh results
    LaunchedEffect(Unit) {
        // Clear old bootloader devices from previous sessions
        BleService.bootloaderDevices.clear()

        // Timeline from entry: first scan at about 0.15 s, a retry at about 4.15 s only if both
        // lists are still empty, a stop at about 14.15 s, and OTA sessions merged at about 15.15
        // s. Keyed on Unit, so it runs once per entry to the screen.
        delay(150)
        BleService.startScan()

        // Force a second scan restart after 4s if nothing found yet
        delay(4_000)
        if (BleService.discoveredDevices.isEmpty() && BleService.bootloaderDevices.isEmpty()) {
            Log.d("SearchScreen", "4s no devices found, restart scan (scan stack refresh)")
            BleService.startScan(false)
        }

        // Stop scan 10s later
        delay(10_000)
        if (BleService.isScanning) {
            BleService.stopScan()
        }

        // After stopping scan, add connected sessions that are in OTA bootloader mode
        // to bootloaderDevices so they show at the top of the list.
        delay(1_000)
        // Only sessions in OTA bootloader mode with a GATT device are added, and each address is
        // added once. RSSI is fixed at -60 because no advertisement is read here.
        BleService.sessions.values.forEach { session ->
            if (!session.isOTABootloaderMode) return@forEach
            val device = session.gatt?.device ?: return@forEach
            // Only add if not already in bootloaderDevices
            if (BleService.bootloaderDevices.none { it.device.address == device.address }) {
                val sn = session.serialNumber ?: "Example-OTA"
                BleService.bootloaderDevices.add(
                    ScannedDevice(device, -60, sn, session.serialNumber, null, emptyList(), "myHome Labs", true)
                )
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    val isScanning = BleService.isScanning
    val discoveredDevices = BleService.discoveredDevices
    val bootloaderDevices = BleService.bootloaderDevices
    val sessions = BleService.sessions
    // Snapshot of the devices list so effects keyed on it see content changes
    val discoveredList = discoveredDevices.toList()
    val connectionState = BleService.connectionState
    val isReady = BleService.isReady
    val isOTABootloaderMode = BleService.isOTABootloaderMode

    // Address of the device currently being connected (to navigate after ready)
    val connectingAddr = remember { mutableStateOf<String?>(null) }
    // Full ScannedDevice (with serialNumber) of device being connected
    val connectingDevice = remember { mutableStateOf<ScannedDevice?>(null) }

    // Batch adding
    val isBatchAdding = remember { mutableStateOf(false) }
    val batchCandidates = remember { mutableStateOf<List<ScannedDevice>>(emptyList()) }
    val showBatchDialog = remember { mutableStateOf(false) }
    val showBatchResult = remember { mutableStateOf(false) }
    // Batch progress tracking
    val batchDone = remember { mutableIntStateOf(0) }
    val batchTotal = remember { mutableIntStateOf(0) }
    val batchAdded = remember { mutableIntStateOf(0) }
    val pendingDevice = remember { mutableStateOf<ScannedDevice?>(null) }
    val batchJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    // Frozen snapshot of devices used during batch add
    val batchFrozenDevices = remember { mutableStateOf<List<ScannedDevice>?>(null) }
    // Normalized device snapshot so list positions stay stable during batch add.
    val retainedDevices = remember { mutableStateOf<List<ScannedDevice>>(emptyList()) }

    // Keep a normalized snapshot of discovered devices in arrival order.
    // Scan updates must not reorder rows under the user's cursor.
    LaunchedEffect(discoveredList) {
        // Runs only when the scan list is non-empty, so a scan that restarts with an empty list
        // never wipes rows already shown. LinkedHashMap keeps each id at its first position and
        // later duplicates only replace the value. For example, retained [A, B] merged with
        // discovered [B', C] gives [A, B', C], so rows never move up or reorder.
        if (discoveredList.isNotEmpty()) {
            val byId = LinkedHashMap<String, ScannedDevice>()
            retainedDevices.value.forEach { byId[it.id] = it }
            discoveredList.forEach { byId[it.id] = it }
            retainedDevices.value = byId.values.toList()
        }
    }

    // Keep the visible device list stable. Only new devices append at the end.
    val retainedSnapshot = retainedDevices.value
    // Same merge as the effect above, done during composition so a newly found device appears in
    // this frame instead of waiting for the effect to write retainedDevices.
    val mergedList = remember(retainedSnapshot, discoveredList) {
        val byId = LinkedHashMap<String, ScannedDevice>()
        retainedDevices.value.forEach { byId[it.id] = it }
        discoveredList.forEach { byId[it.id] = it }
        byId.values.toList()
    }

    // Use frozen snapshot during batch add so devices don't shift under the progress card.
    val listForBatch = batchFrozenDevices.value ?: mergedList

    // Filter out already-added devices
    val notAdded = listForBatch.filter { !BleService.isAlreadyAdded(it, appState.devices) }

    // Bootloader devices — filter out those already in the user's device list
    val filteredBootloaderDevices = bootloaderDevices.toList().filter { bl ->
        val bootloaderSN = bl.serialNumber.orEmpty()
        // A blank serial or address never counts as a match, so a bootloader device with no serial
        // cannot be hidden by a user device that also has none. The address comparison ignores
        // case.
        val bootloaderMAC = bl.device.address
        appState.devices.none { user ->
            (bootloaderSN.isNotBlank() &&
                (user.serialNumber == bootloaderSN || user.id == bootloaderSN)) ||
                (bootloaderMAC.isNotBlank() &&
                    user.bleUuid.equals(bootloaderMAC, ignoreCase = true))
        }
    }

    // Also check currently connected (global) sessions not yet in discovered list,
    // but ONLY if they are NOT already in the device list (to avoid flicker).
    val extraSessions = sessions.values.filter { s ->
        s.isReady && s.serialNumber != null && connectingAddr.value == null && appState.devices.none {
            // Hidden while any connect is in flight (connectingAddr non-null). Also hidden when a
            // user device already has this serial or has a BLE id equal to the session's
            // peripheral address.
            it.serialNumber == s.serialNumber || it.bleUuid == s.peripheralAddress
        }
    }.mapNotNull { s ->
        val gatt = s.gatt ?: return@mapNotNull null
        val device = gatt.device ?: return@mapNotNull null
        // There is no scan data for a connected session, so RSSI is fixed at -50. The serial
        // doubles as the display name, with a fallback when it is null.
        ScannedDevice(device, -50, s.serialNumber ?: "Example Device", s.serialNumber, null, emptyList(), "myHome Labs", true)
    }.filter { sess ->
        notAdded.none { it.serialNumber == sess.serialNumber && it.bleUuid == sess.bleUuid }
    }

    // Combine: regular devices first, then extra sessions (connected but not in discoveredDevices)
    val activeList = notAdded + extraSessions

    // For batch add: connectable and not already added
    val batchList = activeList
        .filter { it.isConnectable && it.bleUuid.isNotBlank() && !isBatchDeviceAdded(appState, it) }
        .distinctBy { d ->
            val raw = (d.serialNumber?.takeIf { sn -> sn.isNotBlank() }) ?: d.bleUuid
            // The dedupe key is the non-blank serial number, else the BLE id, uppercased, so
            // "ab:cd" and "AB:CD" count once. distinctBy keeps the first match, so a scanned row
            // wins over an entry built from extraSessions.
            raw.uppercase()
        }

    // Build unified list: bootloader devices first, then normal devices
    val searchResults = buildList<SearchResultItem> {
        filteredBootloaderDevices.forEach { add(SearchResultItem.Bootloader(it)) }
        activeList.forEach { add(SearchResultItem.Device(it)) }
    }
    // This drives the title count, which toolbar is shown, and the content key below.
    val empty = searchResults.isEmpty()

    // ── Layout mode persistence (card vs list) ──
    val prefs = remember { context.getSharedPreferences("search_ui", Context.MODE_PRIVATE) }
    // The last chosen layout is persisted, and card mode is the default on first use.
    val isCardMode = remember { mutableStateOf(prefs.getBoolean("device_search_card_mode", true)) }

    // Ship mode selection — empty by default, user selects
    var showShipDialog by remember { mutableStateOf(false) }
    val selectedSerialsForShipping = remember { mutableStateOf(setOf<String>()) }

    // Report each discovered serial number once (admin only)
    val reportedSerials = remember { LinkedHashSet<String>() }
    LaunchedEffect(discoveredList) {
        if (!appState.isAdmin) return@LaunchedEffect
        discoveredList.forEach { device ->
            val sn = device.serialNumber?.takeIf { it.isNotBlank() } ?: return@forEach
            // add returns false for a serial seen before. reportedSerials is remembered outside
            // the effect, so each serial is reported at most once per screen instance even when
            // the effect relaunches.
            if (!reportedSerials.add(sn)) return@forEach
            // Each report runs in its own child coroutine so one slow report does not hold up the
            // others. They run in the screen's scope, so an effect relaunch does not cancel them.
            scope.launch {
                runCatching { BleService.reportDiscoveredBleDevice(sn, device) }
            }
        }
    }

    // ── Connection ready listener (fires when BLE connection + setup completes) ──
    // Use a guard to prevent re-running when already navigated
    val deviceAdded = remember { mutableStateOf(false) }
    LaunchedEffect(connectionState, isReady) {
        // Skip if we already navigated or a batch add is running
        if (deviceAdded.value || isBatchAdding.value) return@LaunchedEffect
        val isConnected = connectionState is BleConnectionState.Connected
        val addr = connectingAddr.value ?: return@LaunchedEffect
        Log.d("SearchScreen", "LaunchedEffect: connState=$connectionState isReady=$isReady mac=$addr connected=$isConnected")
        if (isReady && isConnected) {
            // Look up the DeviceSession by the address or its byte-reversed form.
            val reversedAddr = addr.split(":").reversed().joinToString(":")
            // Lookup order is the map key, the reversed key, a scan of peripheralAddress, then
            // sessionFor. For example, "AA:BB:CC:DD:EE:FF" is also tried as "FF:EE:DD:CC:BB:AA".
            val session = BleService.sessions[addr]
                ?: BleService.sessions[reversedAddr]
                ?: BleService.sessions.values.firstOrNull { s ->
                    s.peripheralAddress == addr || s.peripheralAddress == reversedAddr
                }
                ?: BleService.sessionFor(addr)
            // This shadows the outer isReady. From here on it means this device's session is
            // ready, not the global BleService flag.
            val isReady = session?.isReady ?: false
            // A device in OTA bootloader mode is left to the bootloader observer below.
            val isBootloader = session?.isOTABootloaderMode ?: false
            if (!isReady || isBootloader) return@LaunchedEffect
            // Prefer the manufacturer name from the session, fall back to the scanned device.
            val mfr = session?.manufacturerName
                ?: connectingDevice.value?.manufacturerName
                ?: ""
            // An empty manufacturer name is accepted. Any other name without "myHome" (ignoring
            // case) is rejected: the link is dropped and the in-flight state is cleared.
            // deviceAdded stays false, so another device can still be picked.
            if (mfr.isNotEmpty() && !mfr.contains("myHome", ignoreCase = true)) {
                Toast.makeText(context, t("unsupported_device_manufacturer"), Toast.LENGTH_SHORT).show()
                BleService.disconnect()
                connectingAddr.value = null
                connectingDevice.value = null
                batchFrozenDevices.value = null
                return@LaunchedEffect
            }
            // Save the device using connectingDevice for scan name/rssi/manufacturer.
            val scanned = connectingDevice.value ?: return@LaunchedEffect
            val model = saveConnectedDevice(appState, scope, scanned, addr)
            connectingAddr.value = null
            connectingDevice.value = null
            batchFrozenDevices.value = null
            // Set after the in-flight state is cleared and before the callback runs. Later changes
            // to connectionState or isReady then return at the top guard instead of saving the
            // device twice.
            deviceAdded.value = true
            onDeviceConnected?.invoke(model)
        } else if (connectionState is BleConnectionState.Failed) {
            // Failure clears the in-flight state but leaves deviceAdded false, so the user can tap
            // the same or another device again.
            connectingAddr.value = null
            connectingDevice.value = null
            batchFrozenDevices.value = null
            // Falls back to the timeout text when the failure has no reason.
            Toast.makeText(context, connectionState.reason ?: t("connection_timeout"), Toast.LENGTH_SHORT).show()
        }
    }

    // ── Bootloader auto-navigation ──
    // When the connecting device enters OTA bootloader mode, mark it as such in the
    // user's device list, close SearchScreen and pass the device to onDeviceConnected.
    val bootloaderNavigated = remember { mutableStateOf(false) }
    // Keyed only on the mode flag, so this fires when the flag changes. bootloaderNavigated makes
    // it one-shot for this screen instance.
    LaunchedEffect(isOTABootloaderMode) {
        // Skip during batch add
        if (isBatchAdding.value) return@LaunchedEffect
        if (!isOTABootloaderMode || bootloaderNavigated.value) return@LaunchedEffect
        val addr = connectingAddr.value ?: return@LaunchedEffect
        val session = BleService.sessions[addr]
        val targetId = session?.connectedDeviceId ?: addr
        val userDevice = appState.devices.firstOrNull { it.id == targetId || it.bleUuid == addr } ?: return@LaunchedEffect
        val realIdx = appState.devices.indexOf(userDevice)
        if (realIdx >= 0) {
            appState.devices.let { list ->
                val m = list[realIdx].copy(
                    isOTABootloader = true,
                )
                list[realIdx] = m
            }
        }
        connectingAddr.value = null
        bootloaderNavigated.value = true
        onDismiss()  // close SearchScreen first
        // getOrNull returns the copy written above with isOTABootloaderMode set. userDevice covers
        // the case where the list no longer has that index.
        onDeviceConnected?.invoke(appState.devices.getOrNull(realIdx) ?: userDevice)
    }

    // ── UI ──
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceColor)
            .clickable(interactionSource = interactionSource, indication = null) { }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                ) {
                    // Back button
                    IconButton(
                        onClick = onDismiss,
                    ) {
                        SFSymbolIcon(
                            name = "chevron.left",
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = textColor
                        )
                    }
                    // Title
                    val deviceTitle = t("add_device")
                    Text(
                        text = if (!empty) "$deviceTitle (${searchResults.size})" else deviceTitle,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = textColor,
                        modifier = Modifier.weight(1f),
                    )
                    // Batch add button (admin only)
                    if (appState.isAdmin) {
                        // Disabled while a batch runs or a single connect is in flight, as well as
                        // when nothing qualifies.
                        val hasDeviceToAdd = !isBatchAdding.value && connectingAddr.value == null && batchList.isNotEmpty()
                        // The click copies batchList so the count shown in the dialog stays fixed
                        // while scanning goes on.
                        TextButton(
                            onClick = {
                                batchCandidates.value = batchList.toList()
                                showBatchDialog.value = batchCandidates.value.isNotEmpty()
                            },
                            enabled = hasDeviceToAdd,
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) {
                            Text(t("batch_add"))
                        }
                    }
                    if (!empty) {
                        val currentShipping = appState.isShipping
                        SearchToolbarActions(
                            isCardMode.value,
                            currentShipping,
                            isDark,
                            onToggleView = {
                                toggleSearchLayout(prefs, isCardMode)
                            },
                            onShippingClick = {
                                showShipDialog = true
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                    } else {
                        Spacer(Modifier.width(48.dp))
                    }
                }
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Distinct keys 0, 1 and 2 give the empty, card and list views separate
                    // compositions, so state remembered inside one view is dropped when switching
                    // to another.
                    key(if (empty) 0 else if (isCardMode.value) 1 else 2) {
                        if (empty) {
                            // All four must hold. A running scan, any discovered device, a visible
                            // bootloader device, or fewer than 3 s since the scan started keeps
                            // this false.
                            val showScanEmpty = !isScanning &&
                                discoveredDevices.isEmpty() &&
                                filteredBootloaderDevices.isEmpty() &&
                                scanElapsedOk.value
                            EmptySearchContent(
                                noDevices = showScanEmpty,
                                container = textColor,
                                onRescan = {
                                    retainedDevices.value = emptyList()
                                    scanStartedAt.longValue = System.currentTimeMillis()
                                    BleService.startScan()
                                },
                            )
                        } else if (isCardMode.value) {
                            val isAdding = connectingAddr.value != null
                            CardSearchContent(
                                items = searchResults,
                                isScanning = isScanning,
                                connectingAddr = connectingAddr.value,
                                isDark = isDark,
                                connectionInProgress = isAdding,
                                onDeviceClick = { scanned ->
                                    haptic.medium()
                                    connectDevice(listForBatch, context, isBatchAdding, connectingAddr, connectingDevice, deviceAdded, batchFrozenDevices, scanned)
                                },
                                onBootloaderClick = { scanned ->
                                    haptic.medium()
                                    connectBootloader(appState, context, isBatchAdding, connectingAddr, bootloaderNavigated, scanned)
                                },
                            )
                        } else {
                            ListSearchContent(
                                bleDevices = filteredBootloaderDevices,
                                devices = activeList,
                                query = connectingAddr.value ?: "",
                                isHighlighted = false,
                                isCompact = false,
                                onBleDeviceClick = { scanned ->
                                    haptic.medium()
                                    connectDevice(listForBatch, context, isBatchAdding, connectingAddr, connectingDevice, deviceAdded, batchFrozenDevices, scanned)
                                },
                                onDeviceClick = { scanned ->
                                    haptic.medium()
                                    connectBootloader(appState, context, isBatchAdding, connectingAddr, bootloaderNavigated, scanned)
                                },
                            )
                        }
                    }
                }
            }

            if (showShipDialog) {
                ShipScreen(
                    appState = appState,
                    isDark = isDark,
                    devices = notAdded,
                    selectedIds = selectedSerialsForShipping.value,
                    onDismiss = { showShipDialog = false },
                )
            }

            // ── Batch add overlay ──
            if (isBatchAdding.value) {
                // The dimmed layer has a click handler with no ripple, so taps do not reach the
                // list underneath while the batch runs.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.25f))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(
                        shape = RoundedCornerShape(CardCornerRadius.dp),
                        color = AppTheme.cardBg(isDark),
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
                        ) {
                            // Shows completed over total, e.g. "3 / 10". The pending device's
                            // serial appears below when it has one.
                            Text(
                                "${batchDone.intValue} / ${batchTotal.intValue}",
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                            )
                            pendingDevice.value?.serialNumber?.let { Text(it) }
                        }
                    }
                }
            }
        }
    }

    // ── Dialogs ──
    if (showBatchDialog.value && appState.isAdmin) {
        // Also gated on admin, so the dialog cannot show for a non-admin even if the flag is set.
        SplitActionDialog(
            onDismiss = {
                showBatchDialog.value = false
                batchCandidates.value = emptyList()
            },
            title = { Text(t("search_add_all_title")) },
            text = { Text(t("search_add_all_message").format(batchCandidates.value.size)) },
            confirmContent = { Text(t("add")) },
            dismissContent = { Text(t("cancel")) },
            onConfirm = {
                showBatchDialog.value = false
                startBatchAdding(
                    appState, listForBatch, scope, isBatchAdding, connectingAddr, batchCandidates,
                    batchTotal, batchAdded, batchDone, batchFrozenDevices, context, connectingDevice,
                    showBatchResult, batchJob,
                )
            },
            onCancel = {
                showBatchDialog.value = false
                batchCandidates.value = emptyList()
            },
        )
    }

    // The second number is total minus added. For example, 10 total with 7 added shows 7 and 3.
    if (showBatchResult.value) {
        SplitActionDialog(
            onDismiss = { showBatchResult.value = false },
            title = { Text(t("search_add_all_result_title")) },
            text = {
                Text(t("search_add_all_result").format(batchAdded.intValue, batchTotal.intValue - batchAdded.intValue))
            },
            confirmContent = { Text(t("ok")) },
            onConfirm = { showBatchResult.value = false },
        )
    }
}
