/*
 * Implements a no-argument function that stores the given idea in the shared selection state and
 * then sets the flag that shows its detail.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.network.ApiService

private class ExploreSelectMyIdeaAction(
    private val idea: ApiService.IdeaItem,
    private val selectedMyIdea: MutableState<ApiService.IdeaItem?>,
    private val showMyIdeaDetail: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        selectedMyIdea.value = idea
        showMyIdeaDetail.value = true
    }
}
