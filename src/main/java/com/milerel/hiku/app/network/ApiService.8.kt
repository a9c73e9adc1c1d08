package com.milerel.hiku.app.network

import com.milerel.hiku.app.AppState
import org.json.JSONObject

class ApiService {

    /** A single reply on a feedback ticket. */
    data class FeedbackReplyItem(
        val id: Int,
        val feedbackId: Int,
        val userId: Int,
        val content: String,
        val isAdmin: Int,
        val createdAt: String,
        val nickname: String?,
        val email: String?,
        val images: List<String> = emptyList()
    )

    enum class FirmwareChannel(val raw: String) {
        PRODUCTION("production"),
        TEST("test")
    }

    data class FirmwareInfo(
        val version: String,
        val changelog: List<String>,
        val changelog_en: List<String>,
        val download_url: String,
        val file_size: Int,
        val checksum: String,
        val min_app_version: String = "",
        val is_beta: Boolean = false,
        val beta_seq: Int? = null,
        val display_version: String? = null,
        val is_draft: Boolean = false
    ) {
        val isBeta: Boolean
            get() = is_beta

        /** Beta sequence number, 0 for a beta without one, -1 for a non-beta build. */
        val betaSeq: Int
            get() = if (is_beta) beta_seq ?: 0 else -1

        /**
         * An empty display_version falls back to version, just as null does.
         */
        val displayVer: String
            get() = if (!display_version.isNullOrEmpty()) display_version else version

        /** English changelog when the app is in English and one is present, otherwise the default one. */
        val localizedChangelog: List<String>
            get() = if (AppState.getInstance().isEnglish && changelog_en.isNotEmpty()) changelog_en else changelog
    }

    /**
     * Idea feedback / comment item.
     * Supports i18n titles (titleJson), replies, and status tracking.
     */
    data class IdeaItem(
        val id: Int,
        val userId: Int,
        val title: String,
        val description: String,
        val titleJson: String?,           // JSON object keyed by language code
        val descriptionJson: String?,
        val createdAt: String,
        val nickname: String?,
        val avatarUrl: String?,
        var likesCount: Int,
        var userLiked: Boolean,
        val status: String?,
        val adminReply: String?,
        val repliesJson: String?,                     // backend array-format replies
        val category: String? = null,
        val displayId: String? = null,
        var cachedSupporters: List<SupporterUser>? = null
    ) {
        fun parsedReplies(): List<IdeaReply> {
            val parsed = repliesJson?.takeIf { it.isNotEmpty() }?.let { json ->
                try {
                    val arr = org.json.JSONArray(json)
                    // Normalize snake_case -> camelCase and collect per-language
                    // content_* fields into contentI18n.
                    val out = (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        val i18n = mutableMapOf<String, String>()
                        val keys = o.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            if (k.startsWith("content_")) {
                                // For example, "content_en" is stored under "en". The plain
                                // "content" key has no underscore, so it goes into content
                                // instead.
                                i18n[k.removePrefix("content_")] = o.optString(k, "")
                            }
                        }
                        // Replies are later sorted by comparing createdAt as plain strings, so
                        // chronological order depends on the timestamp format sorting lexically.
                        IdeaReply(
                            content = o.optString("content", ""),
                            createdAt = o.optString("created_at", ""),
                            nickname = o.optString("nickname", null),
                            avatarUrl = o.optString("avatar_url", null),
                            role = o.optString("role", null),
                            lang = o.optString("lang", null),
                            contentI18n = i18n,
                            ideaStatus = o.optString("idea_status", null)?.takeIf { it.isNotEmpty() }
                        )
                    }
                    // Ascending by createdAt (oldest first, newest last).
                    out.sortedBy { it.createdAt }
                } catch (e: Exception) {
                    // One malformed entry discards every reply, not just that one.
                    emptyList()
                }
            } ?: emptyList()
            // An empty list here means repliesJson was null, empty, malformed or an empty array.
            // Only then does adminReply serve as a single undated reply. The literal string "null"
            // counts as absent.
            if (parsed.isNotEmpty()) return parsed

            // Fallback: wrap adminReply in a pseudo-IdeaReply
            return if (!adminReply.isNullOrEmpty() && adminReply != "null") {
                listOf(IdeaReply(content = adminReply, createdAt = ""))
            } else {
                emptyList()
            }
        }

        /** Return the localized title based on the current app language */
        fun displayTitle(): String {
            if (!titleJson.isNullOrEmpty()) {
                try {
                    val json = JSONObject(titleJson)
                    val lang = com.milerel.hiku.app.AppState.getInstance().language
                    return when {
                        // Lookup order is the current app language, then "en", then "zh". Existing
                        // keys win even when their value is empty.
                        json.has(lang) -> json.getString(lang)
                        json.has("en") -> json.getString("en")
                        json.has("zh") -> json.getString("zh")
                        // When none of the preferred languages is present, the first key's value
                        // is used. A value that is not a string throws, and the catch below
                        // returns title.
                        json.keys().asSequence().map { json.getString(it) }.toList().isNotEmpty() -> {
                            json.keys().asSequence().map { json.getString(it) }.first()
                        }
                        else -> title
                    }
                } catch (e: Exception) {}
            }
            // Also reached when titleJson is null or empty, or when parsing fails.
            return title
        }
    }

}
