/*
 * Shows a full-height bottom sheet that filters the app's shared modes and cached ideas as the
 * user types, and keeps a short search history in shared preferences. The history is read once
 * with loadHistory when the sheet is first composed. Pressing the keyboard's Search action runs
 * doSearch, which calls saveAndReturn to write the updated list and put it back into state. Mode
 * rows are listed first, then idea rows, and a "no results" row appears only after an explicit
 * search that matched nothing. A nested-scroll connection and a drag detector stop downward
 * scrolls in the list from pulling the sheet closed.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.ModeArtworkIcon
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import org.json.JSONArray

/**
 * Preference key whose value is the history, stored as one JSON array string.
 */
private const val PREFS_KEY = "search_history"
/**
 * Upper bound on stored entries; saveAndReturn keeps the newest ones and drops the rest.
 */
private const val MAX_HISTORY = 10

/**
 * Returns an empty list when the key is absent. Any parse error also gives an empty list, so a
 * malformed stored value shows no history instead of throwing.
 */
private fun loadHistory(prefs: SharedPreferences): List<String> {
    val raw = prefs.getString(PREFS_KEY, null) ?: return emptyList()
    return try {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { arr.getString(it) }
    } catch (_: Exception) { emptyList() }
}

/**
 * Puts the new entry first, then distinct() keeps only the first occurrence, so repeating a search
 * moves it to the front. Example: current [b, a, c] with entry a gives [a, b, a, c], then [a, b,
 * c]. With 10 stored entries, an 11th new one pushes the oldest out through take(10). The returned
 * list is used as UI state at once, while apply() writes in the background.
 */
private fun saveAndReturn(prefs: SharedPreferences, entry: String, current: List<String>): List<String> {
    val updated = (listOf(entry) + current).distinct().take(MAX_HISTORY)
    prefs.edit().putString(PREFS_KEY, JSONArray(updated).toString()).apply()
    return updated
}

/**
 * Passing null for onIdeaClick turns off idea search entirely: ideaResults stays empty and its
 * section is never shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExploreSearchSheet(
    appState: AppState,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onModeClick: (SharedMode) -> Unit,
    onIdeaClick: ((ApiService.IdeaItem) -> Unit)? = null
) {
    val lang = appState.language
    val context = LocalContext.current

    // Remembered, so the preferences file is looked up once for the life of this composition.
    val prefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    var query by remember { mutableStateOf("") }
    // Storage is read only on first composition. After that, every change writes to the
    // preferences and sets this state together, so the two stay in step.
    var history by remember { mutableStateOf(loadHistory(prefs)) }
    // Set only by doSearch. Any edit, clear or history tap resets it, and it alone decides whether
    // the empty-state row may appear.
    var searchPerformed by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val isEnglish = appState.isEnglish

    // Blank input is ignored and the stored entry is trimmed, so "  walk " is saved as "walk". A
    // history tap sets the query without calling this, so it does not reorder the history.
    fun doSearch(q: String) {
        if (q.isBlank()) return
        history = saveAndReturn(prefs, q.trim(), history)
        searchPerformed = true
    }

    val listState = rememberLazyListState()

    // Recomputed when the query text or the number of shared modes changes. A blank query yields
    // no results.
    val results = remember(query, appState.sharedModes.size) {
        if (query.isBlank()) emptyList()
        else {
            // The query is lowercased before matching against names, the id, the mode index, or a
            // combined code. The code is the index padded to two digits plus the id padded to
            // three. Example: index 3 and id 7 give "03007", so the query "3007" matches.
            val q = query.trim().lowercase()
            appState.sharedModes.filter { m ->
                m.allNames().any { it.contains(q) } ||
                m.id.toString().contains(q) ||
                m.modeIndex.toString().contains(q) ||
                (m.modeIndex.toString().padStart(2, '0') + m.id.toString().padStart(3, '0')).contains(q)
            }
        }
    }

    // Recomputed when the query or the number of cached ideas changes, and is empty whenever
    // onIdeaClick is null.
    val ideaResults = remember(query, appState.cachedIdeas.size) {
        if (query.isBlank() || onIdeaClick == null) emptyList()
        else {
            val q = query.trim().lowercase()
            // Checks run in order: display id, then every value in titleJson, then the plain
            // title. A titleJson that fails to parse is skipped, and matching falls through to the
            // title.
            appState.cachedIdeas.filter { item ->
                if (item.displayId?.lowercase()?.contains(q) == true) return@filter true
                // Match against every translation stored in titleJson
                item.titleJson?.takeIf { it.isNotEmpty() }?.let { raw ->
                    try {
                        val tj = org.json.JSONObject(raw)
                        if (tj.keys().asSequence().any { key -> tj.getString(key).lowercase().contains(q) }) return@filter true
                    } catch (_: Exception) {}
                }
                item.title.lowercase().contains(q)
            }
        }
    }

    // Waits 150 ms before asking for focus so the keyboard opens with the sheet. requestFocus
    // throws if the requester is not yet attached, and that failure is ignored.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(150)
        try { focusRequester.requestFocus() } catch (_: Exception) {}
    }

    // Clear history confirm dialog
    if (showClearConfirm) {
        // Confirming removes the key outright rather than storing an empty array, and loadHistory
        // returns an empty list either way.
        com.milerel.hiku.app.ui.components.SplitActionDialog(
            title = { Text(t("clear_history")) },
            text = { Text(t("clear_history_message")) },
            dismissContent = { Text(t("cancel")) },
            onDismiss = { showClearConfirm = false },
            confirmContent = { Text(t("delete")) },
            onConfirm = {
                prefs.edit().remove(PREFS_KEY).apply()
                history = emptyList()
                showClearConfirm = false
            },
            accentColor = MaterialTheme.colorScheme.error
        )
    }

    // Swallow downward post-scroll so overscrolling the list does not drag the sheet closed
    val preventSheetDismiss = remember {
        // Returning the available amount marks the leftover downward scroll as consumed, so the
        // sheet never receives it. Example: at the top of the list, a 30 px downward leftover is
        // swallowed here. Upward leftovers return zero and pass on unchanged.
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                return if (available.y > 0f) available else Offset.Zero
            }
        }
    }

    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    AppModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        isDarkTheme = isDark
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ─── Title ───
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(t("search"), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold), color = MaterialTheme.colorScheme.onSurface)
            }

            // ─── Search input ───
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 14.dp).height(36.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                // Each edit clears searchPerformed, so the empty-state row hides until Search is
                // pressed again.
                BasicTextField(value = query, onValueChange = { query = it; searchPerformed = false },
                    modifier = Modifier.weight(1f).focusRequester(focusRequester), singleLine = true,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { doSearch(query) }),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder checks isEmpty rather than isBlank, so typing only
                            // spaces hides it.
                            if (query.isEmpty()) Text(t("type_to_search"), style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)))
                            innerTextField()
                        }
                    })
                // The clear button is shown only while there is text, and it resets
                // searchPerformed along with the query.
                if (query.isNotEmpty()) {
                    Box(Modifier.size(28.dp).clip(RoundedCornerShape(50)).clickable { query = ""; searchPerformed = false }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Close, t("clear"), Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                    }
                }
            }

            // ─── Scrollable list (history + search results) ───
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).imePadding().nestedScroll(preventSheetDismiss).pointerInput(listState) {
                    // Consume downward drags while the list sits at its top
                    detectVerticalDragGestures { change, dragAmount ->
                        if (dragAmount > 0f && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) change.consume()
                    }
                },
                contentPadding = PaddingValues(bottom = 24.dp),
                state = listState
            ) {
                // History header
                if (query.isBlank() && history.isNotEmpty()) {
                    // History shows only while the query is blank, so it gives way to results as
                    // soon as the user types.
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(t("search_history"), style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                            Text(t("clear_history"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                                modifier = Modifier.clickable { showClearConfirm = true })
                        }
                    }
                    // History items
                    item {
                        // All history rows share a single lazy item. That is at most MAX_HISTORY
                        // rows, because every write goes through saveAndReturn or a filter of it.
                        history.forEach { h ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable { query = h; searchPerformed = false }.padding(horizontal = 20.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Icon(Icons.Filled.Search, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
                                Text(h, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                                Box(Modifier.size(24.dp).clip(RoundedCornerShape(50)).clickable {
                                    // Rewrites the stored array without this entry. Removing the
                                    // last one leaves "[]", which loads back as an empty list.
                                    val newH = history.filter { it != h }; prefs.edit().putString(PREFS_KEY, JSONArray(newH).toString()).apply(); history = newH
                                }, contentAlignment = Alignment.Center) {
                                    Icon(Icons.Filled.Close, t("delete"), Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
                                }
                            }
                        }
                    }
                }

                // Mode results (inline)
                if (query.isNotEmpty() && results.isNotEmpty()) {
                    // Rows are keyed by mode id. LazyColumn needs each key to be distinct, so ids
                    // must be unique within results.
                    items(results.size, key = { results[it].id }) { i ->
                        val mode = results[i]; val c = mode.getModeColor()
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onModeClick(mode) }.padding(horizontal = 20.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // In light theme, each channel is 12% mode colour and 88% white.
                            // Example: a channel at 1.0 stays 1.0, and one at 0.0 becomes 0.88. In
                            // dark theme, the colour is laid at 18% alpha over the surface colour.
                            val bm = if (isDark) { c.copy(alpha = 0.18f).compositeOver(MaterialTheme.colorScheme.surface) }
                                else Color(c.red * 0.12f + 1f * 0.88f, c.green * 0.12f + 1f * 0.88f, c.blue * 0.12f + 1f * 0.88f)
                            Box(Modifier.size(44.dp).clip(RoundedCornerShape(50)).background(bm), contentAlignment = Alignment.Center) {
                                // The mode's own artwork in its colour.
                                ModeArtworkIcon(mode.modeIndex, c, Modifier.size(30.dp))
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The name comes from a translation key built from the mode
                                    // index, not from the names searched above.
                                    Text(t("mode_name_${mode.modeIndex}"), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(mode.getDisplayIndex(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                                }
                            }
                        }
                        // Divider between mode results
                        if (i < results.size - 1) {
                            // Dividers go only between mode rows, so none follows the last mode or
                            // separates modes from ideas.
                            listDivider(padding = 80)
                        }
                    }
                }

                // Idea results (inline under modes)
                if (query.isNotEmpty() && ideaResults.isNotEmpty() && onIdeaClick != null) {
                    // Idea rows are keyed by idea id, under the same distinct-key rule as the mode
                    // rows.
                    items(ideaResults.size, key = { ideaResults[it].id }) { idx ->
                        val item = ideaResults[idx]; val ic = getModeColorByCategory(item.category)
                        // Tapping an idea calls onIdeaClick and then closes the sheet, whereas a
                        // mode tap calls only onModeClick.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onIdeaClick(item); onDismiss() }.padding(horizontal = 20.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The circle background uses the same blend as the mode rows, with the
                            // category colour from getModeColorByCategory.
                            val ib = if (isDark) { ic.copy(alpha = 0.18f).compositeOver(MaterialTheme.colorScheme.surface) } else Color(ic.red * 0.12f + 1f * 0.88f, ic.green * 0.12f + 1f * 0.88f, ic.blue * 0.12f + 1f * 0.88f)
                            Box(Modifier.size(44.dp).clip(RoundedCornerShape(50)).background(ib), contentAlignment = Alignment.Center) {
                                // Ideas have no mode; the idea symbol in the category colour.
                                SFSymbolIcon("lightbulb.fill", null, Modifier.size(24.dp), ic)
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                // The display id line is shown only when the idea has one, so rows
                                // without it show just the title.
                                if (item.displayId != null) Text(item.displayId, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), maxLines = 1)
                                // The visible title comes from appState.getIdeaTitle, which can
                                // differ from the item.title used as the last match fallback.
                                Text(appState.getIdeaTitle(item), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium), color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
                        }
                        // As with modes, a divider is drawn only between idea rows and not after
                        // the last one.
                        if (idx < ideaResults.size - 1) {
                            listDivider(padding = 80)
                        }
                    }
                }

                // Empty state
                if (query.isNotEmpty() && results.isEmpty() && ideaResults.isEmpty() && searchPerformed) {
                    // Shown only when both result lists are empty and an explicit search was made.
                    // Example: typing "zz" shows a blank list until Search is pressed, and only
                    // then does "no results" appear.
                    item {
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Filled.Search, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
                            Text(t("no_results"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                        }
                    }
                }
            }
        }
    }
}
