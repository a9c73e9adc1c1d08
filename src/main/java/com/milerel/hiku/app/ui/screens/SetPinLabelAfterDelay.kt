/*
 * Waits five seconds inside the calling coroutine, then calls setPinLabel for one device, passing
 * all of the caller's state holders through unchanged.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.amap.api.maps.model.Marker
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService

import kotlinx.coroutines.delay

suspend fun setPinLabelAfterDelay(
    appState: AppState,
    context: Context,
    isDark: Boolean,
    deviceMarkersState: MutableState<Map<String, Marker>>,
    deviceLocationsState: MutableState<List<ApiService.DeviceLocation>>,
    selectedDeviceIdState: MutableState<String?>,
    x01MarkerProductState: MutableState<Bitmap?>,
    x01OfflineMarkerProductState: MutableState<Bitmap?>,
    labeledDevIdsState: MutableState<Set<String>>,
    devId: String
) {
    // If the coroutine is cancelled during this delay, it throws, and setPinLabel is never
    // reached.
    delay(5000L)
    // The state is read only now, after the wait, so any change made during the delay is what the
    // label sees. The final argument is always false.
    setPinLabel(
        appState,
        context,
        isDark,
        deviceMarkersState,
        deviceLocationsState,
        selectedDeviceIdState,
        x01MarkerProductState,
        x01OfflineMarkerProductState,
        labeledDevIdsState,
        devId,
        false
    )
}
