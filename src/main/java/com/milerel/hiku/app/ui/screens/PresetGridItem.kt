/*
 * Renders the preset at index as a PresetCard inside PickerCardMotion. The card is marked selected
 * when its count equals currentLedCount, and the motion wrapper is told whether the item sits
 * fully above the hidden bottom strip.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
private fun LazyGridItemScope.PresetGridItem(
    index: Int,
    presets: List<Pair<String, Int>>,
    currentLedCount: Int,
    listState: LazyGridState,
    hiddenBottomPx: Int,
    cardBg: Color,
    isDark: Boolean,
    onSelect: (Int) -> Unit,
    textColor: Color,
) {
    val (label, count) = presets[index]
    val isSelected = count == currentLedCount

    // Fully visible only when the item lies within the viewport, excluding the hidden bottom area
    val isVisible by remember(listState, index, hiddenBottomPx) {
        // Only a flip in the result triggers recomposition, and the remember keys rebuild it when
        // the state, index or strip height change.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
            item != null &&
                item.offset.y >= layoutInfo.viewportStartOffset &&
                item.offset.y + item.size.height <= layoutInfo.viewportEndOffset - hiddenBottomPx
        }
    }

    PickerCardMotion(isVisible = isVisible) {
        PresetCard(
            isSelected = isSelected,
            cardBg = cardBg,
            isDark = isDark,
            onSelect = onSelect,
            count = count,
            textColor = textColor,
            label = label,
        )
    }
}
