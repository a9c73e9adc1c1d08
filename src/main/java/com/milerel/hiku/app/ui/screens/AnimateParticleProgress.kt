/*
 * Restarts a shared progress value from zero and eases it to one, running 600 ms when the prompt
 * is closing and 740 ms otherwise.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateParticleProgress(progress: Animatable<Float, AnimationVector1D>, isClosing: Boolean) {
    // Snapping to 0 first makes every call replay the full sweep, even if an earlier run left the
    // value at 1.
    progress.snapTo(0f)
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = if (isClosing) 600 else 740,
            easing = LinearOutSlowInEasing,
        ),
    )
}
