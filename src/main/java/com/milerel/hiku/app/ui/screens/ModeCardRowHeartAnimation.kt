package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Coroutine body that animates the heart offset to -80 over 900 ms. */
internal suspend fun animateHeartOffset(heartOffsetY: Animatable<Float, AnimationVector1D>) {
    // Suspends from the current offset until it reaches -80; cancelling the coroutine stops it
    // midway.
    heartOffsetY.animateTo(-80f, tween(900, easing = FastOutSlowInEasing))
}
