/*
 * Coroutine block that appends one image item to a shared list state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AddPickedImage(
    private val item: FeedbackImageItem,
    private val state: MutableState<List<FeedbackImageItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Replaces the list rather than mutating it in place.
        state.value = state.value + item
    }
}
