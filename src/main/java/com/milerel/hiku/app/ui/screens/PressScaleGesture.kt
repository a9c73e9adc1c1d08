/*
 * Shrinks a button to 90% while it is pressed and restores full size afterwards.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.awaitPressScale(buttonScale: MutableState<Float>, offset: Offset) {
    buttonScale.value = 0.9f
    // Suspends until release or cancel, and both reset the scale.
    tryAwaitRelease()
    buttonScale.value = 1f
}
