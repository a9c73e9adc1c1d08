/*
 * Loads the ideas list when pager page 1 is current, and shows the cached ideas first. It
 * refetches only when the cache is empty or the key built from postedCount and userId has changed.
 * A successful fetch replaces the cache, keeps each idea's cached supporters by id and persists
 * the cache. A failed fetch falls back to the cache.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.network.ApiService

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun loadIdeas(
    pagerState: PagerState,
    appState: AppState,
    ideas: MutableState<List<ApiService.IdeaItem>>,
    postedCount: MutableState<Int>,
    lastIdeasFetch: MutableState<Pair<Int, Int>?>,
    ideasLoading: MutableState<Boolean>,
    ideasError: MutableState<String?>,
) {
    if (pagerState.currentPage != 1) return
    fun readPostedCount(): Int = postedCount.value
    fun writeIdeas(v: List<ApiService.IdeaItem>) { ideas.value = v }
    fun readLastIdeasFetch(): Pair<Int, Int>? = lastIdeasFetch.value
    fun writeLastIdeasFetch(v: Pair<Int, Int>) { lastIdeasFetch.value = v }
    fun writeIdeasLoading(v: Boolean) { ideasLoading.value = v }
    fun writeIdeasError(v: String?) { ideasError.value = v }
    if (appState.cachedIdeas.isNotEmpty()) writeIdeas(appState.cachedIdeas.toList())
    val currentKey = readPostedCount() to appState.userId
    // With key (3, 42) already fetched and ideas cached, it returns. After a post, the key becomes
    // (4, 42) and a fetch runs.
    if (appState.cachedIdeas.isNotEmpty() && readLastIdeasFetch() == currentKey) return
    // The loading flag is set only when nothing cached is on screen.
    writeLastIdeasFetch(currentKey); writeIdeasLoading(appState.cachedIdeas.isEmpty()); writeIdeasError(null)
    try {
        val fetched = ApiService.fetchIdeas()
        val supporterMap = appState.cachedIdeas.associateBy { it.id }
        // Carry over the supporters already cached for each idea
        val merged = fetched.map { fi -> fi.cachedSupporters = supporterMap[fi.id]?.cachedSupporters; fi }
        writeIdeas(merged); appState.cachedIdeas.clear(); appState.cachedIdeas.addAll(merged)
        appState.persistCachedIdeas()
    } catch (e: Exception) {
        writeIdeas(appState.cachedIdeas.toList())
        // The error appears only when no cached ideas exist, and cancellation is never reported.
        if (appState.cachedIdeas.isEmpty() && e !is CancellationException) writeIdeasError(t("network_error_please_try_again"))
    }
    writeIdeasLoading(false)
}
