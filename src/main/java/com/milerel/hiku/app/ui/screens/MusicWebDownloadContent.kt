/*
 * Shows the web download sheet with the system bars tinted to the page background. The sheet opens
 * at the URL held in webUrlText. Closing the sheet sets the shared showWebDownload flag, which the
 * caller passed in, to false.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ui.components.WebPageSystemBars
import com.milerel.hiku.app.ui.theme.AppTheme

internal class MusicWebDownloadContent(
    private val isDark: Boolean,
    private val appState: AppState,
    private val context: Context,
    private val webUrlText: MutableState<String>,
    private val showWebDownload: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        WebPageSystemBars(color = AppTheme.pageBg(isDark))
        val webUrl = webUrlText.value
        MusicWebDownloadSheet(
            appState = appState,
            context = context,
            isDark = isDark,
            initialUrl = webUrl,
            onClose = { showWebDownload.value = false },
        )
    }
}
