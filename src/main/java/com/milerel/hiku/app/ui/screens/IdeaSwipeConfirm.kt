package com.milerel.hiku.app.ui.screens

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.network.ApiService

// Swipe confirm handler: an end-to-start swipe marks the idea for deletion, the box never dismisses itself
internal class IdeaSwipeConfirm(
    val idea: ApiService.IdeaItem,
    val pendingDeleteIdea: MutableState<ApiService.IdeaItem?>
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(it: SwipeToDismissBoxValue): Boolean {
        // Only an end-to-start swipe marks the idea; the other direction does nothing.
        if (it == SwipeToDismissBoxValue.EndToStart) pendingDeleteIdea.value = idea
        // False rejects the change, so the card springs back.
        return false
    }
}
