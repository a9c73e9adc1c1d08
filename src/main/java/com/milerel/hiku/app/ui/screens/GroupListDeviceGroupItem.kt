/*
 * Is the list counterpart of GroupGridDeviceGroupItem: it is invoked with an index inside a lazy
 * list item scope. It wraps the device group at that index in a GroupModel and passes it to
 * GroupListCard. The index must be within appState.deviceGroups.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.GroupModel
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t

internal class GroupListDeviceGroupItem(
    private val appState: AppState,
    private val selectedIDs: Set<String>,
    private val selectionMode: Boolean,
    private val isDark: Boolean,
    private val onGroupControlTap: ((ApiService.DeviceGroup) -> Unit)?,
    private val onLongPress: (GroupModel) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val deviceGroup = appState.deviceGroups[index]
        // The count is devices.size unless that list is empty, in which case deviceCount is used.
        // For example, an empty list with a deviceCount of 4 shows 4.
        val gm = GroupModel(deviceGroup.name, deviceGroup.name, t("group"), "Group",
            if (deviceGroup.devices.isEmpty()) deviceGroup.deviceCount else deviceGroup.devices.size,
            deviceGroup.id)
        val isDeviceGroupSelected = deviceGroup.id in selectedIDs
        GroupListCard(gm,
            isSelected = isDeviceGroupSelected,
            selectionMode = selectionMode,
            isEnglish = appState.isEnglish,
            isDark = isDark,
            onControlTap = remember(onGroupControlTap, deviceGroup) { { onGroupControlTap?.invoke(deviceGroup) } },
            onLongPress = remember(onLongPress, gm) { { onLongPress(gm) } })
    }
}
