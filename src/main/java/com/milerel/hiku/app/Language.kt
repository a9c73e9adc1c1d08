/*
 * Sends the chosen language to the profile endpoint with PUT and swallows all errors.
 */
package com.milerel.hiku.app

import com.milerel.hiku.app.network.ApiService

object AuthRepository {
    suspend fun syncLanguage(lang: String) {
        try { ApiService.request("/api/auth/profile", "PUT", mapOf("lang" to lang)) } catch (_: Exception) {}
    }
}
