/*
 * Builds the home tab: a header of action icons, a scrolling row of device groups, and a one-page
 * pager that hosts the device page. Refresh goes through doRefresh, which flips a shared
 * isRefreshing state around a server pull. The device page shows the devices from AppState as a
 * two-column grid or a list, chosen by isGridMode, under pull to refresh. Taps go through
 * handleDeviceTap. In selection mode it toggles membership in the selected set, and the caller's
 * onSelectionChange gets both the new set and whether selection mode stays on. Otherwise the tap
 * is passed on to open the device.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.rememberHaptic
import com.milerel.hiku.app.ui.theme.softRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pull to refresh: pulls the account's devices from the server. */
internal fun doRefresh(appState: AppState, scope: CoroutineScope, isRefreshing: MutableState<Boolean>) {
    // The flag is set before launching, so the indicator shows at once rather than after the
    // coroutine starts.
    isRefreshing.value = true
    scope.launch {
        // Devices are pulled first and groups loaded after, in order inside one coroutine.
        SyncService.pullDevices(appState)
        appState.loadGroups()
        // Keeps the indicator on for 800 ms after both calls return, so even a very fast refresh
        // shows a visible spin.
        delay(800)
        // Cleared only on this path. If the coroutine is cancelled before it gets here, the flag
        // stays true.
        isRefreshing.value = false
    }
}

/** A tap toggles the device in selection mode, and otherwise opens it. */
internal fun handleDeviceTap(
    selectionMode: Boolean,
    selectedIDs: Set<String>,
    onSelectionChange: (Boolean, Set<String>) -> Unit,
    scope: CoroutineScope,
    appState: AppState,
    onDeviceTap: (DeviceModel) -> Unit,
    offlineToastDevice: MutableState<String?>,
    offlineToastId: MutableIntState,
    showOfflineToast: MutableState<Boolean>,
    device: DeviceModel
) {
    if (selectionMode) {
        // Toggles the tapped id. For example, with {a, b} selected, tapping a gives {b} and mode
        // stays on; then tapping b gives {} and onSelectionChange(false, {}) is called.
        val next = if (device.id in selectedIDs) selectedIDs - device.id else selectedIDs + device.id
        // Leaving the last device unselected leaves selection mode.
        onSelectionChange(next.isNotEmpty(), next)
    } else {
        // Outside selection mode, the tap is handed straight to the caller to open the device.
        onDeviceTap(device)
    }
}

/** The device page: pull to refresh over the list or grid of the account's devices. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DevicePage(
    appState: AppState,
    isDark: Boolean,
    selectionMode: Boolean,
    selectedIDs: Set<String>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onDeviceTapped: (DeviceModel) -> Unit,
    onDeviceSelect: (DeviceModel) -> Unit,
    onShowSearch: () -> Unit,
    onCardZoomBounds: (String, Rect) -> Unit,
    sharedTransition: DeviceSharedTransition?,
    activeControlId: String?,
    enableProduct3D: Boolean
) {
    val pullState = rememberPullToRefreshState()
    // The spinner is driven by the caller's refreshing flag, not by pullState, so the caller must
    // set it on refresh and clear it when done.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, state = pullState, modifier = Modifier.fillMaxSize()) {
        // With no devices, the empty message offers the add-device action instead of a list.
        if (appState.devices.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(t("no_devices_found"), color = AppTheme.textSecondary(isDark))
                TextButton(onClick = onShowSearch) { Text(t("add_device")) }
            }
        } else if (sharedTransition != null) {
            // Grid or list as AppState keeps it; the card under the open overlay is hidden.
            val layoutSwitching = remember { mutableStateOf(false) }
            // isGridMode on AppState decides the layout for every device in one pass.
            if (appState.isGridMode) {
                // Built once per composition of this branch. It is then called for each index
                // inside the lazy item scope.
                val item = GridItemContent(
                    appState, activeControlId, layoutSwitching, selectedIDs, selectionMode, isDark,
                    onDeviceTapped, onDeviceSelect, onCardZoomBounds, sharedTransition, enableProduct3D
                )
                // Two fixed columns, whatever the screen width.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by device id, so each card keeps its state when devices
                    // reorder. Compose lazy layouts require keys to be unique, so two devices with
                    // the same id would fail at runtime.
                    items(appState.devices.size, key = { index -> appState.devices[index].id }) { index ->
                        with(item) { invoke(index) }
                    }
                }
            } else {
                // Same as the grid branch, but with ListItemContent and one column.
                val item = ListItemContent(
                    appState, activeControlId, layoutSwitching, selectedIDs, selectionMode, isDark,
                    onDeviceTapped, onDeviceSelect, onCardZoomBounds, sharedTransition, enableProduct3D
                )
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Same id keys as the grid, so the uniqueness rule holds here too.
                    items(appState.devices.size, key = { index -> appState.devices[index].id }) { index ->
                        with(item) { invoke(index) }
                    }
                }
            }
        }
    }
}

/**
 * Home tab: the top actions (messages, settings, add device, groups, map), the account's groups
 * and the device page.
 */
@Composable
fun HomeScreen(
    state: AppState,
    isDark: Boolean,
    selectionMode: Boolean,
    selectedIds: Set<String>,
    currentPage: Int,
    onPageChange: (Int) -> Unit,
    onSelectionChange: (Boolean, Set<String>) -> Unit,
    onDeviceConnect: (DeviceModel) -> Unit,
    onGroupSelect: (ApiService.DeviceGroup) -> Unit,
    onSettings: () -> Unit,
    onMessages: () -> Unit,
    onSearch: () -> Unit,
    onGroupSetup: () -> Unit,
    onDiscover: () -> Unit,
    transitionSourceDeviceId: String?,
    sharedTransition: DeviceSharedTransition,
    enable3DDeviceRender: Boolean
) {
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptic()
    val textPrimary = AppTheme.textPrimary(isDark)
    val isRefreshing = remember { mutableStateOf(false) }
    val discoverDismissed = remember { mutableStateOf(false) }
    val offlineToastDevice = remember { mutableStateOf<String?>(null) }
    val offlineToastId = remember { mutableIntStateOf(0) }
    val showOfflineToast = remember { mutableStateOf(false) }
    // The pager has a single page, which starts at currentPage.
    val pagerState = rememberPagerState(initialPage = currentPage) { 1 }
    // Also runs on first composition, so onPageChange receives the initial page once.
    LaunchedEffect(pagerState.currentPage) { onPageChange(pagerState.currentPage) }
    // Reruns when isLoggedIn changes, and loads groups only on the change to logged in.
    LaunchedEffect(state.isLoggedIn) { if (state.isLoggedIn) state.loadGroups() }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                t("my_devices"),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = textPrimary,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onDiscover) { SFSymbolIcon("map", null, Modifier.size(22.dp), textPrimary) }
            IconButton(onClick = onGroupSetup) { SFSymbolIcon("person.3", null, Modifier.size(22.dp), textPrimary) }
            IconButton(onClick = onMessages) {
                Box {
                    SFSymbolIcon("bell", null, Modifier.size(22.dp), textPrimary)
                    // The unread dot is overlaid on the bell's top-end corner only while
                    // hasUnreadMessages is true.
                    if (state.hasUnreadMessages) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(softRed).align(Alignment.TopEnd))
                    }
                }
            }
            IconButton(onClick = onSettings) { SFSymbolIcon("gearshape", null, Modifier.size(22.dp), textPrimary) }
            IconButton(onClick = onSearch) { SFSymbolIcon("plus", null, Modifier.size(22.dp), textPrimary) }
        }
        // The group row shows only when the account has groups. Otherwise an 8 dp spacer keeps the
        // gap above the pager.
        if (state.deviceGroups.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(vertical = 8.dp)
            ) {
                // Keyed by group id, so chips keep their identity when groups reload.
                items(state.deviceGroups, key = { it.id }) { group ->
                    Text(
                        "${group.name} · ${if (group.devices.isEmpty()) group.deviceCount else group.devices.size}",
                        color = textPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(AppTheme.cardBg(isDark))
                            .clickable { onGroupSelect(group) }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    )
                }
            }
        } else {
            Spacer(Modifier.size(8.dp))
        }
        // weight(1f) gives the pager all height left under the header and groups.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            HomePage(
                page, state, isDark, selectionMode, selectedIds, scope, onSelectionChange,
                onDeviceConnect, haptic, onSearch, { _, _ -> }, sharedTransition,
                transitionSourceDeviceId, enable3DDeviceRender, isRefreshing, discoverDismissed,
                offlineToastDevice, offlineToastId, showOfflineToast
            )
        }
    }
}
