/*
 * Draws the localized "update_now" label in white semibold text with the theme's button size and
 * line height, each divided by displayScale.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

@Composable
private fun RowScope.UpdateNowButtonText(displayScale: Float) {
    // The 12 dp of vertical padding sits above and below the label inside the row, and with a
    // displayScale of 1.5 a themed size of 18 sp would render at 12 sp.
    Text(
        text = t("update_now"),
        modifier = Modifier.padding(vertical = 12.dp),
        color = Color.White,
        fontSize = AppTheme.DialogTypography.buttonSize / displayScale,
        fontWeight = FontWeight.SemiBold,
        lineHeight = AppTheme.DialogTypography.buttonLineHeight / displayScale,
    )
}
