package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel

/** The device control overlay shown above the tabs; its body is [DeviceControlContent]. */
@Composable
internal fun AnimatedVisibilityScope.DeviceOverlay(
    sharedTransitionScope: SharedTransitionScope,
    isDark: Boolean,
    deviceControlTarget: MutableState<DeviceModel?>,
    appState: AppState,
    bootSuppressIds: MutableState<Set<String>>,
    bootMode: MutableState<Boolean>,
) {
    with(DeviceControlContent(sharedTransitionScope, isDark, deviceControlTarget, appState, bootSuppressIds, bootMode)) { Content() }
}
