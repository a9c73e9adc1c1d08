/*
 * Draws the filled back-arrow icon tinted with the theme's onSurface color. It passes a null
 * content description, so it carries no accessibility label of its own.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun ArrowBackIcon() {
    Icon(
        Icons.Filled.ArrowBack,
        null,
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
