/*
 * Renders one idea as a lazy-list row that can be swiped only from end to start, inside a box
 * carrying the scroll entrance modifier. The remembered IdeaSwipeConfirm is the swipe state's
 * confirmValueChange callback, so its result decides whether a swipe settles, and it is given
 * pendingDeleteIdea. ExploreSwipeBackground paints behind the row and IdeaSwipeContent paints the
 * row.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

/**
 * A list item for a user's idea — swipeable to delete.
 */
@Composable
internal fun LazyItemScope.IdeaItemContent(
    idea: ApiService.IdeaItem,
    pendingDeleteIdea: MutableState<ApiService.IdeaItem?>,
    isDark: Boolean,
    selectedMyIdea: MutableState<ApiService.IdeaItem?>,
    showMyIdeaDetail: MutableState<Boolean>,
    appState: AppState
) {
    Box(
        modifier = Modifier.scrollEntrance(),
        contentAlignment = Alignment.TopStart
    ) {
        // Keyed on idea so the callback is rebuilt when this slot shows a different idea.
        val dismissState = remember(idea) {
            IdeaSwipeConfirm(idea, pendingDeleteIdea)
        }

        val swipeToDismissState = rememberSwipeToDismissBoxState(confirmValueChange = dismissState)

        SwipeToDismissBox(
            state = swipeToDismissState,
            backgroundContent = { ExploreSwipeBackground(swipeToDismissState)(this) },
            enableDismissFromStartToEnd = false,
            enableDismissFromEndToStart = true,
            content = { IdeaSwipeContent(isDark, idea, selectedMyIdea, showMyIdeaDetail, appState) }
        )
    }
}
