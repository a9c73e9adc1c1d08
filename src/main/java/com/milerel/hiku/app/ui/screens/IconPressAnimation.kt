/*
 * Plays a press bounce on an icon's scale: it snaps to a slight shrink, overshoots a little, then
 * springs back to 1.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

// 图标弹动：压缩反馈 → 过冲回弹。
private suspend fun playIconPress(iconScale: Animatable<Float, AnimationVector1D>) {
    // Stopping first cancels any bounce still running, so each new press restarts from 0.96.
    iconScale.stop()
    iconScale.snapTo(0.96f)
    iconScale.animateTo(1.06f, tween(durationMillis = 90, easing = FastOutSlowInEasing))
    iconScale.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 1_500f))
}
