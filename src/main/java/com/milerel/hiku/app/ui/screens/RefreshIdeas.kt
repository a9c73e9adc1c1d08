/*
 * Reloads ideas only while the pager is on page 1, carries cachedSupporters over from cached ideas
 * with matching ids, then updates the screen list and the persisted cache; exceptions are
 * swallowed.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

/**
 * Fetches ideas from the network and updates the local cache.
 */
internal suspend fun refreshIdeas(
    pagerState: PagerState,
    appState: AppState,
    ideas: MutableState<List<ApiService.IdeaItem>>
) {
    if (pagerState.currentPage != 1) return
    try {
        val freshIdeas = ApiService.fetchIdeas()
        try {
            // Duplicate cached ids keep the last entry, and fresh ideas absent from the cache get
            // null supporters.
            val supporterMap = appState.cachedIdeas.associateBy { it.id }
            val merged = freshIdeas.map { idea ->
                idea.cachedSupporters = supporterMap[idea.id]?.cachedSupporters
                idea
            }
            ideas.value = merged
            appState.cachedIdeas.clear()
            appState.cachedIdeas.addAll(merged)
            appState.persistCachedIdeas()
        } catch (e: Exception) {}
    } catch (e: Exception) { }
}
