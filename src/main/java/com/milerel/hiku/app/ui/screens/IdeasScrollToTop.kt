package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

// Scrolls the ideas list back to its top.
class IdeasScrollToTop(private val ideasListState: LazyListState) {

  /**
   * Jumps without animation; index 0 is the first list item.
   */
  suspend fun scrollToTop() = ideasListState.scrollToItem(0)
}
