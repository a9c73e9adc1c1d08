/*
 * Renders the localized "remind_later" label in the theme's secondary text color, with the theme's
 * subtitle size and line height.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

@Composable
private fun RowScope.RemindLaterButtonText(
    isDark: Boolean,
    displayScale: Float,
) {
    // Sizes are divided by displayScale, so a displayScale of 2 halves both the font size and the
    // line height.
    Text(
        text = t("remind_later"),
        color = AppTheme.textSecondary(isDark),
        fontSize = AppTheme.DialogTypography.subtitleSize / displayScale,
        lineHeight = AppTheme.DialogTypography.subtitleLineHeight / displayScale,
    )
}
