/*
 * Scrolls the scope by a fixed pixel distance over a 350 ms eased tween.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.gestures.ScrollScope

private suspend fun ScrollScope.animateScrollByDistance(distance: Float) {
    var lastValue = 0f
    animate(0f, distance, animationSpec = tween(350, easing = FastOutSlowInEasing)) { current, _ ->
        scrollBy(current - lastValue)
        lastValue = current
    }
}
