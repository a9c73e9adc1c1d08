/*
 * Stores a measured layout width in pixels into shared state each time the size callback fires.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

internal class SwipeWidthUpdater(
    private val swipeWidthPxState: MutableIntState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        swipeWidthPxState.intValue = size.width
    }
}
