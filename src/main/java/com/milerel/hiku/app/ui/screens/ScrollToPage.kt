/*
 * Animates a pager to the given page, suspending until the scroll ends.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(
    pagerState: PagerState,
    page: Int
) {
    pagerState.animateScrollToPage(page)
}
