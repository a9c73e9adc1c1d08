/*
 * Draws the localized submit label. It uses the theme primary color when the trimmed title is
 * non-empty and no submission is running, and otherwise onSurface at 30% alpha.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme.primary

@Composable
fun RowScope.SubmitLabel(
    title: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
) {
    fun readTitle(): String = title.value
    fun readIsSubmitting(): Boolean = isSubmitting.value
    @Suppress("NAME_SHADOWING")
    fun isSubmitEnabled(): Boolean {
        val title = readTitle()
        val isSubmitting = readIsSubmitting()
        // A title of only spaces such as "  " counts as empty and keeps the label dimmed.
        return title.trim().isNotEmpty() && !isSubmitting
    }
    // Reading both states during composition makes the label recompose when either changes.
    val canSubmit = isSubmitEnabled()
    Text(t("submit"), color = if (canSubmit) primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f), fontWeight = FontWeight.SemiBold)
}
