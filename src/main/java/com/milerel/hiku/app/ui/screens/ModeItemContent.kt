/*
 * Draws one SharedMode from results as a clickable ModeCardRow in a lazy list, picked by the index
 * passed to invoke. The row gets the theme card colour chosen from isDark, and
 * appState.sharedModes as its modes list. A tap reports results at the same index.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.ui.theme.CardDark as cardDark
import com.milerel.hiku.app.ui.theme.CardLight as cardLight

// Search result row for a shared mode; tapping it reports the mode at this index.
private class ModeItemContent(
    private val onModeClick: (SharedMode) -> Unit,
    private val results: List<SharedMode>,
    private val appState: AppState,
    private val isDark: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Modifiers apply in order, so clickable comes after padding and covers only the inner
        // area. Taps on the 16dp side margins and the 12dp bottom margin are not handled.
        Box(modifier = Modifier.scrollEntrance()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp).clickable { this.onModeClick(this.results[index]) }) {
            // When isDark is true the row uses CardDark, otherwise CardLight. showAddButton is
            // always true here. For index 2, results[2] is both drawn and passed to onModeClick.
            ModeCardRow(mode = this@ModeItemContent.results[index], appState = this@ModeItemContent.appState, bgColor = if (this@ModeItemContent.isDark) cardDark else cardLight, showAddButton = true, modes = this@ModeItemContent.appState.sharedModes)
        }
    }
}
