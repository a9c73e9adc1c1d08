/*
 * Fixed colors, light/dark color pickers, dialog text sizes and two gradients live in one object.
 * Each picker takes a dark flag and returns one of two colors, and derived tokens such as the
 * sheet background reuse the page background so the two stay in step.
 */
package com.milerel.hiku.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared color and typography tokens for custom Compose controls.
object AppTheme {
    // Base colors
    val primary = Color(0xFF6366F2)
    val primaryLight = Color(0xFF8C5CF5)

    val softRed = Color(0xFFFF6B6B)
    /**
     * Light variants keep the solid color's RGB but use alpha 0x66, about 40% opacity (102/255).
     */
    val softRedLight = Color(0x66FF6B6B)

    val softGreen = Color(0xFF33C759)
    val softGreenLight = Color(0x6633C759)

    val softOrange = Color(0xFFFF9500)
    val softOrangeLight = Color(0x66FF9500)

    val softPink      = Color(0xFFEC4899)
    val softBlue      = Color(0xFF3B82F6)
    val deviceIndicatorBlue = Color(0xFF0048FF)
    val deviceIndicatorOffline = Color(0xFFA8ADB7)
    val systemRed     = Color(0xFFFF3B30)
    val accent        = Color(0xFFFF9400)
    val systemGray    = Color(0xFF8E8E93)
    val systemGray2   = Color(0xFF98989D)
    val separatorLight = Color(0xFFE5E5EA)
    val separatorDark  = Color(0xFF48484A)

    // Shared background colors
    fun pageBg(dark: Boolean) = if (dark) Color(0xFF0A0A0F) else Color(0xFFF2F2F7)
    fun cardBg(dark: Boolean) = if (dark) Color(0xFF1C1C1E) else Color.White
    fun controlBg(dark: Boolean) = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    fun tertiaryBg(dark: Boolean) = if (dark) Color(0xFF3A3A3C) else Color(0xFFF2F2F7)
    /**
     * Both modes use white, and only the opacity changes: 15% in dark mode, 85% in light.
     */
    fun glassBtn(dark: Boolean) = Color.White.copy(alpha = if (dark) 0.15f else 0.85f)
    fun fabBg(dark: Boolean) = if (dark) Color.White.copy(alpha = 0.15f) else Color.Black.copy(alpha = 0.08f)
    fun panelBg(dark: Boolean) = if (dark) Color(0xFF000000) else Color.White

    // Text colors
    fun textPrimary(dark: Boolean) = if (dark) Color.White else Color(0xFF1C1C1E)
    /**
     * In light mode this returns systemGray, so changing that token also changes secondary text.
     */
    fun textSecondary(dark: Boolean) = if (dark) Color.White.copy(alpha = 0.6f) else systemGray
    fun separator(dark: Boolean) = if (dark) separatorDark else separatorLight

    // Sheet and update action tokens
    const val sheetAlpha = 0.96f
    val appUpdateAction = Color(0xFFFF6A00)

    /**
     * Example: in dark mode, 0xFF0A0A0F gets alpha 0.96, so about 4% of what lies behind the sheet
     * shows through.
     */
    fun sheetBg(dark: Boolean) = pageBg(dark).copy(alpha = sheetAlpha)

    /**
     * Sizes are in sp, so they follow the user's font scale, and each line height pairs with the
     * size of the same name.
     */
    object DialogTypography {
        val titleSize = 24.sp
        val subtitleSize = 14.sp
        val versionSize = 12.sp
        val buttonSize = 16.sp
        val featureTitleSize = 16.sp
        val detailSize = 14.sp

        val titleLineHeight = 30.sp
        val subtitleLineHeight = 20.sp
        val versionLineHeight = 16.sp
        val buttonLineHeight = 22.sp
        val featureTitleLineHeight = 22.sp
        val detailLineHeight = 22.sp
    }

    // Vertical lavender gradient
    val lavenderGradient = Brush.verticalGradient(
        listOf(
            Color(0xFFE0EFFF),
            Color(0xFFF0E6FF),
            Color(0xFFFFE4EC)
        )
    )

    /**
     * Neither gradient takes a dark flag, so callers pick this one or lavenderGradient themselves.
     */
    val darkGradient = Brush.verticalGradient(
        listOf(
            Color(0xFF1A1B2E),
            Color(0xFF2D1B3D),
            Color(0xFF1E1A2E)
        )
    )
}
