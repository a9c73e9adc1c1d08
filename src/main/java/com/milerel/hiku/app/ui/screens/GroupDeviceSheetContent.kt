/*
 * Shows GroupDeviceListSheet for one device group with its id, name and current serial list, and
 * writes edits and dismissal back into caller-owned state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

/** Device list content for the group device sheet. */
@Composable
internal fun GroupDeviceSheetContent(
    appState: AppState,
    isDark: Boolean,
    dg: ApiService.DeviceGroup,
    groupDeviceSerials: MutableState<List<String>>,
    showGroupDeviceList: MutableState<Boolean>,
) {
    // Each serial change replaces the whole list, while dismissal only hides the sheet and keeps
    // the serials.
    GroupDeviceListSheet(
        appState = appState,
        dark = isDark,
        groupId = dg.id,
        groupName = dg.name,
        groupDeviceSerials = groupDeviceSerials.value,
        onSerialsChange = { serials -> groupDeviceSerials.value = serials },
        onDismiss = { showGroupDeviceList.value = false },
    )
}
