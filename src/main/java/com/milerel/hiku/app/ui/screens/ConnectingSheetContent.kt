/*
 * Shows ConnectingScreen for one device in a sheet area and turns its callbacks into writes on
 * caller-owned state. On success it swaps the connecting target for the control target and leaves
 * boot mode.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel

/** Connecting content for the boot sheet. */
@Composable
internal fun ConnectingSheetContent(
    appState: AppState,
    device: DeviceModel,
    connectingTarget: MutableState<DeviceModel?>,
    bootMode: MutableState<Boolean>,
    deviceControlTarget: MutableState<DeviceModel?>,
) {
    // Height is capped at half of what the parent offers, with the screen pinned to the top start.
    Box(
        modifier = Modifier.fillMaxHeight(0.50f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Dismissal only clears connectingTarget and leaves bootMode and deviceControlTarget as
        // they were.
        ConnectingScreen(
            appState = appState,
            device = device,
            onConnected = {
                connectingTarget.value = null
                bootMode.value = false
                deviceControlTarget.value = device
            },
            onDismiss = { connectingTarget.value = null },
        )
    }
}
