/*
 * Reads picked content URIs into image items, handing each accepted item to AddPickedImage on the
 * main dispatcher so the state is written there.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadPickedUris(
    private val uris: List<Uri>,
    private val context: Context,
    private val state: MutableState<List<FeedbackImageItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each add is awaited before the next URI, so with one image already attached at most two
        // more are read.
        for (uri in uris) {
            // Stop once three images are attached
            if (state.value.size >= 3) break
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: continue
                val item = addImage(bytes) ?: continue
                withContext(Dispatchers.Main, AddPickedImage(item, state))
            } catch (e: CancellationException) {
                // Rethrown so the catch-all below does not swallow cancellation.
                throw e
            } catch (_: Throwable) {
                // Images that cannot be read are skipped
            }
        }
    }
}
