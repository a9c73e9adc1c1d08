/*
 * Renders the text that t returns for the "next" key in semibold weight, as content for a RowScope
 * slot.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.milerel.hiku.app.t

@Composable
internal fun RowScope.NextButtonLabel() {
    Text(t("next"), fontWeight = FontWeight.SemiBold)
}
