/*
 * Suspends while animating the list until the item at currentIndex is in view.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun MusicSubModeStripScrollToSelected(
    listState: LazyListState,
    currentIndex: Int,
) {
    listState.animateScrollToItem(index = currentIndex)
}
