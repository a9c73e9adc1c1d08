/*
 * Turns one entry of appState.groups into a grid cell. The existing GroupModel goes straight to
 * GroupGridCard with its selection flag, and both callbacks are bound to that group.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.GroupModel

internal class GroupGridModelItem(
    private val appState: AppState,
    private val selectedIDs: Set<String>,
    private val selectionMode: Boolean,
    private val isDark: Boolean,
    private val onTap: (GroupModel) -> Unit,
    private val onLongPress: (GroupModel) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val g = appState.groups[index]
        GroupGridCard(g,
            isSelected = g.id in selectedIDs,
            selectionMode = selectionMode,
            isEnglish = appState.isEnglish,
            isDark = isDark,
            onControlTap = remember(onTap, g) { { onTap(g) } },
            onLongPress = remember(onLongPress, g) { { onLongPress(g) } })
    }
}
