/*
 * Flags a press gesture as held from press until release or cancellation.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun androidx.compose.foundation.gestures.PressGestureScope.pressFeedback(
    offset: androidx.compose.ui.geometry.Offset,
    pressed: MutableState<Boolean>
) {
    pressed.value = true
    // Returns false on cancel instead of throwing, so the flag still clears.
    tryAwaitRelease()
    pressed.value = false
}
