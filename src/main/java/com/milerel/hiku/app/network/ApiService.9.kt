package com.milerel.hiku.app.network

import com.milerel.hiku.app.AppState

object ApiService {

    // ── Ideas data structures ──
    data class IdeaItem(
        val id: Int,
        val userId: Int,
        val title: String,
        val description: String,
        val titleJson: String?,
        val descriptionJson: String?,
        val createdAt: String,
        val nickname: String?,
        val avatarUrl: String?,
        var likesCount: Int,
        var userLiked: Boolean,
        val status: String?,
        val adminReply: String?,
        val repliesJson: String?,
        val category: String?,
        val displayId: String?,
        var cachedSupporters: List<SupporterUser>? = null
    ) {
        /** Extract the localized description from descriptionJson, falling back to description */
        fun displayDescription(): String {
            if (descriptionJson != null) {
                try {
                    val json = org.json.JSONObject(descriptionJson)
                    val lang = AppState.getInstance().language
                    // Lookup order is the app language, then "en", then "zh", then whatever value
                    // the object yields first.
                    if (json.has(lang)) return json.getString(lang)
                    if (json.has("en")) return json.getString("en")
                    if (json.has("zh")) return json.getString("zh")
                    // fallback: first value
                    val keys = json.keys()
                    // A read failure here lands in the catch below, so the plain description is
                    // returned.
                    val values = keys.asSequence().map { json.getString(it) }.toList()
                    if (values.isNotEmpty()) return values.first()
                } catch (_: Exception) {}
            }
            // Reached when descriptionJson is null, is not valid JSON, is an empty object, or any
            // read throws.
            return description
        }

        data class IdeaReply(
            val content: String,
            val createdAt: String,
            val nickname: String? = null,
            val avatarUrl: String? = null,
            val role: String? = null,
            val lang: String? = null,
            val translations: Map<String, String> = emptyMap(),
            val ideaStatus: String? = null
        ) {
            /** Get translated reply content by language code, with fallback to content */
            fun displayContent(languageCode: String): String {
                if (translations.isNotEmpty()) {
                    // A language missing from translations falls through to the untranslated
                    // content.
                    translations[languageCode]?.let { return it }
                }
                return content
            }
        }
    }

    // ── Inventory data structures ──
    data class InventoryStatus(
        val serialNumber: String,
        val shipAt: String?,
        val activateAt: String?,
        val scrapAt: String?
    ) {
        /**
         * An empty shipAt counts as not shipped, the same as null.
         */
        val isShipped: Boolean get() = !shipAt.isNullOrEmpty()
    }

}
