/*
 * Intercepts WebView navigation so that links ending in common audio extensions go to
 * downloadAudioUrl instead of loading. Progress is written to the shared downloadStatus string.
 * Any other URL loads normally.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import kotlinx.coroutines.CoroutineScope

internal class AudioDownloadWebViewClient(
    private val ctx: Context,
    private val appState: AppState,
    private val scope: CoroutineScope,
    private val downloadStatus: MutableState<String>
) : WebViewClient() {

    // Audio file links are downloaded instead of being opened in the WebView.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val lowerUrl = url.lowercase()
        // Matching uses the lowercased full URL, so ".MP3" matches, but a query string after the
        // extension does not.
        if (lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".aac") || lowerUrl.endsWith(".m4a") || lowerUrl.endsWith(".flac")) {
            downloadAudioUrl(ctx, request.url.toString(), appState, scope) { uri ->
                downloadStatus.value = if (uri != null) "saved:${String.format(t("saved_format"), uri)}" else "saved:${t("saved")}"
            }
            // Set after the download call, so a completion callback that runs before this line
            // would be overwritten by "downloading".
            downloadStatus.value = "downloading"
            return true
        }
        // Returning false lets the WebView load non-audio URLs itself.
        return false
    }
}
