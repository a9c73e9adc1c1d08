package com.milerel.hiku.app

// The app's string table: key -> text in English, Simplified Chinese (zh) and Traditional Chinese (zh-TW).

/** The language t() looks up: "en", "zh" or "zh-TW"; set by AppState when the language changes. */
var currentLanguage: String = "en"
    private set

fun setCurrentLanguage(lang: String) {
    currentLanguage = lang
}

/** Text of [key] in [lang], English where [lang] lacks it; null where English lacks it too. */
fun t_lang(key: String, lang: String): String? {
    val table = when {
        lang == "zh-TW" || lang.startsWith("zh-Hant") -> zhTW
        lang.startsWith("zh") -> zh
        else -> en
    }
    return table[key] ?: en[key]
}

/** Text of [key] in the current language; the key itself where no text stands. */
fun t(key: String): String = t_lang(key, currentLanguage) ?: key

private val en: Map<String, String> = mapOf(
    "back" to "Back",
    "cancel" to "Cancel",
    "confirm" to "Confirm",
)

private val zh: Map<String, String> = mapOf(
    "back" to "返回",
    "cancel" to "取消",
    "confirm" to "确认",
)

private val zhTW: Map<String, String> = mapOf(
    "back" to "返回",
    "cancel" to "取消",
    "confirm" to "確認",
)
