/*
 * Builds the two pages of the Explore screen's pager as lazy lists. Page 0 shows filteredServer
 * with a login prompt for logged-out users, and page 1 shows filteredIdeas behind loading, error
 * and empty states. The caller supplies the lists and MutableState handles, so item composables
 * and the error card read and write the same state the surrounding screen observes. This code does
 * not sort or filter; it only displays the lists it is given.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode

import kotlinx.coroutines.CoroutineScope

/**
 * The plain list fields are fixed for the life of an instance, so changed lists need a new
 * instance, while MutableState fields are read at composition time and stay current.
 */
internal class ExploreScreenPagerContent(
    private val filteredServer: List<SharedMode>,
    private val appState: AppState,
    private val isDark: Boolean,
    private val cardBg: Long,
    private val serverModes: SnapshotStateList<SharedMode>,
    private val scope: CoroutineScope,
    private val filteredIdeas: List<ApiService.IdeaItem>,
    private val sheetTargetState: MutableState<SheetTarget?>,
    private val showLoginSheetState: MutableState<Boolean>,
    private val ideaSortAscState: MutableState<Boolean>,
    private val ideaFilterStatusState: MutableState<String>,
    private val ideasLoadingState: MutableState<Boolean>,
    private val ideasErrorState: MutableState<String?>,
    private val ideasState: MutableState<List<ApiService.IdeaItem>>,
    private val selectedIdeaState: MutableState<ApiService.IdeaItem?>,
    private val showIdeaDetailState: MutableState<Boolean>,
) {
    // Page 0 lists shared server modes, page 1 lists ideas.
    @Composable
    fun PagerScope.Page(
        page: Int,
    ) {
        when (page) {
            0 -> {
                val listState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 130.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The empty-modes message appears only for logged-in users; a logged-out user
                    // with no modes sees just the login prompt and footer.
                    if (filteredServer.isEmpty() && appState.isLoggedIn) {
                        item { EmptyServerModesMessage() }
                    }
                    // Keys come from each mode's id, so ids must be unique in filteredServer;
                    // LazyColumn rejects duplicate keys, and stable keys keep item state attached
                    // to the same mode when the list reorders.
                    items(filteredServer.size, key = { filteredServer[it].id }) { index ->
                        ServerModeItem(filteredServer, index, appState, isDark, cardBg, serverModes, sheetTargetState)
                    }
                    if (!appState.isLoggedIn) {
                        item { with(LoginPromptItem(showLoginSheetState)) { invoke() } }
                    }
                    item { ExploreListFooter() }
                }
            }
            1 -> {
                val listState = rememberLazyListState()
                // Jump back to the top whenever sorting or filtering changes.
                LaunchedEffect(ideaSortAscState.value, ideaFilterStatusState.value) {
                    // This also runs on first composition, where scrolling a fresh list to index 0
                    // changes nothing.
                    listState.scrollToItem(0)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 130.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Branches are checked in order, so loading wins over an error and an error
                    // over emptiness: with loading true and an error set, only the spinner shows.
                    when {
                        ideasLoadingState.value -> item { IdeasLoadingIndicator() }
                        ideasErrorState.value != null -> item {
                            IdeasErrorCard(scope, appState, ideasErrorState, ideasLoadingState, ideasState)
                        }
                        // Emptiness is tested on the unfiltered ideasState while rows come from
                        // filteredIdeas, so ideas that are present but all filtered out give no
                        // rows and no empty message.
                        ideasState.value.isEmpty() -> item { EmptyIdeasMessage() }
                        else -> {
                            // The same eight accent colors are handed to every row together with
                            // its index.
                            val accentColors = listOf(
                                Color(0xFF6366F1),
                                Color(0xFFF43F5E),
                                Color(0xFF10B981),
                                Color(0xFFF59E0B),
                                Color(0xFF3B82F6),
                                Color(0xFF8B5CF6),
                                Color(0xFFEC4899),
                                Color(0xFF06B6D4),
                            )
                            // As on page 0, idea ids serve as keys and must be unique.
                            items(filteredIdeas.size, key = { filteredIdeas[it].id }) { index ->
                                IdeaListItem(
                                    filteredIdeas,
                                    index,
                                    isDark,
                                    selectedIdeaState,
                                    showIdeaDetailState,
                                    accentColors,
                                    appState,
                                )
                            }
                        }
                    }
                }
            }
            else -> Unit
        }
    }
}
