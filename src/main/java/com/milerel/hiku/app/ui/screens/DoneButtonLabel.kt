/*
 * Shows the text that t gives for the "done" key in semibold. As a RowScope extension, it fits
 * only row-based slots.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.milerel.hiku.app.t

@Composable
internal fun RowScope.DoneButtonLabel() {
    Text(t("done"), fontWeight = FontWeight.SemiBold)
}
