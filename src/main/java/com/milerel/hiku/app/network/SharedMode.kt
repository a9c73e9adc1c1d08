/*
 * Holds one shared mode record with its light settings, colors, author and like counts, and writes
 * it back as a JSON object keyed by snake_case names. Its shown name comes from a per-language
 * JSON string checked against the current AppState language, or else from the plain titles.
 */
package com.milerel.hiku.app.network

import com.milerel.hiku.app.AppState
import org.json.JSONArray
import org.json.JSONObject

data class SharedMode(
    val id: Int,
    val modeIndex: Int,
    val title: String,
    val titleEn: String?,
    val nameJson: String?,
    val modeName: String?,
    val modeNameEn: String?,
    val brightness: Int,
    val speed: Int,
    val ratio: Float,
    val direction: Int,
    val colorHexes: List<Int>,
    val selectedColorIndex: Int,
    val deviceModel: String,
    val likesCount: Int,
    val useCount: Int = 0,
    val userLiked: Boolean,
    val isOwner: Boolean,
    val createdAt: String,
    val nickname: String,
    val avatarUrl: String?,
    val recentFavoritors: List<String> = emptyList()
) {
    /**
     * Nullable text fields are written only when set, so a null leaves the key out instead of
     * storing a JSON null; ratio is widened to Double for JSONObject.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("mode_index", modeIndex)
            put("title", title)
            titleEn?.let { put("title_en", it) }
            nameJson?.let { put("name_json", it) }
            modeName?.let { put("name", it) }
            modeNameEn?.let { put("name_en", it) }
            put("brightness", brightness)
            put("speed", speed)
            put("ratio", ratio.toDouble())
            put("direction", direction)
            put("color_hexes", JSONArray(colorHexes))
            put("selected_color_index", selectedColorIndex)
            put("device_model", deviceModel)
            put("likes_count", likesCount)
            put("use_count", useCount)
            put("user_liked", userLiked)
            put("is_owner", isOwner)
            put("created_at", createdAt)
            put("nickname", nickname)
            avatarUrl?.let { put("avatar_url", it) }
            put("recent_favoritors", JSONArray(recentFavoritors))
        }
    }

    /**
     * Looks up the language map in order: current language, then en, then zh, then the first key's
     * value; e.g. {"fr":"Soleil"} under lang "de" gives "Soleil". A parse exception or an empty
     * object falls through to the titles.
     */
    fun displayName(): String {
        nameJson?.let { jsonStr ->
            try {
                val json = JSONObject(jsonStr)
                val lang = AppState.instance.language
                if (json.has(lang)) return json.getString(lang)
                if (json.has("en")) return json.getString("en")
                if (json.has("zh")) return json.getString("zh")
                val firstStr = json.keys().asSequence().map { json.getString(it) }.toList().firstOrNull()
                if (firstStr != null) return firstStr
            } catch (_: Exception) {}
        }
        // English users get titleEn unless it is null or empty; all others get title.
        return if (AppState.instance.isEnglish) {
            titleEn?.takeIf { it.isNotEmpty() } ?: title
        } else {
            title
        }
    }

    /**
     * Returns every value of the language map in lowercase; a null or unparsable nameJson gives an
     * empty list.
     */
    fun allNames(): List<String> {
        nameJson?.let { jsonStr ->
            try {
                val json = JSONObject(jsonStr)
                return json.keys().asSequence().map { json.getString(it).lowercase() }.toList()
            } catch (_: Exception) {}
        }
        return emptyList()
    }
}
