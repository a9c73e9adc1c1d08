/*
 * Downloads avatar bytes, then stores and saves them. URLs not starting with http get the API host
 * prefixed before passing through backendUrl.
 */
package com.milerel.hiku.app

import java.net.URL

suspend fun downloadAvatarData(url: String, state: AppState) {
    try {
        val base = if (url.startsWith("http")) url else "https://www.api-host.example$url"
        val bytes = URL(com.milerel.hiku.app.network.backendUrl(base)).openStream().use { it.readBytes() }
        state.avatarBytes = bytes
        state.save()
    } catch (e: Exception) {
    }
}
