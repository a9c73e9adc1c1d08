/*
 * Asks the server to hide a message and ignores any failure.
 */
package com.milerel.hiku.app

import com.milerel.hiku.app.network.ApiService

suspend fun hideMessageRemote(id: Int) {
    try { ApiService.hideMessage(id) } catch (_: Exception) {}
}
