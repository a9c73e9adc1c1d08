/*
 * Downloads LED length presets with a bearer token, caches them in preferences as label/count JSON
 * and then applies them on the main dispatcher. Every exception is swallowed, so a network or
 * parse failure leaves the earlier cache and presets in place.
 */
package com.milerel.hiku.app

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchLedPresets(state: AppState, token: String) {
    try {
        val url = URL(com.milerel.hiku.app.network.backendUrl("https://www.vendor.example/api/led-presets"))
        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 10000; conn.readTimeout = 10000
        val json = try {
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
        // A nonzero code counts as a rejection, so the function returns before the cache is
        // touched.
        if (json.getInt("code") != 0) return
        val arr = json.getJSONArray("data")
        val presets = mutableListOf<Pair<String, Int>>()
        val toStore = JSONArray()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            val label = p.getString("label")
            val count = p.getInt("led_count")
            presets.add(label to count)
            // The cached entries use the key "count", not the server's "led_count".
            toStore.put(JSONObject().put("label", label).put("count", count))
        }
        state.prefs.edit().putString("ledLengthPresets", toStore.toString()).apply()
        // Presets are applied only after the preferences write has been queued.
        withContext(Dispatchers.Main) {
            applyLedPresets(state, presets)
        }
    } catch (_: Exception) {}
}
