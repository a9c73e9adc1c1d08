/*
 * Holds the shared building blocks of the ideas page and its sheets: cards, avatars, replies,
 * status pills, and the loading, error and empty states. IdeaListItem wraps IdeaCard and writes
 * the tapped idea into the caller's selected state before raising the detail flag. IdeaCard draws
 * its avatar with IdeaAvatarView and its status with IdeaStatusBadgeTopLevel, which the reply
 * timeline reuses too. The error card retries by running a new IdeasLoader over the same loading,
 * error and list holders the page reads.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.backendUrl
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.CachedAvatarImage
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.CardCornerRadius
import com.milerel.hiku.app.ui.theme.CardDark
import com.milerel.hiku.app.ui.theme.CardLight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of the ideas page and the idea sheets that their files call and nothing else declares.

internal val ideaAvatarColors = listOf(
    Color(0xFF6366F1), Color(0xFFF43F5E), Color(0xFF10B981), Color(0xFFF59E0B),
    Color(0xFF3B82F6), Color(0xFF8B5CF6), Color(0xFFEC4899), Color(0xFF06B6D4),
)

// Row of the ideas page; tapping it opens the idea's detail.
@Composable
internal fun IdeaListItem(
    ideas: List<ApiService.IdeaItem>,
    index: Int,
    isDark: Boolean,
    selectedIdeaState: MutableState<ApiService.IdeaItem?>,
    showIdeaDetailState: MutableState<Boolean>,
    accentColors: List<Color>,
    appState: AppState,
) {
    // Indexes directly, so the index must be within ideas.
    val idea = ideas[index]
    Box(Modifier.scrollEntrance()) {
        // The selected idea is set before the flag, so the detail has its item when it opens.
        IdeaCard(item = idea, appState = appState, isDark = isDark, onClick = {
            selectedIdeaState.value = idea
            showIdeaDetailState.value = true
        }, avatarColors = accentColors)
    }
}

// Card of one idea: author, status, title, description, likes and replies.
@Composable
internal fun IdeaCard(
    item: ApiService.IdeaItem,
    appState: AppState,
    isDark: Boolean,
    onClick: () -> Unit,
    avatarColors: List<Color> = ideaAvatarColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CardCornerRadius.dp))
            .background(if (isDark) CardDark else CardLight).clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IdeaAvatarView(item.avatarUrl, item.nickname, 24.dp, avatarColors)
            Text(item.nickname ?: "", modifier = Modifier.weight(1f), maxLines = 1, fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            // Hides the badge when the status is null, empty, "pending" or the literal text
            // "null", compared without case.
            if (!item.status.isNullOrEmpty() && item.status.lowercase() != "pending" && item.status.lowercase() != "null") {
                IdeaStatusBadgeTopLevel(item.status, appState.isEnglish)
            }
        }
        // Title and description are each cut to two lines with an ellipsis.
        Text(item.displayTitle(), maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
        // The description line is left out entirely when empty, rather than drawn blank.
        if (item.displayDescription().isNotEmpty()) {
            Text(item.displayDescription(), maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Falls back to createdAt when the idea has no displayId.
            Text(item.displayId ?: item.createdAt, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
            Spacer(Modifier.weight(1f))
            // A liked idea gets a filled red heart. Otherwise it gets a faded outline.
            Icon(if (item.userLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, null, Modifier.size(14.dp),
                tint = if (item.userLiked) AppTheme.softRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            Text("${item.likesCount}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            SFSymbolIcon("bubble.left.and.bubble.right.fill", null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            // The reply count is the size of parsedReplies(), not a stored count.
            Text("${item.parsedReplies().size}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        }
    }
}

/**
 * My-ideas form of the card: the same IdeaCard with the default avatar colours.
 */
@Composable
internal fun MyIdeaCard(idea: ApiService.IdeaItem, isDark: Boolean, onClick: () -> Unit, appState: AppState) {
    IdeaCard(item = idea, appState = appState, isDark = isDark, onClick = onClick)
}

// Swipe-to-delete around one of my ideas: an end-to-start swipe reports the delete, the box springs back.
@Composable
internal fun IdeaSwipeWrapper(
    @Suppress("UNUSED_PARAMETER") idea: ApiService.IdeaItem,
    @Suppress("UNUSED_PARAMETER") isDark: Boolean,
    onTap: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Always returns false, so the box never settles in the dismissed state and springs back.
    // onDelete fires for an end-to-start swipe, and the caller decides what removal means.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) onDelete()
        false
    })
    // Only end-to-start swipes are enabled. The background comes from ExploreSwipeBackground,
    // applied to this box's row scope.
    SwipeToDismissBox(
        state = state,
        backgroundContent = { ExploreSwipeBackground(state)(this) },
        enableDismissFromStartToEnd = false,
    ) {
        // Taps go to onTap through a box around the content.
        Box(Modifier.fillMaxWidth().clickable(onClick = onTap)) { content() }
    }
}

// Round avatar: the picture when there is one, over the nickname's initial on a colour picked by the nickname.
@Composable
internal fun IdeaAvatarView(avatarUrl: String?, nickname: String?, size: Dp, colors: List<Color>) {
    // A null nickname becomes empty, so the initial is empty as well.
    val name = nickname ?: ""
    // mod, unlike %, gives a non-negative index even for a negative hashCode. For example, a hash
    // of -3 over 8 colours picks index 5. An empty colour list would throw.
    Box(Modifier.size(size).clip(CircleShape).background(colors[name.hashCode().mod(colors.size)]), contentAlignment = Alignment.Center) {
        // The initial is drawn first and the image on top of it. Its size is 45% of the avatar,
        // for example 10.8 sp at 24 dp.
        Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.SemiBold)
        if (!avatarUrl.isNullOrEmpty()) {
            // Values not starting with http are treated as a path and passed through backendUrl
            // with a fixed host prefix.
            CachedAvatarImage(if (avatarUrl.startsWith("http")) avatarUrl else backendUrl("https://www.avatars.example$avatarUrl"),
                null, Modifier.size(size).clip(CircleShape))
        }
    }
}

// Replies of an idea, oldest first, each with its author and any status it set.
@Composable
internal fun IdeaReplyTimeline(replies: List<ApiService.IdeaItem.IdeaReply>, language: String, avatarColors: List<Color>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Replies are drawn in the order of the list given.
        replies.forEach { reply ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                IdeaAvatarView(reply.avatarUrl, reply.nickname, 28.dp, avatarColors)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(reply.nickname ?: "", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                        // A badge shows only for replies that set a status. English is taken to
                        // mean a language of exactly "en".
                        reply.ideaStatus?.let { IdeaStatusBadgeTopLevel(it, language == "en") }
                        Spacer(Modifier.weight(1f))
                        Text(reply.createdAt, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
                    }
                    // The text comes from displayContent for the current language.
                    Text(reply.displayContent(language), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

// Status pill of an idea, coloured by the status.
@Composable
internal fun IdeaStatusBadgeTopLevel(status: String, @Suppress("UNUSED_PARAMETER") isEnglish: Boolean) {
    // Matching ignores case, so "Released" is green. Any status not listed, including unknown
    // ones, is orange.
    val color = when (status.lowercase()) {
        "done", "completed", "released" -> AppTheme.softGreen
        "rejected", "declined" -> AppTheme.softRed
        "planned", "accepted" -> AppTheme.softBlue
        else -> AppTheme.softOrange
    }
    // The status text is shown as given, on a 15% tint of its colour.
    Text(status, modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.15f)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun IdeasLoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        // A small primary-coloured spinner, centred with 32 dp above and below.
        CircularProgressIndicator(Modifier.size(28.dp), color = AppTheme.primary, strokeWidth = 2.dp)
    }
}

// Error of the ideas page with a retry that loads the ideas again.
@Composable
internal fun IdeasErrorCard(
    scope: CoroutineScope,
    appState: AppState,
    ideasErrorState: MutableState<String?>,
    ideasLoadingState: MutableState<Boolean>,
    ideasState: MutableState<List<ApiService.IdeaItem>>,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Shows the error text, or nothing when there is none.
        Text(ideasErrorState.value ?: "", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // Each tap builds a new IdeasLoader over the page's holders and runs load() in the given
        // scope.
        Button(onClick = { scope.launch { IdeasLoader(appState, ideasLoadingState, ideasErrorState, ideasState).load() } },
            colors = ButtonDefaults.buttonColors(containerColor = AppTheme.primary), shape = CircleShape) { Text(t("try_again")) }
    }
}

@Composable
internal fun EmptyIdeasMessage() {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The empty state: an icon and a prompt to post a first idea.
        SFSymbolIcon("lasso.badge.sparkles", null, Modifier.size(36.dp), AppTheme.primary.copy(alpha = 0.6f))
        Text(t("post_a_new_idea_maybe_it_will_come_true"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}
