/*
 * Sends a reply that the caller has already displayed, and undoes it on failure. The caller owns
 * every state holder passed in. On failure the error is shown with a fresh clear timer, and the
 * submitting flag resets either way.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun submitIdeaReply(idea: ApiService.IdeaItem, content: String, scope: kotlinx.coroutines.CoroutineScope, ideaReplies: MutableState<List<ApiService.IdeaItem.IdeaReply>>, newReply: ApiService.IdeaItem.IdeaReply, replyError: MutableState<String?>, replyErrorJob: MutableState<Job?>, replySubmitting: MutableState<Boolean>) {
        try {
            ApiService.replyToIdea(idea.id, content)
        } catch (e: Exception) {
            // Drop the optimistically added reply and show the error for a short time
            ideaReplies.value = ideaReplies.value.filter { it !== newReply }
            replyError.value = e.message
            // Cancelling the earlier timer stops it from clearing this newer message too soon.
            replyErrorJob.value?.cancel()
            replyErrorJob.value = scope.launch { clearReplyErrorAfterDelay(replyError) }
        }
        replySubmitting.value = false
}
