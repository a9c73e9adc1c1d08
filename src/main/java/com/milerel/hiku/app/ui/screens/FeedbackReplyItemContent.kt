/*
 * Renders the reply at a given index of an untyped item list as a chat bubble, for use as indexed
 * lazy-list item content.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.milerel.hiku.app.network.ApiService

internal class FeedbackReplyItemContent(
    private val items: List<Any?>,
    private val cardBg: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a FeedbackReplyItem, or this cast throws ClassCastException.
        val r = items[index] as ApiService.FeedbackReplyItem
        // A missing nickname shows as "Admin", and the bubble is styled as admin only when isAdmin
        // equals exactly 1.
        FeedbackChatBubble(
            content = r.content,
            nickname = r.nickname ?: "Admin",
            createdAt = r.createdAt,
            isAdmin = r.isAdmin == 1,
            cardBg = cardBg,
        )
    }
}
