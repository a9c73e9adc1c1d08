/*
 * Sends one toggle request for the idea and treats the returned Boolean as the new liked state. It
 * then updates the local states from that value and reports the flag and new count through
 * onLikeChanged, if one was given. A like also bumps burstKey and puts the current user at the
 * front of the supporters list, unless an entry with that id is already there. An unlike removes
 * that user. Any exception skips all of these updates.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

// Like toggle body launched from IdeaDetailSheet; values forwarded at
// construction. Updates like state, count and supporters, then clears the
// loading flag whether or not the request succeeded.
internal class IdeaLikeToggle(
    private val idea: ApiService.IdeaItem,
    private val onLikeChanged: ((Boolean, Int) -> Unit)?,
    private val appState: AppState,
    private val ideaLiked: MutableState<Boolean>,
    private val burstKey: MutableIntState,
    private val ideaLikesCount: MutableIntState,
    private val ideaSupporters: MutableState<List<ApiService.SupporterUser>>,
    private val isLikeLoading: MutableState<Boolean>
) {
    suspend fun run() {
                    try {
                        val liked = ApiService.toggleLike(idea.id)
                        ideaLiked.value = liked
                        if (liked) burstKey.intValue = burstKey.intValue + 1
                        // The count moves by one from the local value rather than from a server
                        // total, so 5 becomes 6 on a like and 4 on an unlike.
                        ideaLikesCount.intValue = ideaLikesCount.intValue + if (liked) 1 else -1
                        onLikeChanged?.invoke(liked, ideaLikesCount.intValue)
                        if (liked) {
                            val myId = appState.userId
                            if (ideaSupporters.value.none { it.id == myId }) {
                                ideaSupporters.value = listOf(ApiService.SupporterUser(myId, appState.userName, appState.userProfile?.avatarUrl)) + ideaSupporters.value
                            }
                        } else {
                            appState.userId.let { myId -> ideaSupporters.value = ideaSupporters.value.filter { it.id != myId } }
                        }
                    } catch (_: Exception) {}
                    isLikeLoading.value = false
    }
}
