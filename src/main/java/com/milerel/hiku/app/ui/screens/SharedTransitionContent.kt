/*
 * Composes the main screen: a full-screen device overlay that fades in while a device control
 * target is set, drawn above a layered tab host holding the home screen and, once created, the
 * explore screen. All composed tabs stay in the tree; the active one is opaque and raised, while
 * the other is transparent and has its pointer input consumed. Home screen callbacks write into
 * the caller-owned MutableState holders, so sheets, selection, paging and the overlay target are
 * driven by shared state. A BLE connect first checks runtime permissions, then follows either a
 * bootloader path or a normal path and sets the overlay target.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.network.ApiService

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun SharedTransitionContent(
    sharedTransitionScope: SharedTransitionScope,
    selectedTab: MutableIntState,
    exploreCreated: MutableState<Boolean>,
    deviceControlTarget: MutableState<DeviceModel?>,
    appState: AppState,
    isDark: Boolean,
    bootSuppressIds: MutableState<Set<String>>,
    bootMode: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    pageIndex: MutableIntState,
    pendingDeviceForConnect: MutableState<DeviceModel?>,
    groupControlTarget: MutableState<ApiService.DeviceGroup?>,
    showSettings: MutableState<Boolean>,
    showMessages: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    showGroupSetup: MutableState<Boolean>,
    showDiscover: MutableState<Boolean>,
    bleScanPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bleRuntimePermissions: Array<String>,
    context: Context,
    enableHomeProduct3D: Boolean
) {
    // The zIndex of 10 keeps the overlay above both tab layers, which use 0 and 1; entering waits
    // 40 ms and then fades over 160 ms, and exiting fades over 140 ms.
    AnimatedVisibility(
        visible = deviceControlTarget.value != null,
        modifier = Modifier.fillMaxSize().zIndex(10f),
        enter = fadeIn(animationSpec = tween(160, delayMillis = 40), initialAlpha = 0f),
        exit = fadeOut(animationSpec = tween(140), targetAlpha = 0f)
    ) {
        DeviceOverlay(
            sharedTransitionScope = sharedTransitionScope,
            isDark = isDark,
            deviceControlTarget = deviceControlTarget,
            appState = appState,
            bootSuppressIds = bootSuppressIds,
            bootMode = bootMode
        )
    }

    val currentTab = selectedTab.intValue
    val exploresVisible = exploreCreated.value
    // The explore tab is only composed after exploreCreated turns true; until then the loop builds
    // one layer, for index 0.
    val tabCount = if (exploresVisible) 2 else 1
    Box(Modifier.fillMaxSize()) {
        for (i in 0 until tabCount) {
            // Switching tabs changes only alpha and zIndex, so each screen keeps its composition
            // and remembered state instead of being rebuilt.
            val isActive = currentTab == i
            Box(
                Modifier
                    .fillMaxSize()
                    .alpha(if (isActive) 1f else 0f)
                    .zIndex(if (isActive) 1f else 0f)
                    .then(
                        // Hidden tabs stay composed but swallow all pointer input
                        if (!isActive) Modifier.pointerInput(Unit) {
                            // The loop never returns on its own; it is cancelled when the tab
                            // becomes active and this modifier is swapped for a plain Modifier.
                            awaitPointerEventScope { while (true) { val event = awaitPointerEvent(); event.changes.forEach { it.consume() } } }
                        } else Modifier
                    )
            ) {
                when (i) {
                    0 -> {
                        // transitionSourceDeviceId passes the id of the device now shown in the
                        // overlay, and both screens use the same SharedTransitionScope.
                        HomeScreen(
                            state = appState,
                            isDark = isDark,
                            selectionMode = selectionMode.value,
                            selectedIds = selectedIds.value,
                            currentPage = pageIndex.intValue,
                            onPageChange = { pageIndex.intValue = it },
                            onSelectionChange = { sel, ids -> selectionMode.value = sel; selectedIds.value = ids },
                            onDeviceConnect = { device ->
                                if (device.connectType == ConnectType.BLE && !hasAllBleRuntimePermissions(bleRuntimePermissions, context)) {
                                    // Without the permissions the device is only stored and the
                                    // request launched; the overlay target is left unchanged on
                                    // this path.
                                    pendingDeviceForConnect.value = device
                                    bleScanPermLauncher.launch(bleRuntimePermissions)
                                } else {
                                    if (device.isOTABootloader) {
                                        // A cached bootloader device matches on equal serial
                                        // number, or on bleUuid compared case-insensitively with
                                        // its address or its own bleUuid; a blank serial or blank
                                        // bleUuid turns that test off, so with both blank nothing
                                        // matches and reconnectIfNeeded is used.
                                        val cached = BleService.bootloaderDevices.firstOrNull { d ->
                                            (!device.serialNumber.isNullOrBlank() && d.serialNumber == device.serialNumber) ||
                                            (!device.bleUuid.isNullOrBlank() && (d.device.address.equals(device.bleUuid, ignoreCase = true) || d.bleUuid.equals(device.bleUuid, ignoreCase = true)))
                                        }
                                        // Exceptions from either connect call are discarded, so
                                        // the overlay still opens for the device.
                                        try {
                                            if (cached != null) {
                                                BleService.connect(context, cached)
                                            } else {
                                                BleService.reconnectIfNeeded(device)
                                            }
                                        } catch (_: Exception) {}
                                        deviceControlTarget.value = device
                                        // The bootloader path always clears bootMode, whatever the
                                        // device's power state.
                                        bootMode.value = false
                                    } else {
                                        // The power state comes from the session found by device
                                        // id, then from the session keyed by a non-blank bleUuid,
                                        // then from the device itself; for example a session
                                        // powerState of 2 wins over a device powerState of 1.
                                        val lastPower = (BleService.sessionFor(device.id) ?: device.bleUuid?.takeIf { it.isNotBlank() }?.let { BleService.sessions[it] })?.powerState ?: device.powerState
                                        // Power states 0 and 2 both set bootMode; any other value,
                                        // or null, clears it.
                                        bootMode.value = (lastPower == 0 || lastPower == 2)
                                        deviceControlTarget.value = device
                                        // The target is set before this check, so the overlay
                                        // opens even when reconnecting throws, since the exception
                                        // is swallowed.
                                        if (!BleService.isDeviceReady(device)) {
                                            try { BleService.reconnectIfNeeded(device) } catch (_: Exception) {}
                                        }
                                    }
                                }
                            },
                            onGroupSelect = { group -> groupControlTarget.value = group },
                            onSettings = { showSettings.value = true },
                            onMessages = { showMessages.value = true },
                            onSearch = {
                                val permissionsMissing = !hasAllBleRuntimePermissions(bleRuntimePermissions, context)
                                if (permissionsMissing) {
                                    // When permissions are missing, only the request is launched
                                    // and showSearch stays unchanged.
                                    bleScanPermLauncher.launch(bleRuntimePermissions)
                                } else {
                                    showSearch.value = true
                                }
                            },
                            onGroupSetup = { showGroupSetup.value = true },
                            onDiscover = { showDiscover.value = true },
                            transitionSourceDeviceId = deviceControlTarget.value?.id,
                            sharedTransition = DeviceSharedTransition(sharedTransitionScope),
                            enable3DDeviceRender = enableHomeProduct3D
                        )
                    }
                    // selectedTab.intValue is read here, so the explore screen recomposes whenever
                    // the selected tab changes.
                    1 -> ExploreScreen(
                        state = appState,
                        isDark = isDark,
                        selectedTab = selectedTab.intValue
                    )
                }
            }
        }
    }
}
