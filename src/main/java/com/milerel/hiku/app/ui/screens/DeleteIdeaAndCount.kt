package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.milerel.hiku.app.network.ApiService

/**
 * Deletes an idea and increments the posted count on success.
 */
internal suspend fun deleteIdeaAndCount(id: Int, postedCount: MutableState<Int>) {
    try {
        ApiService.deleteIdea(id)
        // Runs only if deleteIdea returned without throwing; failures are silently ignored.
        postedCount.value++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { }
}
