package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.network.ApiError
import com.milerel.hiku.app.network.ApiService

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException

// Fetches the ideas feed and persists it into AppState.cachedIdeas; on a network
// failure the cached ideas are shown instead, if there are any.
class IdeasLoader(
    private val appState: AppState,
    private val ideasLoading: MutableState<Boolean>,
    private val ideasError: MutableState<String?>,
    private val ideas: MutableState<List<ApiService.IdeaItem>>,
) {

    /**
     * Runs on every refresh; the loading flag and error text are reset first so a retry never
     * shows a stale error during the fetch.
     */
    suspend fun load() {
        ideasLoading.value = true
        ideasError.value = null
        try {
            val fetched = ApiService.fetchIdeas()
            // The cache is cleared before refilling, so it mirrors only the last successful fetch,
            // without duplicates.
            ideas.value = fetched
            appState.cachedIdeas.clear()
            appState.cachedIdeas.addAll(fetched)
            appState.persistCachedIdeas()
        } catch (e: CancellationException) {
            ideasLoading.value = false
            throw e
        } catch (e: Exception) {
            // A connection failure with cached data available restores the
            // cache; any other error, or an empty cache, shows the error text.
            val isNetworkError =
                e is ApiError.NetworkError ||
                    e is UnknownHostException ||
                    e is SocketTimeoutException ||
                    e is IOException
            if (isNetworkError && appState.cachedIdeas.isNotEmpty()) {
                // A copy of the cache, so later cache edits don't change the shown list.
                ideas.value = appState.cachedIdeas.toList()
            } else {
                // On an error, the previously shown ideas are left as they were.
                ideasError.value = t("network_error_please_try_again")
            }
        }
        // Reached after both success and handled failure, so loading always ends.
        ideasLoading.value = false
    }
}
