/*
 * Renders one feedback card for a lazy list slot. The slot index picks the item, the card is drawn
 * with the shared background colour, and a tap writes that item's id into the shared selectedId
 * state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.milerel.hiku.app.network.ApiService

internal class FeedbackItemContent(
    private val items: List<ApiService.FeedbackItem>,
    private val cardBg: Color,
    private val selectedId: MutableState<Int?>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or this lookup throws.
    val item = items[index]
    val modifier = Modifier.scrollEntrance()
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        FeedbackCardView(item, cardBg) {
            // Selecting a card opens its details
            selectedId.value = item.id
        }
    }
  }
}
