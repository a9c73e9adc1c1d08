/*
 * Deletes a group on the server and lets any error propagate to the caller.
 */
package com.milerel.hiku.app

import com.milerel.hiku.app.network.ApiService

suspend fun removeGroup(groupId: String) {
    ApiService.deleteGroup(groupId)
}
