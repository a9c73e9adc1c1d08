package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.network.ApiService

// Scrolls IdeaDetailSheet's list to its last item once there are replies;
// values forwarded at construction.
internal class IdeaRepliesScroll(
    private val listState: LazyListState,
    private val ideaReplies: MutableState<List<ApiService.IdeaItem.IdeaReply>>
) {
    suspend fun run() {
            // With no replies, nothing is scrolled.
            if (ideaReplies.value.isNotEmpty()) {
                // This is the last item in the list; e.g. 5 items give index 4.
                val target = listState.layoutInfo.totalItemsCount - 1
                listState.animateScrollToItem(target)
            }
    }
}
