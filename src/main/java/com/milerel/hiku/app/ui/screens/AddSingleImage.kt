/*
 * Coroutine block that appends the single image read by ReadSingleImage to the shared list.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AddSingleImage(
    private val item: FeedbackImageItem,
    private val state: MutableState<List<FeedbackImageItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No size limit is checked here.
        state.value = state.value + item
    }
}
