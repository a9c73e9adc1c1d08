/*
 * Draws the badge for a colour group: an edit slider, a smaller dimmed lock, or nothing.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.ui.components.SFSymbolIcon

@Composable
internal fun MusicColorGroupDotsIcon(showEdit: Boolean, isLocked: Boolean) {
    // Edit is checked first here, so when both flags are true the slider shows instead of the
    // lock.
    when {
        showEdit -> SFSymbolIcon("slider.horizontal.3", null, Modifier.size(13.dp), Color.White)
        isLocked -> SFSymbolIcon("lock.fill", null, Modifier.size(10.dp), Color.White.copy(alpha = 0.8f))
    }
}
