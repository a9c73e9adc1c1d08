/*
 * Renders one row of a lazy list of effect cards, two cards per row, where row i shows effects 2i
 * and 2i+1. The class captures the shared state once, and invoke is called for each row index. Row
 * visibility is derived from the list's layout info, ignoring a strip of hiddenBottomPx at the
 * bottom of the viewport. Each card's selection, colours, icon-tap states and the onModeSelected
 * callback are passed on to ModeListPickerContent.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.device.EffectMeta
import com.milerel.hiku.app.ui.theme.primary

/**
 * Holds the inputs shared by every row, so one instance can serve all rows of the list.
 */
internal class ModeListItemContent(
    private val listState: LazyListState,
    private val hiddenBottomPx: Int,
    private val density: Density,
    private val effectsList: List<EffectMeta>,
    private val currentIdx: Int,
    private val cardColors: List<Color>,
    private val modeCardBg: Long,
    private val haptic: HapticFeedback,
    private val currentPage: Int,
    private val lastIconModeId: MutableState<Int?>,
    private val iconTapRevision: MutableIntState,
    private val deviceId: String,
    private val currentDynIdx: MutableIntState,
    private val currentMusIdx: MutableIntState,
    private val appState: AppState,
    private val onModeSelected: (Int, Int) -> Unit,
) {

    /**
     * The index here is the row index, not an effect index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // True while part of this row lies inside the viewport above the hidden bottom area
        val rowVisibleFullPointer by remember(index, listState, hiddenBottomPx) {
            // derivedStateOf makes readers recompose only when the boolean flips, not on every
            // scroll offset change.
            derivedStateOf {
                val info = listState.layoutInfo
                // A row missing from visibleItemsInfo (not laid out) counts as not visible.
                val row = info.visibleItemsInfo.find { it.index == index }
                if (row != null) {
                    // Row height is taken as a fixed 72dp rather than the measured size. At
                    // density 2, hPx is 144, so offset -100 still counts as visible (44 > 0). With
                    // viewportEndOffset 2000 and hiddenBottomPx 300, the offset must be below
                    // 1700.
                    val hPx = with(density) { 72.dp.roundToPx() }
                    row.offset + hPx > info.viewportStartOffset &&
                    row.offset < info.viewportEndOffset - hiddenBottomPx
                } else false
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Two cards per row; an empty slot keeps the remaining card at half width
            repeat(2) { rightIdx ->
                val idx = index * 2 + rightIdx
                // With 5 effects, row 2 gives idx 4 (a card) and idx 5 (a Spacer).
                if (idx >= effectsList.size) {
                    Spacer(Modifier.weight(1f))
                } else {
                    val meta = effectsList[idx]
                    val cardIsSelected = idx == currentIdx
                    // Colours fall back when cardColors is short: cardArrow falls back to primary,
                    // and cardLight to cardArrow, so both can end up equal.
                    val cardArrow = cardColors.getOrElse(idx) { primary }
                    val cardLight = cardColors.getOrElse(idx + 1) { cardArrow }
                    // Equal weights on the card Box and the Spacer keep the two columns the same
                    // width.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The motion wrapper receives the row-level visibility, so both cards in a
                        // row share it.
                        PickerCardMotion(rowVisibleFullPointer) {
                            ModeListPickerContent(
                                cardIsSelected = cardIsSelected,
                                cardArrow = cardArrow,
                                cardLight = cardLight,
                                modeCardBg = modeCardBg,
                                haptic = haptic,
                                currentPage = currentPage,
                                lastIconModeId = lastIconModeId,
                                meta = meta,
                                iconTapRevision = iconTapRevision,
                                deviceId = deviceId,
                                idx = idx,
                                currentDynIdx = currentDynIdx,
                                currentMusIdx = currentMusIdx,
                                appState = appState,
                                onModeSelected = onModeSelected,
                            )
                        }
                    }
                }
            }
        }
    }
}
