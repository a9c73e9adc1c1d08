/*
 * Draws a small badge for a music card: a dimmed lock when locked, an edit slider when editing,
 * otherwise nothing.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.ui.components.SFSymbolIcon

@Composable
internal fun MusicCardViewIcon(locked: Boolean, showEdit: Boolean) {
    // Lock is checked first, so when both flags are true only the lock is drawn.
    when {
        locked -> SFSymbolIcon("lock.fill", null, Modifier.size(12.dp), Color.White.copy(alpha = 0.8f))
        showEdit -> SFSymbolIcon("slider.horizontal.3", null, Modifier.size(12.dp), Color.White)
    }
}
