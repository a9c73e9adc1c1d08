/*
 * Wraps a SharedTransitionScope so device cards can take part in a shared-bounds animation.
 * Elements on two screens that pass the same id are animated between each other.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@OptIn(ExperimentalSharedTransitionApi::class)
class DeviceSharedTransition(private val sharedScope: SharedTransitionScope) {
    @Composable
    fun cardBoundsModifier(id: String, cardScope: AnimatedVisibilityScope): Modifier =
        with(sharedScope) {
            Modifier.sharedBounds(
                sharedContentState = rememberSharedContentState("device_$id"),
                animatedVisibilityScope = cardScope
            )
        }
}
