package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.DeviceSession

/** Clears the device's boot suppression once the control session is ready. */
internal fun clearBootSuppressIdWhenReady(
    controlSession: DeviceSession?,
    device: DeviceModel,
    bootSuppressIds: MutableState<Set<String>>,
) {
    // A null or unready session keeps the id suppressed. Removing an absent id leaves the set
    // unchanged.
    if (controlSession?.isReady == true) {
        bootSuppressIds.value = bootSuppressIds.value - device.id
    }
}
