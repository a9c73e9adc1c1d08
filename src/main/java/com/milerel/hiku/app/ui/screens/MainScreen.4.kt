/*
 * Composes the home screen and all it can open: device and group lists, a selection mode with
 * animated top and bottom bars, a group control view, a device editor, and sheets and dialogs,
 * each driven by its own remembered flag or nullable value. One-shot effects on first composition
 * pick the startup popups: the onboarding permission prompt, a notice when userId is 0, what's-new
 * once per app version, then the update prompt. Adding or opening a device first checks two
 * Bluetooth runtime permissions live; when that fails, permission launchers re-check in their
 * callbacks and resume the interrupted action. New unread messages raise a banner.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.AppearanceMode
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.PopupGate
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.components.SplitActionDialog
import com.milerel.hiku.app.ui.theme.medium
import com.milerel.hiku.app.ui.theme.panelDark
import com.milerel.hiku.app.ui.theme.panelLight
import com.milerel.hiku.app.ui.theme.rememberHaptic
import com.milerel.hiku.app.ui.theme.softRed
import com.milerel.hiku.app.ui.theme.surfaceDark
import com.milerel.hiku.app.ui.theme.surfaceLight
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalSharedTransitionApi::class, ExperimentalFoundationApi::class)
@Composable
fun MainScreen(appState: AppState, showBottomBar: Boolean = true) {
    // Hold back popups once, when the main screen first enters composition
    remember {
        // The PopupGate.whatsNewDidDismiss calls in this screen are in the update prompt's two
        // buttons and in the update check when no newer version is found.
        PopupGate.hold()
        // The block returns true only so remember has a value to store; what matters is that the
        // lambda runs a single time per entry into composition, so recompositions do not call
        // PopupGate.hold again.
        true
    }
    val language = appState.language
    val sysDark = isSystemInDarkTheme()
    // The stored appearance mode wins over the system setting; only SYSTEM follows
    // isSystemInDarkTheme, so sysDark is read on every composition but ignored for DARK and LIGHT.
    val darkTheme = when (appState.appearanceMode) {
        AppearanceMode.DARK -> true
        AppearanceMode.LIGHT -> false
        AppearanceMode.SYSTEM -> sysDark
    }
    val scope = rememberCoroutineScope()
    // Read from the current configuration, so it changes after rotation; used only to cap the
    // login sheet height.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    val panelBg = if (darkTheme) panelDark else panelLight
    val surface = if (darkTheme) surfaceDark else surfaceLight
    val context = LocalContext.current
    val haptic = rememberHaptic()

    // Remembered so every check and launcher gets the same array of the two Bluetooth runtime
    // permissions; hasAllBleRuntimePermissions and both multiple-permission launchers use it.
    val blePerms = remember {
        arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    }
    // Tab index reported by HomeBottomNavigation: 1 shows the messages entry, 3 the group list,
    // and any other value the device list.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Becomes true the first time tab 1 is picked and stays true, turning the messages title from
    // bold to medium weight.
    var messagesTabOpened by remember { mutableStateOf(false) }
    var showMessages by remember { mutableStateOf(false) }
    var showAddDevice by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showLogin by remember { mutableStateOf(false) }
    var showRegister by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showNoticeDialog by remember { mutableStateOf(false) }
    var showWhatsNew by remember { mutableStateOf(false) }
    var showAppUpdatePrompt by remember { mutableStateOf(false) }
    // whatsNewHandled becomes true either when the stored version already matches or when the
    // what's-new sheet is dismissed; updatePromptChecked then makes the update decision run only
    // once.
    var whatsNewHandled by remember { mutableStateOf(false) }
    var updatePromptChecked by remember { mutableStateOf(false) }
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showBlePermDialog by remember { mutableStateOf(false) }
    var blePermRequested by remember { mutableStateOf(false) }
    var notificationPermRequested by remember { mutableStateOf(false) }
    // Private preferences file holding has_seen_onboarding; the version effect below opens the
    // same file by name to read and write whats_new_version.
    val prefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    var showPermissionPrompt by remember { mutableStateOf(false) }

    // Asks the system on every call instead of caching, so a grant made in system settings is seen
    // at the next tap; true only when both permissions are granted.
    fun hasAllBleRuntimePermissions(): Boolean =
        blePerms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    // Its result is ignored; finishBleLocPermFlow launches it once the Bluetooth permissions are
    // in place and carries on without waiting for the answer.
    val bleLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    // Ends every onboarding permission chain. If either Bluetooth permission is still missing it
    // shows the explanation dialog and stops; otherwise it clears that dialog, requests fine
    // location and calls BleService.refreshAfterBluetoothPermissionGrant with whether
    // appState.devices is non-empty.
    fun finishBleLocPermFlow() {
        showBlePermDialog = !hasAllBleRuntimePermissions()
        if (!showBlePermDialog) {
            bleLocationLauncher.launch("android.permission.ACCESS_FINE_LOCATION")
            scope.launch {
                BleService.refreshAfterBluetoothPermissionGrant(appState.devices.isNotEmpty())
            }
        }
    }

    // The grant map is ignored; finishBleLocPermFlow reads the real permission state again, so a
    // partial grant still counts as missing and shows the dialog.
    val blePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        finishBleLocPermFlow()
    }

    // Runs after the notification request returns, whatever the answer, and resumes the onboarding
    // chain: straight to finishBleLocPermFlow when Bluetooth is already granted, otherwise into
    // the Bluetooth request, whose callback then ends in finishBleLocPermFlow.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        notificationPermRequested = false
        if (hasAllBleRuntimePermissions()) {
            finishBleLocPermFlow()
        } else {
            blePermRequested = true
            blePermissionLauncher.launch(blePerms)
        }
    }

    // Shows the onboarding permission prompt while the flag is unset; dismissal, Not now and
    // Continue all write it, so the prompt reappears on a later launch only if it was never
    // answered.
    LaunchedEffect(Unit) {
        if (!prefs.getBoolean("has_seen_onboarding", false)) {
            showPermissionPrompt = true
        }
    }

    // Device tapped while permissions were missing, kept until the refresh launcher returns;
    // sheetDevice below is the device shown in the bottom sheet, null when closed.
    var pendingControlDevice by remember { mutableStateOf<DeviceModel?>(null) }
    var sheetDevice by remember { mutableStateOf<DeviceModel?>(null) }

    // Re-checks BLE permissions; opens the pending device sheet or the add-device screen once granted
    val blePermissionRefreshLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        val granted = hasAllBleRuntimePermissions()
        val device = pendingControlDevice
        if (device != null) {
            // Cleared before the grant check, so a denied request drops the tap instead of
            // reopening the sheet on some later grant.
            pendingControlDevice = null
            if (granted) {
                // Passes true for a device tap and false for the add-device path below. With a
                // grant, the tapped device opens in the bottom sheet, not in the editor that a tap
                // with permissions already held opens.
                BleService.refreshAfterBluetoothPermissionGrant(true)
                sheetDevice = device
            }
        } else if (granted) {
            BleService.refreshAfterBluetoothPermissionGrant(false)
            showAddDevice = true
        }
    }

    // Shows the notice dialog once per composition of this screen when appState.userId is 0.
    LaunchedEffect(Unit) {
        if (appState.userId == 0) {
            showNoticeDialog = true
        }
    }
    // Compares the installed versionName with the last one recorded. The new value is written
    // before the sheet opens, so it shows once per version even if the app closes while it is up.
    // If versionName is null and nothing is stored, both sides are null and the step counts as
    // already handled.
    LaunchedEffect(Unit) {
        val versionPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        if (versionPrefs.getString("whats_new_version", null) != version) {
            versionPrefs.edit().putString("whats_new_version", version).apply()
            showWhatsNew = true
        } else {
            whatsNewHandled = true
        }
    }
    // Starts the update check once; its completion flag and latestAppVersion feed the effect
    // below.
    LaunchedEffect(Unit) {
        appState.checkForAppUpdate()
    }
    // The update prompt waits until the what's-new step is done and the update check has finished
    LaunchedEffect(whatsNewHandled, appState.isAppUpdateCheckComplete) {
        if (whatsNewHandled && appState.isAppUpdateCheckComplete && !updatePromptChecked) {
            updatePromptChecked = true
            if (appState.latestAppVersion != null) {
                showAppUpdatePrompt = true
            } else {
                PopupGate.whatsNewDidDismiss()
            }
        }
    }

    // Keyed on userId, so switching user reseeds the set from that user's current messages and
    // those raise no banner. The LinkedHashSet is only used for membership tests.
    var knownMessageIds by remember(appState.userId) {
        mutableStateOf(appState.messages.mapTo(LinkedHashSet()) { it.id })
    }
    // The key is the list of id and read-state pairs, so the effect re-runs when messages are
    // added, removed or marked read. It banners the first unread message whose id was unknown,
    // then records all current ids. Example: known {a, b}, messages [a, b, c unread] banners c and
    // makes known {a, b, c}; a c that arrived already read is recorded with no banner. On the
    // first run the set was just seeded from the same list, so nothing shows.
    LaunchedEffect(appState.messages.map { it.id to it.isRead }) {
        val newMessage = appState.messages.firstOrNull { it.id !in knownMessageIds && !it.isRead }
        knownMessageIds = appState.messages.mapTo(LinkedHashSet()) { it.id }
        if (newMessage != null) {
            appState.bannerMessage = newMessage
        }
    }

    // Opens the messages sheet whenever the flag turns true; the flag itself is not reset here.
    LaunchedEffect(appState.pendingOpenMessages) {
        if (appState.pendingOpenMessages) {
            showMessages = true
        }
    }

    // Drives the full-screen editor overlay; showEditDevice below is set and cleared alongside it.
    var editingDevice by remember { mutableStateOf<DeviceModel?>(null) }
    var showEditDevice by remember { mutableStateOf(false) }
    // A tap on a group whose id is in this set removes it from the set instead of opening the
    // group.
    var collapsedGroupIds by remember { mutableStateOf(emptySet<String>()) }
    var selectionMode by remember { mutableStateOf(false) }
    // Ids picked in selection mode; selectionKind says whether they are devices (0) or groups (1).
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var selectionKind by remember { mutableIntStateOf(0) }
    // When non-null, the group control view replaces the whole home layout.
    var openGroup by remember { mutableStateOf<ApiService.DeviceGroup?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Takes the ids before clearing state, so selection mode ends at once while the coroutine
    // deletes the snapshot; reading selectedIds inside the coroutine would see the empty set.
    fun deleteSelected() {
        val ids = selectedIds
        selectedIds = emptySet()
        selectionMode = false
        scope.launch {
            appState.deleteItems(ids)
        }
    }

    // Damping ratio 1 is critically damped, so neither bar overshoots: the top offset stays within
    // -1 to 0 and the bottom one within 0 to 1, which the visibility checks further down rely on.
    val barSpring = spring<Float>(dampingRatio = 1f, stiffness = 300f)
    // -1 means hidden above the screen and 0 fully shown; the bar's pixel offset and alpha are
    // derived from this fraction.
    val topBarOffset by animateFloatAsState(
        targetValue = if (selectionMode) 0f else -1f,
        animationSpec = barSpring,
        label = "top"
    )
    // Mirror of the top bar: 1 means hidden below the screen and 0 fully shown.
    val bottomBarOffset by animateFloatAsState(
        targetValue = if (selectionMode) 0f else 1f,
        animationSpec = barSpring,
        label = "bot"
    )

    // Selection kind 1 covers groups, anything else covers devices
    val allSelected = if (selectionKind == 1) {
        // The group set joins deviceGroups and groups ids; an empty set yields false so the button
        // offers select all. Extra ids in selectedIds do not block a match: groups {g1, g2} with
        // selection {g1, g2, x} gives true.
        val ids = appState.deviceGroups.map { it.id }.toSet() + appState.groups.map { it.id }.toSet()
        ids.isNotEmpty() && ids.all { it in selectedIds }
    } else {
        // Same rule for devices: false with no devices, otherwise true when every device id is in
        // the selection.
        appState.devices.isNotEmpty() && appState.devices.map { it.id }.toSet().all { it in selectedIds }
    }

    // Replaces rather than extends the selection: clears it when everything of the current kind is
    // selected, else selects every id of that kind, so one press after a partial selection selects
    // all.
    fun selectAllToggle() {
        selectedIds = if (allSelected) {
            emptySet()
        } else if (selectionKind == 1) {
            appState.deviceGroups.map { it.id }.toSet() + appState.groups.map { it.id }.toSet()
        } else {
            appState.devices.map { it.id }.toSet()
        }
    }

    // Clears the selection when the kind changes outside selection mode. A long press sets kind,
    // mode and ids in one event, so when this runs selectionMode is already true and the fresh
    // one-item selection survives.
    LaunchedEffect(selectionKind) {
        if (!selectionMode) {
            selectedIds = emptySet()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Closing the sheet sets sheetDevice to null, which removes it; Edit moves the same device
        // into the full-screen editor.
        sheetDevice?.let { device ->
            AppModalBottomSheet(
                { sheetDevice = null },
                rememberModalBottomSheetState(skipPartiallyExpanded = true),
                showDragHandle = false,
                fillHeight = true,
                darkTheme = darkTheme
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
                    Text(
                        text = device.name,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Battery is shown as the raw number followed by a percent sign.
                    Text(
                        text = "${device.battery}%",
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )
                    Spacer(Modifier.height(16.dp))
                    TextButton(
                        onClick = {
                            editingDevice = device
                            showEditDevice = true
                            sheetDevice = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(t("edit")) }
                }
            }
        }

        // Copied into a local val so Kotlin can smart-cast it; openGroup is a delegated property
        // and cannot be smart-cast.
        val group = openGroup
        if (group != null) {
            // Keyed on the group id so a different group starts from its own list; the effect
            // below re-assigns it when the id changes.
            var groupDevices by remember(group.id) { mutableStateOf(group.devices) }
            // Not keyed, but it lives inside this branch, so closing the group discards it.
            var showGroupSettings by remember { mutableStateOf(false) }
            LaunchedEffect(group.id) {
                groupDevices = group.devices
            }
            // Group entries may hold either a serial number or a device id
            val members = groupDevices.mapNotNull { key ->
                appState.devices.firstOrNull { it.serialNumber == key || it.id == key }
            }
            // Picks the first member with a ready BLE session, else any known device with one,
            // even outside the group. Example: members [A not ready, B ready] controls B; with no
            // ready member but device C ready elsewhere, C is controlled.
            val controlDevice = members.firstOrNull { BleService.sessionFor(it.id)?.isReady == true }
                ?: appState.devices.firstOrNull { BleService.sessionFor(it.id)?.isReady == true }
            if (controlDevice != null) {
                // Battery and charging are looked up again in appState.devices by id on each
                // composition so updates show, falling back to the values held by controlDevice;
                // both back callbacks close the group.
                DeviceControlScreen(
                    appState,
                    controlDevice.id,
                    controlDevice.name,
                    controlDevice.connectType == ConnectType.BLE,
                    appState.devices.firstOrNull { it.id == controlDevice.id }?.battery ?: controlDevice.battery,
                    appState.devices.firstOrNull { it.id == controlDevice.id }?.isCharging ?: controlDevice.isCharging,
                    darkTheme,
                    { openGroup = null },
                    { openGroup = null },
                    group.name,
                    { showGroupSettings = true }
                )
                // Lists every stored key, not only the members found above, so a key with no
                // matching device appears as its raw text.
                if (showGroupSettings) {
                    AppModalBottomSheet(
                        { showGroupSettings = false },
                        rememberModalBottomSheetState(skipPartiallyExpanded = true)
                    ) {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp)) {
                            Text(
                                text = group.name,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Spacer(Modifier.height(12.dp))
                            groupDevices.forEach { key ->
                                val member = appState.devices.firstOrNull { it.serialNumber == key || it.id == key }
                                Text(
                                    text = member?.name ?: key,
                                    fontSize = 15.sp,
                                    color = if (darkTheme) panelLight else panelDark,
                                    modifier = Modifier.padding(vertical = 6.dp)
                                )
                            }
                            TextButton(onClick = { showGroupSettings = false }) { Text(t("common.close")) }
                        }
                    }
                }
            } else {
                // With no ready device the control view cannot show, so openGroup is cleared
                // during composition, which recomposes into the home layout.
                openGroup = null
            }
        } else {
            // While the editor is open the whole layout gets zIndex 20, placing it above siblings
            // in this Box with a lower zIndex; the selection bars use 100 and stay above it.
            SharedTransitionLayout(
                modifier = Modifier.fillMaxSize().zIndex(if (editingDevice != null) 20f else 0f)
            ) {
                // The 96 dp bottom padding leaves room under the list for the bottom navigation
                // when showBottomBar is true.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = if (showBottomBar) 96.dp else 0.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = { showAccount = true }) {
                            SFSymbolIcon("person.crop.circle", null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurface)
                        }
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { showAbout = true }) {
                            SFSymbolIcon("info.circle", null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurface)
                        }
                        TextButton(onClick = { showSettings = true }) {
                            SFSymbolIcon("gearshape", null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurface)
                        }
                        // Opens add-device directly when both permissions are held; otherwise
                        // requests them and lets the refresh launcher open it on a grant.
                        TextButton(onClick = {
                            if (hasAllBleRuntimePermissions()) {
                                showAddDevice = true
                            } else {
                                blePermissionRefreshLauncher.launch(blePerms)
                            }
                        }) {
                            SFSymbolIcon("plus", null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurface)
                        }
                    }
                    // Tab 1 shows only a button that opens the messages sheet; tab 3 lists device
                    // groups; every other tab lists devices.
                    when (selectedTab) {
                        1 -> {
                            TextButton(onClick = { showMessages = true }) {
                                Text(
                                    text = t("messages.title"),
                                    fontWeight = if (messagesTabOpened) FontWeight.Medium else FontWeight.Bold
                                )
                            }
                        }
                        3 -> {
                            // A tap is handled in order: in selection mode it toggles the id, else
                            // a collapsed group is expanded, else the group opens in the control
                            // view. A long press switches to group selection with only this group
                            // selected, replacing any device selection.
                            appState.deviceGroups.forEach { deviceGroup ->
                                Text(
                                    text = deviceGroup.name,
                                    fontSize = 17.sp,
                                    color = if (deviceGroup.id in selectedIds) softRed else MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .combinedClickable(
                                            onClick = {
                                                if (selectionMode) {
                                                    selectedIds = if (deviceGroup.id in selectedIds) {
                                                        selectedIds - deviceGroup.id
                                                    } else {
                                                        selectedIds + deviceGroup.id
                                                    }
                                                } else if (deviceGroup.id in collapsedGroupIds) {
                                                    collapsedGroupIds = collapsedGroupIds - deviceGroup.id
                                                } else {
                                                    openGroup = deviceGroup
                                                }
                                            },
                                            onLongClick = {
                                                selectionKind = 1
                                                selectionMode = true
                                                selectedIds = setOf(deviceGroup.id)
                                            }
                                        )
                                        .padding(vertical = 12.dp)
                                )
                            }
                        }
                        else -> {
                            // Taps toggle the id in selection mode; otherwise missing permissions
                            // park the device in pendingControlDevice and request them, and with
                            // permissions held the device opens in the editor. A long press starts
                            // device selection with only this device selected.
                            appState.devices.forEach { device ->
                                Text(
                                    text = device.name,
                                    fontSize = 17.sp,
                                    color = if (device.id in selectedIds) softRed else MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .combinedClickable(
                                            onClick = {
                                                if (selectionMode) {
                                                    selectedIds = if (device.id in selectedIds) {
                                                        selectedIds - device.id
                                                    } else {
                                                        selectedIds + device.id
                                                    }
                                                } else if (!hasAllBleRuntimePermissions()) {
                                                    pendingControlDevice = device
                                                    blePermissionRefreshLauncher.launch(blePerms)
                                                } else {
                                                    editingDevice = device
                                                }
                                            },
                                            onLongClick = {
                                                selectionKind = 0
                                                selectionMode = true
                                                selectedIds = setOf(device.id)
                                            }
                                        )
                                        .padding(vertical = 12.dp)
                                )
                            }
                        }
                    }
                }
                // Drawn after the list column inside the same layout, so it covers the list; Close
                // clears both editingDevice and showEditDevice.
                editingDevice?.let { device ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(if (darkTheme) panelDark else panelLight)
                            .statusBarsPadding()
                            .padding(24.dp)
                    ) {
                        Text(
                            text = device.name,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = "${device.battery}%",
                            fontSize = 15.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                        )
                        // The weighted spacer pushes the Close button to the bottom of the editor.
                        Spacer(Modifier.weight(1f))
                        TextButton(
                            onClick = {
                                editingDevice = null
                                showEditDevice = false
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(t("common.close")) }
                    }
                }
            }

            // The bar is hidden in selection mode and while the editor is open; picking tab 1
            // marks the messages title as seen before the tab changes.
            HomeBottomNavigation(
                !selectionMode && editingDevice == null && openGroup == null,
                selectedTab,
                darkTheme
            ) { tab ->
                if (tab == 1) {
                    messagesTabOpened = true
                }
                selectedTab = tab
            }

            // Selection top bar slides in from above while selection mode is on
            if (topBarOffset > -1f) {
                // The bar leaves composition only once the spring reaches exactly -1, so it stays
                // drawn while sliding out after Cancel. Offset is the fraction times 400 pixels
                // and alpha is the fraction plus one: at -0.5 the bar sits 200 px up at half
                // opacity; at 0 it rests in place, fully opaque.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .zIndex(100f)
                        .offset { IntOffset(0, (topBarOffset * 400f).toInt()) }
                        .alpha((topBarOffset + 1f).coerceIn(0f, 1f))
                        .background(
                            Brush.verticalGradient(listOf(surface, surface.copy(alpha = 0.9f))),
                            RoundedCornerShape(bottomEnd = 20.dp, bottomStart = 20.dp)
                        )
                ) {
                    Column {
                        // A spacer of status bar height keeps the buttons below the status bar,
                        // since this bar is aligned to the top edge of the Box.
                        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .padding(top = 8.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Leaves selection mode and empties the selection, which starts both
                            // bars sliding out.
                            TextButton(onClick = {
                                selectionMode = false
                                selectedIds = emptySet()
                            }) { Text(t("cancel")) }
                            Spacer(Modifier.weight(1f))
                            Text(
                                text = "${selectedIds.size} ${t("selected")}",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.weight(1f))
                            // The label follows allSelected, so it flips to deselect all once
                            // every item of the current kind is selected.
                            TextButton(onClick = { selectAllToggle() }) {
                                Text(if (allSelected) t("deselect_all") else t("select_all"))
                            }
                        }
                    }
                }
            }

            // Selection bottom bar with the delete action
            if (bottomBarOffset < 1f) {
                // Stays composed until the spring reaches 1, the same way as the top bar. Same
                // mapping but downward: at 0.5 the bar is 200 px lower with alpha 0.5, and at 1 it
                // is gone.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .zIndex(100f)
                        .offset { IntOffset(0, (bottomBarOffset * 400f).toInt()) }
                        .alpha((1f - bottomBarOffset).coerceIn(0f, 1f))
                        .background(
                            Brush.verticalGradient(listOf(surface.copy(alpha = 0.9f), surface)),
                            RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                        )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(top = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val deleteHaptic = rememberHaptic()
                        // Clicks are disabled with an empty selection, so the confirm dialog
                        // cannot open with nothing to delete; the icon and label turn a faded
                        // onSurface to match.
                        Box(
                            modifier = Modifier
                                .size(80.dp, 88.dp)
                                .clickable(enabled = selectedIds.isNotEmpty()) {
                                    deleteHaptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    showDeleteConfirm = true
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                val deleteColor = if (selectedIds.isEmpty()) {
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
                                } else {
                                    softRed
                                }
                                SFSymbolIcon("trash.fill", null, Modifier.size(22.dp), deleteColor)
                                Text(
                                    text = t("delete"),
                                    color = deleteColor,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The message reads the selection size at composition; deleteSelected clears the selection
    // before the dialog closes in the same handler.
    if (showDeleteConfirm) {
        SplitActionDialog(
            { showDeleteConfirm = false },
            { SFSymbolIcon("trash.fill", null, Modifier.size(28.dp), softRed) },
            { Text(t("delete")) },
            { Text("${selectedIds.size} ${t("selected")}") },
            { Text(t("delete")) },
            { Text(t("cancel")) },
            {
                // Order matters: haptic first, then the delete, which clears selection and mode,
                // then the dialog closes.
                haptic.medium()
                deleteSelected()
                showDeleteConfirm = false
            },
            { showDeleteConfirm = false },
            softRed
        )
    }

    // The trailing lambda closes settings and opens the login sheet in one step.
    if (showSettings) {
        SettingsSheet(
            appState = appState,
            darkTheme = darkTheme,
            language = language,
            onDismiss = { showSettings = false }
        ) {
            showSettings = false
            showLogin = true
        }
    }
    if (showMessages) {
        // The also call passes the current id and then clears it in AppState, so the id reaches
        // the sheet on one composition and later recompositions pass null until a new id is
        // stored.
        MessagesSheet(
            appState = appState,
            darkTheme = darkTheme,
            onDismiss = { showMessages = false },
            pendingMessageId = appState.pendingMessageId.also { appState.pendingMessageId = null }
        )
    }
    if (showWhatsNew) {
        // Dismissal sets whatsNewHandled, which lets the update-prompt effect run.
        WhatsNewSheet(
            appState = appState,
            darkTheme = darkTheme,
            onDismiss = {
                showWhatsNew = false
                whatsNewHandled = true
            }
        )
    }
    if (showAppUpdatePrompt) {
        // currentVersion receives latestAppVersion, or an empty string when it is null.
        AppUpdatePrompt(
            darkTheme = darkTheme,
            currentVersion = appState.latestAppVersion ?: "",
            onUpdate = { appState.openAppUpdate(context); showAppUpdatePrompt = false; PopupGate.whatsNewDidDismiss() },
            onLater = { showAppUpdatePrompt = false; PopupGate.whatsNewDidDismiss() }
        )
    }

    // Shown by finishBleLocPermFlow when Bluetooth permissions are still missing; OK also resets
    // both request flags.
    if (showBlePermDialog) {
        Dialog(
            onDismissRequest = { showBlePermDialog = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (darkTheme) panelDark else panelLight)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = t("ble.permission_title"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(20.dp))
                TextButton(onClick = {
                    showBlePermDialog = false
                    blePermRequested = false
                    notificationPermRequested = false
                }) { Text(t("common.ok")) }
            }
        }
    }

    // Opened from the account sheet; OK and dismissal only close it.
    if (showDeleteAccount) {
        Dialog(
            onDismissRequest = { showDeleteAccount = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (darkTheme) panelDark else panelLight)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = t("account.delete"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(20.dp))
                TextButton(onClick = { showDeleteAccount = false }) { Text(t("common.ok")) }
            }
        }
    }

    // Open stores the message id in AppState, clears the banner and opens the messages sheet,
    // which consumes the id; Cancel or dismissal only clear the banner.
    appState.bannerMessage?.let { banner ->
        Dialog(
            onDismissRequest = { appState.bannerMessage = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (darkTheme) panelDark else panelLight)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = t("messages.title"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    TextButton(
                        onClick = { appState.bannerMessage = null },
                        modifier = Modifier.weight(1f)
                    ) { Text(t("common.cancel")) }
                    TextButton(
                        onClick = {
                            appState.pendingMessageId = banner.id
                            appState.bannerMessage = null
                            showMessages = true
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text(t("common.open")) }
                }
            }
        }
    }

    if (showPermissionPrompt) {
        // Shared by dismissal, Not now and Continue, so any answer writes has_seen_onboarding and
        // the prompt does not return on the next launch.
        val dismissPermissionPrompt = {
            prefs.edit().putBoolean("has_seen_onboarding", true).apply()
            showPermissionPrompt = false
        }
        SplitActionDialog(
            dismissPermissionPrompt,
            null,
            { Text(t("ble.permission_title")) },
            { Text(t("ble.permission_message")) },
            { Text(t("common.continue")) },
            { Text(t("ble.not_now")) },
            {
                // Closes the prompt before launching. With Bluetooth already granted it asks for
                // notifications first and the notification callback finishes the chain; without
                // it, it goes straight to the Bluetooth request, and notifications are not
                // requested on that path.
                dismissPermissionPrompt()
                if (hasAllBleRuntimePermissions()) {
                    notificationPermRequested = true
                    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                } else {
                    blePermRequested = true
                    blePermissionLauncher.launch(blePerms)
                }
            },
            dismissPermissionPrompt
        )
    }

    // Slides in from the right edge, as the lambda returns the full width as the start offset.
    // Enter takes 260 ms with a 160 ms fade, exit 220 ms with a 140 ms fade. Composed after the
    // home Box, so it draws over it.
    AnimatedVisibility(
        visible = showAddDevice,
        modifier = Modifier.fillMaxSize(),
        enter = slideInHorizontally(tween(260, easing = FastOutSlowInEasing)) { it } +
                fadeIn(tween(160)),
        exit = slideOutHorizontally(tween(220, easing = FastOutSlowInEasing)) { it } +
                fadeOut(tween(140))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(if (darkTheme) panelDark else panelLight)
                .statusBarsPadding()
                .padding(24.dp)
        ) {
            TextButton(onClick = { showAddDevice = false }) { Text(t("common.close")) }
            appState.devices.forEach { device ->
                Text(
                    text = device.name,
                    fontSize = 17.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Picking a device closes this overlay and opens the editor for it.
                            editingDevice = device
                            showEditDevice = true
                            showAddDevice = false
                        }
                        .padding(vertical = 12.dp)
                )
            }
        }
    }

    if (showAbout) {
        Dialog(
            onDismissRequest = { showAbout = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (darkTheme) panelDark else panelLight)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = t("about.title"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Shows latestAppVersion from the update check, or nothing when it is null.
                Text(
                    text = appState.latestAppVersion ?: "",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                )
                Spacer(Modifier.height(20.dp))
                TextButton(onClick = { showAbout = false }) { Text(t("common.close")) }
            }
        }
    }

    if (showAccount) {
        AppModalBottomSheet(
            { showAccount = false },
            rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp)) {
                Text(
                    text = t("account.title"),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (darkTheme) panelLight else panelDark
                )
                Spacer(Modifier.height(16.dp))
                TextButton(
                    onClick = {
                        showAccount = false
                        showDeleteAccount = true
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(t("account.delete"), color = softRed) }
            }
        }
    }

    if (showLogin) {
        AppModalBottomSheet(
            { showLogin = false },
            rememberModalBottomSheetState(skipPartiallyExpanded = true),
            showDragHandle = false
        ) {
            // Caps the sheet at 90 percent of screen height: on an 800 dp screen that is 720 dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = (screenHeightDp * 0.9f).dp)
                    .padding(horizontal = 24.dp, vertical = 16.dp)
            ) {
                Text(
                    text = t("login.title"),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (darkTheme) panelLight else panelDark
                )
                Spacer(Modifier.height(16.dp))
                TextButton(
                    onClick = {
                        showLogin = false
                        showRegister = true
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(t("register.title")) }
            }
        }
    }

    if (showRegister) {
        // The first callback closes registration; the second switches to the login sheet.
        RegisterScreen(
            appState,
            darkTheme,
            { showRegister = false },
            {
                showRegister = false
                showLogin = true
            }
        )
    }

    if (showNoticeDialog) {
        // Shown at start when userId is 0; OK also clears any banner message pending in AppState.
        Dialog(onDismissRequest = { showNoticeDialog = false }) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = t("login.title"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(20.dp))
                TextButton(onClick = {
                    showNoticeDialog = false
                    appState.bannerMessage = null
                }) { Text(t("common.ok")) }
            }
        }
    }
}
