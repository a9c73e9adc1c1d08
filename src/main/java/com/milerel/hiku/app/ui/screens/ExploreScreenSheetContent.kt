/*
 * Renders the body of a "my ideas" bottom sheet from state owned by its caller. It picks an error
 * view, an empty view or the idea list, and draws a fixed header row over whichever one is shown.
 * The class holds only MutableState references and never loads, posts or deletes ideas itself.
 * Every user action is expressed by writing one of those states: bumping postedCount, raising
 * showPostForm, setting selectedMyIdea with showMyIdeaDetail, or setting pendingDeleteIdea.
 * Whoever created the states must observe them to do the actual work, and since they are read
 * during composition, any change recomposes this content.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme.primary

/**
 * The `my ideas` sheet content: header row, error/empty views, or the list.
 */
internal class ExploreScreenSheetContent(
    private val isDark: Boolean,
    private val appState: AppState,
    private val myIdeasError: MutableState<String?>,
    private val postedCount: MutableState<Int>,
    private val myIdeas: MutableState<List<ApiService.IdeaItem>>,
    private val showPostForm: MutableState<Boolean>,
    private val pendingDeleteIdea: MutableState<ApiService.IdeaItem?>,
    private val selectedMyIdea: MutableState<ApiService.IdeaItem?>,
    private val showMyIdeaDetail: MutableState<Boolean>,
) {
    /**
     * The sheet calls this as a composable function. The error check comes first, so a non-null
     * myIdeasError hides the list even while myIdeas still holds items, and the empty view appears
     * only when there is no error. Content is placed before the header Row in the same Box, so the
     * header draws on top of it. The 56 dp top padding of the error and empty views and the 36 dp
     * top padding of the list start their content below that header.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // Sheet content
        Box(modifier = Modifier.fillMaxWidth()) {
            // Layer 1: Content
            if (myIdeasError.value != null) {
                // Error state -- fills sheet content area below the header row
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 56.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    SFSymbolIcon(
                        name = "exclamationmark.triangle",
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The elvis fallback is needed because myIdeasError is a MutableState whose
                    // value is read again here, so the compiler cannot smart-cast it from the null
                    // check above. This branch is only entered with a non-null message.
                    Text(
                        text = myIdeasError.value ?: "",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Retry sends no request here; it only increments postedCount, so a new load
                    // happens only if the caller reacts to that count changing.
                    Button(
                        onClick = { postedCount.value++ },
                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                        shape = CircleShape
                    ) { Text(t("try_again")) }
                }
            } else if (myIdeas.value.isEmpty()) {
                // Empty state -- fills sheet content area below the header row
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 56.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    SFSymbolIcon(
                        name = "lasso.badge.sparkles",
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = primary.copy(alpha = 0.6f)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = t("post_a_new_idea_maybe_it_will_come_true"),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Opens the post form through the same showPostForm flag that the header's
                    // post_idea action sets, so both entry points lead to one form.
                    Button(
                        onClick = { showPostForm.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                        shape = CircleShape
                    ) { Text(t("post_something")) }
                }
            } else {
                // Idea list -- fills sheet content area (title интегрирован в шапку)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 36.dp, end = 16.dp, bottom = 50.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Items are keyed by id so Compose keeps each row's state tied to its idea
                    // when the list changes. LazyColumn requires these keys to be unique, so two
                    // ideas sharing an id would fail at runtime.
                    items(myIdeas.value, key = { it.id }) { idea ->
                        // Swiping to delete only stores the idea in pendingDeleteIdea; the
                        // removal, and any confirmation before it, is left to code that watches
                        // that state. Tapping selects the idea and opens its detail, exactly as
                        // the card's click does.
                        IdeaSwipeWrapper(
                            idea = idea,
                            isDark = isDark,
                            onTap = {
                                selectedMyIdea.value = idea
                                showMyIdeaDetail.value = true
                            },
                            onDelete = { pendingDeleteIdea.value = idea },
                        ) {
                        MyIdeaCard(
                            idea = idea,
                            isDark = isDark,
                            onClick = {
                                selectedMyIdea.value = idea
                                showMyIdeaDetail.value = true
                            },
                            appState = appState,
                        )
                        }
                    }
                }
            }

            // title в одном ряду с кнопкой «post idea».
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                verticalAlignment = Alignment.Top,
            ) {
                // The two weight(1f) boxes on either side take equal shares of the leftover width.
                // This keeps the title centered in the row whatever the width of the post_idea
                // button.
                Box(Modifier.weight(1f))
                Text(
                    text = t("my_ideas"),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                // TopEnd alignment pushes the post_idea button to the right edge of the right-hand
                // half, level with the top of the title.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopEnd) {
                    // Modifier order matters here. clip comes before clickable so the press ripple
                    // is circular, and both paddings come after clickable so they enlarge the
                    // touch target. The second padding adds 8 dp on the right only, giving 16 dp
                    // on the right and 8 dp on the left.
                    Text(
                        text = t("post_idea"),
                        color = primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable { showPostForm.value = true }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .padding(end = 8.dp),
                    )
                }
            }
        }
    }
}
