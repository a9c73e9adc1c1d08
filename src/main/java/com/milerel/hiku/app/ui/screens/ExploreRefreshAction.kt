/*
 * Sets the shared isRefreshing flag and records a start time. It collects the Job handles returned
 * by the AppState fetch calls, plus one launched in the given scope that refreshes the ideas
 * pager, and waits on all of them. It then pads the elapsed time before clearing the flag. The
 * personal sections are fetched only when appState.isLoggedIn is true.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Pull-to-refresh body of ExploreScreen's onRefresh lambda; values forwarded
// at construction. Reloads all sections in parallel and keeps the refresh
// indicator visible for at least 1200 ms.
internal class ExploreRefreshAction(
    private val appState: AppState,
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val pagerState: PagerState,
    private val ideas: MutableState<List<ApiService.IdeaItem>>
) {
    suspend fun run() {
                isRefreshing.value = true
                val startTime = System.currentTimeMillis()
                val jobs = mutableListOf<kotlinx.coroutines.Job>()
                jobs += appState.fetchSharedModes()
                jobs += appState.fetchPopularModes()
                if (appState.isLoggedIn) {
                    jobs += appState.fetchMyCreations()
                    jobs += appState.fetchMyFavorites()
                }
                jobs += scope.launch {
                    refreshIdeas(pagerState, appState, ideas)
                }
                // run suspends here until every collected job completes; join does not rethrow a
                // job's failure, so one failed section still lets the refresh finish.
                jobs.forEach { it.join() }
                val elapsed = System.currentTimeMillis() - startTime
                // Elapsed time counts from before the first fetch started. If everything finishes
                // in 400 ms, run waits another 800 ms; at 1200 ms or more there is no delay.
                if (elapsed < 1200) delay(1200 - elapsed)
                isRefreshing.value = false
    }
}
