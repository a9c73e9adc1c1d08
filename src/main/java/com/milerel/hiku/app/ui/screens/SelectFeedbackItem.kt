/*
 * Callback that stores the given feedback item's id in the shared selection state, replacing any
 * earlier selection.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.network.ApiService

internal class SelectFeedbackItem(
    private val item: ApiService.FeedbackItem,
    private val selectedId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = item.id
    }
}
