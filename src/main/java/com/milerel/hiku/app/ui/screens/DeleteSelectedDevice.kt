/*
 * Deletes a device through ApiService by server id, discarding any thrown exception.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.network.ApiService

private suspend fun deleteSelectedDevice(serverId: String) {
    try {
        ApiService.deleteDevice(serverId)
    } catch (_: Exception) {
    }
}
