/*
 * Fetches all ideas, copies cachedSupporters from the same id in appState.cachedIdeas, and keeps
 * only ideas whose userId equals appState.userId in myIdeasState; a failure stores the message, or
 * a default text, in myIdeasErrorState.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

internal class LoadMyIdeas(
    private val appState: AppState,
    private val myIdeasErrorState: MutableState<String?>,
    private val myIdeasState: MutableState<List<ApiService.IdeaItem>>,
) {
    suspend operator fun invoke() {
        // When logged out, nothing is fetched and both states keep their old values.
        if (!appState.isLoggedIn) return
        myIdeasErrorState.value = null
        try {
            val fetched = ApiService.fetchIdeas()
            // Keep the supporters already cached for each idea.
            val cachedById = appState.cachedIdeas.associateBy { it.id }
            val merged = fetched.map { item ->
                item.cachedSupporters = cachedById[item.id]?.cachedSupporters
                item
            }
            myIdeasState.value = merged.filter { it.userId == appState.userId }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of appearing as a load
            // error.
            throw e
        } catch (e: Exception) {
            myIdeasErrorState.value = e.message ?: "Failed to load"
        }
    }
}
