/*
 * Turns server JSON message records into MessageModel values and picks the text to show for a UI
 * language. fromJson reads each field with a default, mapping the type string to MessageType,
 * created_at to a Date through parseDate, and the title_json and body_json fields to language maps
 * through languageMap. localizedTitle and localizedBody both resolve text through localizedText,
 * which tries translation keys first and then the plain legacy and English fields. localizedBody
 * also ignores JSON-looking feedback body_en and normalizes spacing before update-content
 * headings.
 */
package com.milerel.hiku.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

data class MessageModel(
    val id: Int,
    val type: MessageType,
    val title: String,
    var titleEn: String,
    val body: String,
    var bodyEn: String,
    var bodyJson: Map<String, String> = emptyMap(),
    val date: Date,
    var isRead: Boolean,
    var titleJson: Map<String, String> = emptyMap()
) {
    companion object {
        private val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        private val isoFmt2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        private val legacyFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }

        /**
         * Tries the formats in order: ISO with milliseconds and offset, ISO without milliseconds,
         * then the space-separated pattern read in the Asia/Shanghai zone; if every parse fails,
         * the current time is returned, so an empty or bad created_at displays as now.
         */
        fun parseDate(s: String): Date = try {
            isoFmt.parse(s) ?: throw Exception()
        } catch (_: Exception) { try {
            isoFmt2.parse(s) ?: throw Exception()
        } catch (_: Exception) { try {
            legacyFmt.parse(s) ?: Date()
        } catch (_: Exception) {
            Date()
        } } }

        fun fromJson(o: JSONObject): MessageModel = MessageModel(
            id = o.optInt("id"),
            type = try {
                // A missing type becomes "system", so "firmware" maps to FIRMWARE, while an
                // unknown name makes valueOf throw and falls back to SYSTEM.
                MessageType.valueOf(o.optString("type", "system").uppercase())
            } catch (e: Exception) {
                MessageType.SYSTEM
            },
            title = o.optString("title", ""),
            titleEn = o.optString("title_en", ""),
            body = o.optString("body", ""),
            bodyEn = o.optString("body_en", ""),
            bodyJson = languageMap(o, "body_json"),
            date = parseDate(o.optString("created_at", "")),
            isRead = !o.isNull("user_read_at"),
            titleJson = languageMap(o, "title_json"),
        )

        /**
         * Accepts either a nested object or a string holding JSON, keeps only non-blank string
         * values, and yields an empty map on blank input or any parse failure.
         */
        private fun languageMap(obj: JSONObject, key: String): Map<String, String> {
            return try {
                val value = obj.opt(key)
                val json = when (value) {
                    is JSONObject -> value
                    is String -> if (value.isNotBlank()) JSONObject(value) else null
                    else -> null
                }
                json?.keys()?.asSequence()
                    ?.mapNotNull { code ->
                        val text = json.opt(code) as? String
                        if (text.isNullOrBlank()) null else code to text
                    }
                    ?.toMap()
                    ?: emptyMap()
            } catch (_: Exception) {
                emptyMap()
            }
        }

        fun localizedText(translations: Map<String, String>, language: String, legacy: String, english: String): String {
            val lang = language.replace('_', '-')
            val isChinese = lang.startsWith("zh", true)
            // A language such as "zh_Hant" becomes "zh-Hant" and gets the traditional-first list;
            // "fr-CA" gets only ["fr"].
            val candidates = when {
                isChinese -> {
                    val traditional = lang == "zh-TW" || lang.contains("Hant")
                    if (traditional) listOf("zh-TW", "zh-Hant", "zh", "zh-CN", "zh-Hans")
                    else listOf("zh", "zh-CN", "zh-Hans", "zh-TW", "zh-Hant")
                }
                else -> listOf(lang.substringBefore('-'))
            }
            // The full language tag is tried before the candidates, and the first non-blank
            // translation wins.
            listOf(lang).plus(candidates).firstNotNullOfOrNull { translations[it]?.takeIf(String::isNotBlank) }?.let { return it }
            // Chinese users get the legacy field only when it contains Han characters.
            if (isChinese && Regex("[\\p{IsHan}]").containsMatchIn(legacy)) return legacy
            if (lang.startsWith("en") && english.isNotBlank()) return english
            // Last resort order is en, zh and zh-TW translations, then legacy, then English; empty
            // string if all are blank.
            return listOf(translations["en"], translations["zh"], translations["zh-TW"], legacy, english)
                .firstOrNull { !it.isNullOrBlank() }
                .orEmpty()
        }

        fun localizedTitle(msg: MessageModel, lang: String): String =
            localizedText(msg.titleJson, lang, msg.title, msg.titleEn)

        fun localizedBody(msg: MessageModel, lang: String, isEnglish: Boolean): String {
            // 老 feedback 的 body_en 可能是 JSON 字符串而非真英文 —— 直接跳过它
            val bodyEn = if (msg.type == MessageType.FEEDBACK && msg.bodyEn.trimStart().startsWith("{"))
                "" else msg.bodyEn
            val rendered = localizedText(msg.bodyJson, lang, msg.body, bodyEn)
            if (rendered.isNotBlank()) {
                // 如果 body 中含"适用型号"但最多只有一行非空内容，就用中文 body
                val modelHeaders = Regex("适用型号|適用型號|Applicable model")
                // A model header with at most one non-empty line means no real models are listed,
                // so the zh translation is preferred when present.
                if (modelHeaders.containsMatchIn(rendered)) {
                    val lines = rendered.split("\n").map { it.trim() }
                    val nonEmptyLines = lines.filter { it.isNotEmpty() }
                    if (nonEmptyLines.size <= 1) {
                        // 正文没有真实机型 → 降级用中文 body
                        val zhBody = msg.bodyJson["zh"]
                        if (!zhBody.isNullOrEmpty()) {
                            // 中文 body 中也插入双换行
                            return zhBody
                                .replace(Regex("\n+更新内容："), "\n\n更新内容：")
                        }
                    }
                }
                // 统一确保"更新内容：" / "Updated content:" 段落之间有两行间距
                return rendered
                    .replace(Regex("\n+更新内容："), "\n\n更新内容：")
                    .replace(Regex("\n+更新内容:"), "\n\n更新内容：")
                    .replace(Regex("\n+Updated content:", RegexOption.IGNORE_CASE), "\n\nUpdated content:")
            }
            // Returned when no source had non-blank text.
            return ""
        }
    }
}
