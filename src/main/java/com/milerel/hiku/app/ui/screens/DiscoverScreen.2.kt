/*
 * Connects an AMap MapView and its pin markers to the Compose screen's lifecycle and handles taps
 * on device pins. lifecycleEffect relays lifecycle events to the MapView and, on dispose, clears
 * the shared marker, location, pin-map, job and map state. onPinClick resolves a tapped marker to
 * a device, then calls selectDevice, hideAllPinLabels, setPinLabel and a launched
 * pinSelectionRoutine in that order. Both functions work only through MutableState holders that
 * the caller owns.
 */
package com.milerel.hiku.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MyLocationStyle
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.cardDark
import com.milerel.hiku.app.ui.theme.primary
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun DisposableEffectScope.lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    mapViewState: MutableState<MapView?>,
    markerState: MutableState<Marker?>,
    context: Context,
    lastLocationState: MutableState<Location?>,
    pinDeviceIdsState: MutableState<Map<String, String>>,
    trackingJobState: MutableState<kotlinx.coroutines.Job?>,
    aMapState: MutableState<AMap?>
): DisposableEffectResult {
    // The observer reads mapViewState each time an event arrives rather than capturing a MapView,
    // so a MapView created after registration still gets the events, and events before then are
    // ignored.
    val observer = LifecycleEventObserver { _, event ->
        mapViewState.value?.let { mv ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mv.onResume()
                Lifecycle.Event.ON_PAUSE -> mv.onPause()
                Lifecycle.Event.ON_DESTROY -> mv.onDestroy()
                else -> { /* no-op */ }
            }
        }
    }
    // Registration happens when the effect enters composition; the observer is removed again in
    // onDispose.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed first so that no later lifecycle event can reach a MapView that this
    // block is about to destroy.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The marker is removed from the map before the MapView is destroyed and before its holder
        // is nulled, since the reference would be lost afterwards.
        markerState.value?.remove()
        markerState.value = null
        lastLocationState.value = null
        // Resetting the marker-id-to-device map means a stale marker id can no longer resolve to a
        // device in onPinClick.
        pinDeviceIdsState.value = emptyMap()
        mapViewState.value?.onDestroy()
        trackingJobState.value?.cancel()
        aMapState.value = null
    }
}

private fun onPinClick(
    appState: AppState,
    scope: kotlinx.coroutines.CoroutineScope,
    pinDeviceIdsState: MutableState<Map<String, String>>,
    mapState: MutableState<AMap?>,
    pinLabelDeviceIdState: MutableState<String?>,
    context: Context,
    isDarkMode: Boolean,
    lastPinLabelStateState: MutableState<String?>,
    pinLabelReleaseJobState: MutableState<kotlinx.coroutines.Job?>,
    pinLabelApplyAtMsState: MutableState<Long>,
    pinLabelApplyJobState: MutableState<kotlinx.coroutines.Job?>,
    selectedDeviceIdState: MutableState<String?>,
    trackLinePointsState: MutableState<List<LatLng>>,
    pinSelectAtMsState: MutableState<Long>,
    locateJobState: MutableState<kotlinx.coroutines.Job?>,
    marker: Marker
): Boolean {
    // pinDeviceIdsState is keyed by marker id; a marker that was not registered there yields null
    // and skips all selection work.
    val pinDeviceId = pinDeviceIdsState.value[marker.id]
    if (pinDeviceId != null) {
        // The pin value may be a serial number or a device id. For example, if a pin maps to "SN1"
        // and a device has serialNumber "SN1" and id "d7", then "d7" is selected; with no match,
        // "SN1" is used unchanged.
        val deviceIdToSelect = appState.devices
            .find { it.serialNumber == pinDeviceId || it.id == pinDeviceId }
            ?.id
            ?: pinDeviceId
        selectDevice(
            mapState,
            appState,
            pinLabelDeviceIdState,
            context,
            isDarkMode,
            lastPinLabelStateState,
            pinLabelReleaseJobState,
            pinLabelApplyAtMsState,
            pinLabelApplyJobState,
            selectedDeviceIdState,
            trackLinePointsState,
            pinSelectAtMsState,
            deviceId = deviceIdToSelect
        )
        // Any earlier locate coroutine is cancelled so that two selection routines never run at
        // once.
        locateJobState.value?.cancel()
        // Other labels are hidden first so that only the tapped pin's label remains once
        // setPinLabel forces it visible.
        hideAllPinLabels(
            pinLabelDeviceIdState,
            appState,
            context,
            isDarkMode,
            lastPinLabelStateState,
            pinLabelReleaseJobState,
            mapState,
            pinLabelApplyAtMsState,
            pinLabelApplyJobState
        )
        // The label and the routine below use the raw pin value, not the resolved
        // deviceIdToSelect.
        setPinLabel(
            appState,
            context,
            isDarkMode,
            lastPinLabelStateState,
            pinLabelReleaseJobState,
            mapState,
            pinLabelApplyAtMsState,
            pinLabelApplyJobState,
            pinLabelDeviceIdState,
            pinDeviceId,
            forceLabelVisible = true
        )
        // The new job is stored so that the next tap, or the disposal of the screen, can cancel
        // it.
        locateJobState.value = scope.launch {
            pinSelectionRoutine(
                pinDeviceId,
                appState,
                context,
                isDarkMode,
                lastPinLabelStateState,
                pinLabelReleaseJobState,
                mapState,
                pinLabelApplyAtMsState,
                pinLabelApplyJobState,
                pinLabelDeviceIdState
            )
        }
        return true
    }
    // true is returned whether or not the marker maps to a device.
    return true
}

