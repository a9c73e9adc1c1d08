/*
 * Draws one idea from ideaResults as a padded IdeaCard inside a lazy list, chosen by the index the
 * list passes to invoke. The same index is used twice: once to pick the card's item, and again
 * inside the click lambda, where the item is read from ideaResults at tap time.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

// Search result row for an idea; tapping it reports the idea and then closes the sheet.
private class IdeaItemContent(
    private val ideaResults: List<ApiService.IdeaItem>,
    private val appState: AppState,
    private val isDark: Boolean,
    private val onIdeaClick: (ApiService.IdeaItem) -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * The index must lie within ideaResults, because the list is read by direct indexing and an
     * out-of-range index throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Box(modifier = Modifier.scrollEntrance().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
            // onIdeaClick runs before onDismiss, so the handler gets the item before dismissal is
            // requested.
            IdeaCard(item = this@IdeaItemContent.ideaResults[index], appState = this@IdeaItemContent.appState, isDark = this@IdeaItemContent.isDark, onClick = {
                this@IdeaItemContent.onIdeaClick(this@IdeaItemContent.ideaResults[index])
                this@IdeaItemContent.onDismiss.invoke()
            })
        }
    }
}
