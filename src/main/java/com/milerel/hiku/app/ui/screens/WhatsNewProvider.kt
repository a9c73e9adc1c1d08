/*
 * Decides whether the what's-new sheet should appear and supplies its text and entries. shouldShow
 * reads the last recorded version from private shared preferences and compares it with
 * currentVersion via versionCompare. markShown records currentVersion there; until it is called,
 * shouldShow keeps returning true.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import com.milerel.hiku.app.ui.theme.AppTheme

object WhatsNewProvider {
    private const val PREFS = "whatsnew_prefs"
    private const val KEY_LAST = "last_shown_version"

    /**
     * markShown stores this value and shouldShow compares against it, so raising it makes anyone
     * who saw an older notice see this one again.
     */
    fun currentVersion(): String = "1.0.3"

    fun shouldShow(context: Context): Boolean {
        val lastShown = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST, null)
        // Never recorded: show the current notice once.
        if (lastShown == null) return true
        // Only re-show when the app version has actually been upgraded since the last
        // recorded one. Opening the app on the SAME version must NOT pop this every
        // time — the lastShownVersion record alone isn't enough, it has to be stale.
        return versionCompare(lastShown, currentVersion()) < 0
    }

    /**
     * apply() updates the in-memory value at once, so a following shouldShow returns false, while
     * the disk write happens later.
     */
    fun markShown(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST, currentVersion()).apply()
    }

    /**
     * Compares dot-separated versions numerically and returns -1, 0 or 1; missing parts count as
     * 0, so "1.0" equals "1.0.0", and "1.0.10" beats "1.0.3" since 10 > 3.
     */
    fun versionCompare(a: String, b: String): Int {
        // Non-numeric parts such as "3-beta" become 0 rather than throwing.
        val av = a.split(".").map { it.toIntOrNull() ?: 0 }
        val bv = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(av.size, bv.size)) {
            val x = av.getOrElse(i) { 0 }
            val y = bv.getOrElse(i) { 0 }
            // The first differing part decides: "1.0.2" vs "1.0.3" differ at index 2, giving -1.
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }

    val sheetTitle: Map<String, String> = mapOf(
        "en" to "What's New", "zh" to "版本新功能", "zh-TW" to "版本新功能"
    )

    val sheetSubtitle: Map<String, String> = mapOf(
        "en" to "More possibilities for every ride.",
        "zh" to "为每一次骑行，带来更多可能。",
        "zh-TW" to "為每一次騎乘，帶來更多可能。"
    )

    val sheetCTA: Map<String, String> = mapOf(
        "en" to "Get Started", "zh" to "开始体验", "zh-TW" to "開始體驗"
    )

    /**
     * Entries are shown in list order; each icon is a symbol name kept as a plain string.
     */
    val items: List<WhatsNewItem> = listOf(
        WhatsNewItem(
            icon = "sparkles", color = AppTheme.primaryLight,
            title = mapOf("en" to "New Dynamic Modes", "zh" to "新增动态模式", "zh-TW" to "新增動態模式"),
            detail = mapOf(
                "en" to "Auto cycle-play, single-color strobe and multi-color strobe are brand new—automatically cycle through every mode for richer, more colorful lighting.",
                "zh" to "自动循环播放、单色爆闪、多色爆闪全新上线，支持自动循环播放全部模式，灯效更丰富多彩。",
                "zh-TW" to "自動循環播放、單色爆閃、多色爆閃全新上線，支援自動循環播放全部模式，燈效更豐富多彩。"
            )
        ),
        WhatsNewItem(
            icon = "exclamationmark.brakesignal", color = AppTheme.softOrange,
            title = mapOf("en" to "Brake Switch", "zh" to "刹车功能开关", "zh-TW" to "剎車功能開關"),
            detail = mapOf(
                "en" to "A new brake switch lets you turn the brake function on or off whenever you like, for a ride fully in your control.",
                "zh" to "新增刹车功能开关，可按需开启或关闭刹车，骑行更随心。",
                "zh-TW" to "新增剎車功能開關，可依需開啟或關閉剎車，騎乘更隨心。"
            )
        ),
        WhatsNewItem(
            icon = "wrench.and.screwdriver", color = AppTheme.softBlue,
            title = mapOf("en" to "Ongoing Refinements", "zh" to "持续优化体验", "zh-TW" to "持續優化體驗"),
            detail = mapOf(
                "en" to "Continued improvements to connection stability and overall performance, plus fixes for known issues for a smoother, more reliable experience.",
                "zh" to "持续优化连接稳定性与整体性能，修复已知问题，使用更流畅稳定。",
                "zh-TW" to "持續優化連線穩定性與整體效能，修復已知問題，使用更流暢穩定。"
            )
        )
    )
}
