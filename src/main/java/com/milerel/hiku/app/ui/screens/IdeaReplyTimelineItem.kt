/*
 * Keeps the reply list state, AppState and the avatar palette. When invoked as a lazy list item,
 * it draws IdeaReplyTimeline with the current replies and the app language.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

// Reply timeline item of IdeaDetailSheet's LazyColumn; values forwarded
// at construction.
internal class IdeaReplyTimelineItem(
    private val appState: AppState,
    private val avatarColors: List<Color>,
    private val ideaReplies: MutableState<List<ApiService.IdeaItem.IdeaReply>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                // Reading ideaReplies.value during composition ties this item to that state, so
                // assigning a new reply list redraws the timeline.
                IdeaReplyTimeline(ideaReplies.value, appState.language, avatarColors)
        }
}
