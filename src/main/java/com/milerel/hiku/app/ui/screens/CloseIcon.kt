/*
 * Draws the filled close icon with no content description and tints it onSurfaceVariant. This is a
 * different tint from the onSurface used by ArrowBackIcon.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun CloseIcon() {
    Icon(
        Icons.Filled.Close,
        null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
