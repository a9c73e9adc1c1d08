/*
 * Renders the first pager page as the device list and wires its refresh, tap and long-press
 * callbacks to state the caller owns. Refresh goes through doRefresh and taps through
 * handleDeviceTap. Both are handed the MutableState holders for the refreshing flag and the
 * offline toast, so these values are shared with the caller rather than copied. Any page number
 * other than 0 renders nothing.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ui.theme.medium
import kotlinx.coroutines.CoroutineScope

@Composable
fun PagerScope.HomePage(
    page: Int,
    appState: AppState,
    isDark: Boolean,
    selectionMode: Boolean,
    selectedIDs: Set<String>,
    scope: CoroutineScope,
    onSelectionChange: (Boolean, Set<String>) -> Unit,
    onDeviceTap: (DeviceModel) -> Unit,
    haptic: HapticFeedback,
    onShowSearch: () -> Unit,
    onCardZoomBounds: (String, Rect) -> Unit,
    sharedTransition: DeviceSharedTransition?,
    activeControlId: String?,
    enableProduct3D: Boolean,
    isRefreshing: MutableState<Boolean>,
    discoverDismissed: MutableState<Boolean>,
    offlineToastDevice: MutableState<String?>,
    offlineToastId: MutableIntState,
    showOfflineToast: MutableState<Boolean>,
) {
    // Only page 0 has a branch, so any other index falls through the when and emits no content.
    when (page) {
        0 -> {
            // Reading .value inside the composable subscribes it to refresh changes, so DevicePage
            // gets the current flag on each recomposition.
            val refreshingState = isRefreshing.value
            // discoverDismissed is reset to false before the refresh starts, so a pull-to-refresh
            // brings that flag back.
            val onRefresh = {
                discoverDismissed.value = false
                doRefresh(appState, scope, isRefreshing)
            }
            // The current selectionMode and selectedIDs are passed along with the tapped device,
            // which goes last.
            val onDeviceTapped = { device: DeviceModel ->
                handleDeviceTap(
                    selectionMode,
                    selectedIDs,
                    onSelectionChange,
                    scope,
                    appState,
                    onDeviceTap,
                    offlineToastDevice,
                    offlineToastId,
                    showOfflineToast,
                    device
                )
            }
            // Long press starts selection mode with the pressed device selected
            val onDeviceSelect = { device: DeviceModel ->
                if (!selectionMode) {
                    haptic.medium()
                    onSelectionChange(true, setOf(device.id))
                }
            }
            // The arguments are positional, so their order must match DevicePage's parameter list.
            DevicePage(
                appState,
                isDark,
                selectionMode,
                selectedIDs,
                refreshingState,
                onRefresh,
                onDeviceTapped,
                onDeviceSelect,
                onShowSearch,
                onCardZoomBounds,
                sharedTransition,
                activeControlId,
                enableProduct3D
            )
        }
    }
}
