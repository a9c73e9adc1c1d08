/*
 * Starts one title flip with the given animation state, the new title and the current direction.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The direction is read once, when the call starts, so later changes do not reach this flip.
 */
internal suspend fun marqueeTitleFlip(title: String, currentDirection: State<Int>, offsetY: Animatable<Float, AnimationVector1D>, opacity: Animatable<Float, AnimationVector1D>, displayTitle: MutableState<String>) = flipTo(offsetY, opacity, displayTitle, title, currentDirection.value)
