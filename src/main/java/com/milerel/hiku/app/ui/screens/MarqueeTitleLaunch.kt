/*
 * Starts a title flip in a new coroutine on the given scope, but only when the requested title
 * differs from the one on screen.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns without waiting, because the flip runs in the launched coroutine until it ends or the
 * scope is cancelled.
 */
internal fun marqueeTitleLaunch(title: String, scope: CoroutineScope, displayTitle: MutableState<String>, currentDirection: State<Int>, offsetY: Animatable<Float, AnimationVector1D>, opacity: Animatable<Float, AnimationVector1D>) {
    // Only animate when the shown title is out of date
    if (title != displayTitle.value) { scope.launch { marqueeTitleFlip(title, currentDirection, offsetY, opacity, displayTitle) } }
}
