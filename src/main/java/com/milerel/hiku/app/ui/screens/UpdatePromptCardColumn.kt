/*
 * Lays out the update prompt's title and message as a centered column that fills the width and
 * scrolls vertically inside the card's constraints. The column is never shorter than the enclosing
 * box, so short text sits in the vertical middle with 6 dp between the two lines. Longer text
 * grows past the box and can then be scrolled. Both texts divide their theme sizes by
 * displayScale.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

@Composable
private fun BoxWithConstraintsScope.UpdatePromptCardColumn(
    isDark: Boolean,
    displayScale: Float,
) {
    // heightIn comes after verticalScroll, so the maxHeight minimum from the BoxWithConstraints
    // applies to the scrolled content rather than to the viewport, and that is what lets
    // CenterVertically center short text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = t("app_update_available_title"),
            color = AppTheme.textPrimary(isDark),
            fontSize = AppTheme.DialogTypography.titleSize / displayScale,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = AppTheme.DialogTypography.titleLineHeight / displayScale,
        )
        // Only the message gets 24 dp of side padding, so it wraps narrower than the title.
        Text(
            text = t("app_update_available_message"),
            modifier = Modifier.padding(horizontal = 24.dp),
            color = AppTheme.textSecondary(isDark),
            fontSize = AppTheme.DialogTypography.subtitleSize / displayScale,
            textAlign = TextAlign.Center,
            lineHeight = AppTheme.DialogTypography.subtitleLineHeight / displayScale,
        )
    }
}
