/*
 * Shows an idea's supporters as pill-shaped chips, each an avatar plus nickname, wrapping onto new
 * rows when the width runs out. The supporter list lives in a MutableState owned by the caller,
 * and the chips follow the list's order.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.network.ApiService

/**
 * Supporter chips of a lazy-list item; called with the item's LazyItemScope.
 */
internal class IdeaSupportersItem(
    private val ideaSupporters: MutableState<List<ApiService.SupporterUser>>,
    private val avatarColors: List<Color>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the state during composition subscribes this composable, so assigning a new list
        // to ideaSupporters.value recomposes the chips.
        val list by ideaSupporters
        // Chips sit 6dp apart within a row and 8dp apart between wrapped rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // An empty list renders an empty FlowRow with no chips.
            list.forEach { sup ->
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f))
                        .padding(start = 3.dp, end = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 28dp avatar in a 34dp-high chip leaves 3dp above and below, matching the
                    // 3dp start padding.
                    IdeaAvatarView(sup.avatarUrl, sup.nickname, 28.dp, avatarColors)
                    // A null nickname shows as empty text, and one line keeps the chip at its
                    // fixed height.
                    Text(sup.nickname ?: "", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 13.sp, maxLines = 1)
                }
            }
        }
    }
}
