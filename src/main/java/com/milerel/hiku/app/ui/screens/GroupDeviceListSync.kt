/*
 * Sends the group id, name and new list to ApiService.syncGroup, discarding any exception.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

private suspend fun groupDeviceListSync(groupId: String, groupName: String, newList: List<String>) {
    try { ApiService.syncGroup(groupId, groupName, newList) } catch (e: Exception) {}
}
