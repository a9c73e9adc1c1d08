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

/** Stop tracking, set manual dot, auto-restart after 30s. */
private fun pauseTracking(
    scope: kotlinx.coroutines.CoroutineScope,
    mapState: MutableState<AMap?>,
    context: Context,
    trackingJobState: MutableState<kotlinx.coroutines.Job?>
) {
    // The map is read through state on each use, so a map cleared on dispose is simply skipped.
    mapState.value?.let { map ->
        val style = MyLocationStyle()
        // The numeric location type and the 2000 ms refresh interval are passed to the map as they
        // stand.
        style.myLocationType(0)
        style.interval(2000)
        style.myLocationIcon(createCircleDotIcon(context))
        map.setMyLocationStyle(style)
    }
    // Cancelling first leaves at most one pending restart, so repeated pauses push the 30 s
    // restart back instead of stacking restarts.
    trackingJobState.value?.cancel()
    trackingJobState.value = scope.launch {
        delay(30_000)
        // The map is read again after the delay, so if the screen was disposed in the meantime the
        // restart does nothing.
        mapState.value?.let { map -> locateAndFollow(context, map) }
    }
}

/** Start following, then center on the user and move the dot marker there. */
private fun requestLocate(
    context: Context,
    lastLocationState: MutableState<Location?>,
    markerState: MutableState<Marker?>,
    scope: kotlinx.coroutines.CoroutineScope,
    map: AMap
) {
    locateAndFollow(context, map)
    // Prefers the last location this screen stored, then the map's own fix; when both are null it
    // falls back to the last known location.
    val loc = lastLocationState.value ?: map.myLocation
    if (loc != null) {
        centerOnLocation(map, loc)
        val marker = markerState.value
        if (marker != null) {
            marker.position = LatLng(loc.latitude, loc.longitude)
            // The marker may have been hidden before, so it is shown again once it has a real
            // position.
            if (!marker.isVisible) marker.isVisible = true
        }
    } else {
        centerOnLastKnownLocation(scope, context, map)
    }
}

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
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed first so no lifecycle event reaches the MapView after teardown. The
    // shared states are then cleared so a later composition starts without stale markers, pins or
    // map.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        markerState.value?.remove()
        markerState.value = null
        lastLocationState.value = null
        pinDeviceIdsState.value = emptyMap()
        mapViewState.value?.onDestroy()
        // Stops any pending auto-restart so it cannot act on a map that is gone.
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
    // Pins are looked up by marker id. Markers with no device mapping are still consumed below but
    // trigger nothing.
    val pinDeviceId = pinDeviceIdsState.value[marker.id]
    if (pinDeviceId != null) {
        // A pin may carry either a serial number or a device id. When no device matches, the raw
        // pin value is selected as is.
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
        // Cancels the previous pin's routine so two selection routines never run at once.
        locateJobState.value?.cancel()
        // All labels are hidden before the tapped one is forced visible, which leaves exactly one
        // label shown.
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
    return true
}

private fun locateOnClick(
    context: Context,
    requestPermission: ManagedActivityResultLauncher<String, Boolean>,
    mapState: MutableState<AMap?>,
    trackingJobState: MutableState<kotlinx.coroutines.Job?>,
    lastLocationState: MutableState<Location?>,
    markerState: MutableState<Marker?>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    mapState.value?.let { map ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Clearing the job stops a pending restart from a pause from also firing after this
            // manual locate. With no map yet, nothing happens and no permission is requested.
            trackingJobState.value?.cancel()
            trackingJobState.value = null
            requestLocate(context, lastLocationState, markerState, scope, map)
        } else {
            requestPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}

/** Shows "just now", "2m ago", etc., or a date for older times; returns the input if it can't be parsed. */
fun relativeTimeString(iso: String): String {
    val date = try {
        // ISO-8601 instants are tried first. Otherwise the first 19 characters are read as
        // "yyyy-MM-dd HH:mm:ss" in the device time zone.
        Date.from(Instant.parse(iso))
    } catch (_: Exception) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getDefault()
            sdf.parse(iso.take(19)) ?: return iso
        } catch (_: Exception) { return iso }
    }
    return try {
        // Times in the future give a negative diff and show as "just now". For example, 125 s
        // gives "2 m ago" and 7300 s gives "2 h ago".
        val diff = ((System.currentTimeMillis() - date.time) / 1000).toInt()
        when {
            diff < 60 -> t("just_now")
            diff < 3600 -> "${diff / 60} ${t("m_ago")}"
            diff < 86400 -> "${diff / 3600} ${t("h_ago")}"
            else -> {
                val sdf = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
                sdf.timeZone = TimeZone.getDefault()
                sdf.format(date)
            }
        }
    } catch (_: Exception) { iso }
}

/** Client-side distance using last geocoded coords (Haversine). */
fun distanceText(appState: AppState, loc: ApiService.DeviceLocation?): String? {
    loc?.lastLat ?: return null
    loc?.lastLng ?: return null
    val deviceLat = loc.lastLat!!
    val deviceLng = loc.lastLng!!
    val myLat = appState.lastGeocodedLat
    val myLng = appState.lastGeocodedLng
    // Coordinates of exactly 0,0 are taken to mean no geocoded position yet.
    if (myLat == 0.0 && myLng == 0.0) return null
    // Haversine with a mean Earth radius in metres, so distM is in metres.
    val R = 6371000.0
    val dLat = Math.toRadians(deviceLat - myLat)
    val dLon = Math.toRadians(deviceLng - myLng)
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(myLat)) * Math.cos(Math.toRadians(deviceLat)) *
        Math.sin(dLon / 2) * Math.sin(dLon / 2)
    val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    val distM = R * c
    // Under 300 m shows "near you". Otherwise metres are converted to km, so 1500 m is formatted
    // as 1.5.
    return if (distM < 300) t("near_you") else String.format(t("distance_km"), distM / 1000)
}

// ── Locate Button ────────────────────────────────────────────────

@Composable
private fun LocateButton(
    isDark: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .shadow(
                elevation = 8.dp,
                shape = CircleShape,
                ambientColor = Color.Black.copy(alpha = 0.08f),
                spotColor = Color.Black.copy(alpha = 0.08f)
            )
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    if (isDark) listOf(cardDark.copy(alpha = 0.9f), cardDark.copy(alpha = 0.9f))
                    else listOf(Color.White.copy(alpha = 0.9f), Color.White.copy(alpha = 0.9f))
                )
            )
            .border(
                0.5.dp,
                Brush.linearGradient(listOf(Color.White.copy(alpha = 0.5f), Color.White.copy(alpha = 0.15f))),
                CircleShape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        SFSymbolIcon(name = "location.viewfinder", contentDescription = null, modifier = Modifier.size(20.dp), tint = primary)
    }
}
