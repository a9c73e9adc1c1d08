package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.network.ApiService

/** Loads device serials for a group; an empty result keeps the current list. */
internal suspend fun loadGroupDevices(
    group: ApiService.DeviceGroup,
    groupDeviceSerials: MutableState<List<String>>,
) {
    val serials = ApiService.getGroupDevices(group.id)
    // An empty reply keeps the previous serials, so this call never shows a group as empty.
    if (serials.isNotEmpty()) groupDeviceSerials.value = serials
}
