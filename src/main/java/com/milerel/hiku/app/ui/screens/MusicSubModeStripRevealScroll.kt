package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * When the strip goes from off-screen to on-screen, play a one-shot
 * animateScrollToItem so it visibly slides to the selected card.
 * prevOnScreen remembers the last state so this only runs on the
 * false→true edge.
 */
internal suspend fun MusicSubModeStripRevealScroll(
    isOnScreen: Boolean,
    listState: LazyListState,
    cardCount: Int,
    currentIndex: Int,
    prevOnScreen: MutableState<Boolean>,
) {
    val justFlipped = isOnScreen && !prevOnScreen.value
    if (justFlipped) {
        // Jump to the last item first, then animate to currentIndex —
        // gives a visible slide regardless of where the strip was
        // scrolled before.
        listState.scrollToItem(maxOf(0, cardCount - 1))
        // Waits roughly one 60 Hz frame so the jump lands before the animation starts.
        delay(16)
        listState.animateScrollToItem(currentIndex)
    }
    // Runs on every call, so going off-screen re-arms the slide. If cancelled earlier, the flag
    // stays false and the slide replays.
    prevOnScreen.value = isOnScreen
}
