/*
 * Renders one feedback entry as a non-admin chat bubble for a lazy-list item, passing its content,
 * timestamp, images and the given card background to FeedbackChatBubble.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.milerel.hiku.app.network.ApiService

internal class FeedbackDetailItem(
    private val fb: ApiService.FeedbackItem,
    private val cardBg: Color,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        FeedbackChatBubble(
            content = fb.content,
            nickname = fb.nickname ?: fb.email ?: "User",
            createdAt = fb.createdAt,
            isAdmin = false,
            cardBg = cardBg,
            images = fb.images,
        )
    }
}
