/*
 * Draws a tappable rounded card for one idea, showing its title, an optional description and a
 * footer with the creation time and a status badge. Tapping writes the idea into selectedMyIdea
 * and sets showMyIdeaDetail to true, so whatever observes those two states can open a detail view
 * for it. The background colour follows isDark. appState is only read for its language flag, which
 * goes to the badge. The RowScope receiver means the card must be called inside a Row scope.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.ui.theme.CardCornerRadius as cardCornerRadius
import com.milerel.hiku.app.ui.theme.CardDark as cardDark
import com.milerel.hiku.app.ui.theme.CardLight as cardLight

// Card shown inside the swipe-to-dismiss box for one of the user's own ideas
@Composable
internal fun RowScope.IdeaSwipeContent(
    isDark: Boolean,
    idea: ApiService.IdeaItem,
    selectedMyIdea: MutableState<ApiService.IdeaItem?>,
    showMyIdeaDetail: MutableState<Boolean>,
    appState: AppState
) {
    // Clipping comes before background and clickable, so both the fill and the touch ripple follow
    // the rounded corners. Padding comes last, so the tappable area includes the padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cardCornerRadius.dp))
            .background(if (isDark) cardDark else cardLight)
            .clickable {
                // The idea is stored next to the flag because showMyIdeaDetail only says that a
                // detail view should show, not which idea it is for.
                selectedMyIdea.value = idea
                showMyIdeaDetail.value = true
            }
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        // Title, description and footer row are spaced 6dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title is held to one line and ends with an ellipsis when it is too long.
            Text(
                text = idea.displayTitle(),
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            // An empty description is skipped entirely, so no blank line and no extra gap appear.
            if (idea.displayDescription().isNotEmpty()) {
                Text(
                    text = idea.displayDescription(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // SpaceBetween pins the date to the left edge and the badge to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // createdAt is shown exactly as received, with no formatting applied.
                Text(
                    text = idea.createdAt,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                    style = MaterialTheme.typography.labelSmall
                )
                // No badge for missing, pending or literal "null" statuses
                if (!idea.status.isNullOrEmpty()
                    && idea.status!!.lowercase() != "pending"
                    && idea.status!!.lowercase() != "null"
                ) {
                    // The checks lowercase the status first, so "PENDING" also hides the badge,
                    // while "Approved" shows one.
                    IdeaStatusBadgeTopLevel(idea.status!!, appState.isEnglish)
                }
            }
        }
    }
}
