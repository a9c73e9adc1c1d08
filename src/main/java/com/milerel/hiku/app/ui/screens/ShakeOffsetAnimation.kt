/*
 * Shakes by writing decaying, alternating offsets into shared state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun shakeOffsetAnimation(shakeOffset: MutableState<Float>) {
    listOf(8f, -8f, 6f, -6f, 4f, -4f, 0f).forEach { v ->
        shakeOffset.value = v
        // Seven 60 ms steps take about 420 ms and end at 0f.
        delay(60)
    }
}
