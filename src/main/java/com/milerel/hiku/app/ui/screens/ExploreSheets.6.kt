/*
 * Shows a bottom-sheet body for one shared mode: it builds a queue with the given mode first, then
 * every other shared mode that has the same mode index, and renders each one as an item in a lazy
 * list. A centered title with the mode's translated name is drawn over the top of the list.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.CardDark as cardDark
import com.milerel.hiku.app.ui.theme.CardLight as cardLight
import com.milerel.hiku.app.ui.theme.SurfaceDark as surfaceDark
import com.milerel.hiku.app.ui.theme.SurfaceLight as surfaceLight

// ═══ MODE DETAIL SHEET ═══
// Lists the selected shared mode followed by the other shared modes of the same mode,
// under a centered title with the mode's name.
@Composable
fun ModeDetailSheet(mode: SharedMode, appState: AppState, dark: Boolean) {
    // If language is observable state, reading it here makes this composable recompose on a
    // language change, so the t() lookups below refresh.
    appState.language
    val sv = if (dark) surfaceDark else surfaceLight
    val cardBg = if (dark) cardDark else cardLight
    // Builds the translation key from the index, so modeIndex 3 looks up "mode_name_3".
    val modeName = t("mode_name_${mode.modeIndex}")
    // Shared modes with the same mode index: current mode first, then the others.
    val queue = remember(mode.id, appState.sharedModes.size) {
        // Excluding mode.id keeps the selected mode from appearing twice, which the id-based item
        // keys below require.
        val others = appState.sharedModes.filter { it.modeIndex == mode.modeIndex && it.id != mode.id }
        listOf(mode) + others
    }
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    Box(modifier = Modifier.fillMaxWidth()) {
        // The 56 dp top padding leaves room for the title, which is drawn later in the Box and so
        // sits on top of the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 56.dp, bottom = 20.dp),
        ) {
            // Each item receives the whole queue plus its index rather than a single element.
            items(queue.size, key = { queue[it].id }) { idx ->
                ModeDetailSheetItem(queue, appState, cardBg, idx)
            }
        }
        // The title is limited to one line and cut with an ellipsis, so its height stays within
        // the list's top padding.
        Column(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(text = modeName, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)) }
    }
}
