/*
 * Draws the filled add icon in the theme's primary colour, dimmed to 40% alpha while either the
 * import flag or the URL-download flag is set. It has no content description.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.ui.theme.primary

@Composable
internal fun MusicLibraryAddIcon(
    isImporting: MutableState<Boolean>,
    isDownloadingUrl: MutableState<Boolean>
) {
    Icon(
        Icons.Filled.Add,
        contentDescription = null,
        tint = if (isImporting.value || isDownloadingUrl.value) primary.copy(alpha = 0.4f) else primary
    )
}
