/*
 * Starts the Explore fetches only while tab index 1 is selected, and at most once per user id. The
 * loaded flag and the last uid live in caller-owned state, so repeat calls for the same user
 * return early.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState

@Suppress("NAME_SHADOWING")
internal suspend fun loadExploreOnTab(
    selectedTab: Int,
    appState: AppState,
    exploreLoadedOnce: MutableState<Boolean>,
    lastExploreUid: MutableState<Int?>,
) {
    if (selectedTab != 1) return
    fun readExploreLoadedOnce(): Boolean = exploreLoadedOnce.value
    fun writeExploreLoadedOnce(v: Boolean) { exploreLoadedOnce.value = v }
    fun readLastExploreUid(): Int? = lastExploreUid.value
    fun writeLastExploreUid(v: Int) { lastExploreUid.value = v }
    val currentUid = appState.userId
    // Skips only when a load already ran for this same uid, so switching from uid 5 to uid 7
    // fetches again.
    if (readExploreLoadedOnce() && readLastExploreUid() != null && currentUid == readLastExploreUid()) return
    // Both flags are set before fetching, so a repeat call is skipped even if a fetch fails.
    writeExploreLoadedOnce(true); writeLastExploreUid(currentUid)
    appState.fetchSharedModes(); appState.fetchPopularModes()
    if (appState.isLoggedIn()) { appState.fetchMyCreations(); appState.fetchMyFavorites() }
}
