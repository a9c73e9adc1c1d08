/*
 * Marks a message as read on the server and silently ignores failures.
 */
package com.milerel.hiku.app

import com.milerel.hiku.app.network.ApiService

suspend fun markMessageRead(id: Int) {
    try { ApiService.markMessageRead(id) } catch (_: Exception) {}
}
