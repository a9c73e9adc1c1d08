/*
 * Reads one content URI into an image item and, if addImage yields one, appends it via
 * AddSingleImage on the main dispatcher.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadSingleImage(
    private val context: Context,
    private val uri: Uri,
    private val state: MutableState<List<FeedbackImageItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return
            val item = addImage(bytes) ?: return
            // No three-image limit is checked on this path.
            withContext(Dispatchers.Main, AddSingleImage(item, state))
        } catch (_: Throwable) {
            // An image that cannot be read is ignored
        }
    }
}
