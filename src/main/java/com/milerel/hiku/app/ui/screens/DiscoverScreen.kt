package com.milerel.hiku.app.ui.screens

import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.wgs84ToGcj02
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.ui.components.DeviceProductVariant
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

// Markers placed by the last pin update; removed before the next update places new ones.
private val cachedDeviceMarkers = mutableListOf<Marker>()

fun updateDevicePins(
    context: Context,
    appState: AppState,
    isDark: Boolean,
    deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    deviceSpreadLayout: MutableState<List<Triple<String, Pair<Double, Double>, Pair<Double, Double>>>>,
    selectedDeviceId: MutableState<String>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    deviceMarkers: MutableState<Map<String, Marker>>,
    markerToDeviceId: MutableState<Map<String, String>>,
    aMap: AMap
) {
    // Removal failures are ignored so one stale marker does not stop the rest from being cleared.
    cachedDeviceMarkers.forEach { m -> try { m.remove() } catch (_: Exception) {} }
    cachedDeviceMarkers.clear()

    val newMarkerMap = mutableMapOf<String, Marker>()
    val newIdMap = mutableMapOf<String, String>()
    val density = context.resources.displayMetrics.density

    // Locations without both latitude and longitude get no layout entry and no marker.
    val underlyingCoords = deviceLocations.value.mapNotNull { loc ->
        val lat = loc.lastLat ?: return@mapNotNull null
        val lng = loc.lastLng ?: return@mapNotNull null
        Triple(loc, lat, lng)
    }

    // Rounding to four decimals (about 11 m of latitude) decides which devices count as one spot.
    // 31.23041 and 31.23044 both become 31.2304.
    fun coordKey(lat: Double, lng: Double): String =
        String.format(Locale.US, "%.4f_%.4f", lat, lng)

    // A group of one gets a zero offset and stays on its exact coordinate.
    val groups = underlyingCoords.groupBy { coordKey(it.second, it.third) }
    val spreadLayout = mutableListOf<Triple<String, Pair<Double, Double>, Pair<Double, Double>>>()

    groups.values.forEach { group ->
        if (group.size == 1) {
            spreadLayout.add(Triple(
                first = group[0].first.deviceId,
                second = Pair(group[0].second, group[0].third),
                third = Pair(0.0, 0.0)
            ))
        } else {
            // Devices sharing a spot are fanned out on a circle, ordered by device id.
            val sorted = group.sortedBy { it.first.deviceId }
            val angleStep = 360.0 / sorted.size
            sorted.forEachIndexed { idx, coords ->
                val angleRad = Math.toRadians(idx * angleStep + 90.0)
                val baseLat = coords.second
                val baseLng = coords.third
                // Each entry holds degrees per meter of radius, not a final offset: 1 m of
                // latitude is about 1/111320 degree. Longitude degrees shrink by cos(latitude), so
                // at 60° one meter is about 1/55660 degree.
                val latShiftMeters = sin(angleRad) / 111320.0
                val lngShiftMeters = cos(angleRad) / (111320.0 * cos(Math.toRadians(baseLat)))
                spreadLayout.add(Triple(
                    first = coords.first.deviceId,
                    second = Pair(baseLat, baseLng),
                    third = Pair(latShiftMeters, lngShiftMeters)
                ))
            }
        }
    }

    // The layout keeps base points and per-meter offsets separately, so the spread can be scaled
    // by any radius without regrouping.
    deviceSpreadLayout.value = spreadLayout

    val spreadRadiusMeters = currentSpreadRadiusMeters()

    deviceLocations.value.forEach { loc ->
        val lat = loc.lastLat ?: return@forEach
        val lng = loc.lastLng ?: return@forEach

        val layoutEntry = spreadLayout.find { it.first == loc.deviceId }
        val (baseWgsLat, baseWgsLng) = layoutEntry?.second ?: Pair(lat, lng)
        val (dMetersLat, dMetersLng) = layoutEntry?.third ?: Pair(0.0, 0.0)

        // The final position is the base plus the per-meter offset times the current radius. The
        // offset is applied in WGS84, before converting to GCJ-02 for the AMap marker.
        val offsetWgsLat = baseWgsLat + dMetersLat * spreadRadiusMeters
        val offsetWgsLng = baseWgsLng + dMetersLng * spreadRadiusMeters
        val (gLat, gLng) = wgs84ToGcj02(offsetWgsLat, offsetWgsLng)

        val dev = appState.devices.find { it.serialNumber == loc.deviceId || it.id == loc.deviceId }
        val label = dev?.name ?: loc.deviceId
        val isOnline = dev?.let { BleService.hasConfirmedState(it) } ?: false
        val storedVariant = dev?.let { loadDeviceParams(it.id).product3DVariant }
        val changes = (
            loc.serialNumber
                ?: dev?.serialNumber
            )
        val variant = DeviceProductVariant.resolved(
            storedVariant,
            changes,
            loc.deviceId,
        )
        // The product image is shown only when a variant resolves, and it is chosen by online
        // state alone.
        val proImg = when {
            variant == null -> null
            isOnline -> onlineBitmap.value
            else -> offlineBitmap.value
        }
        val isSelected = selectedDeviceId.value == dev?.id || selectedDeviceId.value == loc.deviceId
        // Pins are drawn without a name here; labels are added only through setPinLabel.
        val bitmap = buildPinBitmap(null, density, isOnline, isDark, isSelected, proImg)

        val marker = aMap.addMarker(
            MarkerOptions()
                .position(LatLng(gLat, gLng))
                .title(label)
                .snippet("")
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .zIndex(if (isSelected) 1000f else 0f)
                .anchor(0.5f, 1f)
        )
        // The marker is registered under the location's device id and also under its serial, so
        // lookups by either key find it. The reverse map uses the marker's own id.
        newMarkerMap[loc.deviceId] = marker
        newIdMap[marker.id] = loc.deviceId
        cachedDeviceMarkers.add(marker)

        val serial = loc.serialNumber
        if (serial != null && serial.isNotBlank() && serial != loc.deviceId) {
            newMarkerMap[serial] = marker
        }
    }
    deviceMarkers.value = newMarkerMap
    markerToDeviceId.value = newIdMap
    android.util.Log.d("BLE", "updateDevicePins done: markers=${newMarkerMap.size} ids=${newIdMap.size}")
}

internal fun setPinLabel(
    appState: AppState,
    context: android.content.Context,
    isDark: Boolean,
    deviceMarkers: MutableState<Map<String, Marker>>,
    deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    selectedDeviceId: MutableState<String>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    selectedMarkerTitleDeviceIds: MutableState<Set<String>>,
    deviceId: String,
    show: Boolean
) {
    val marker = deviceMarkers.value[deviceId]
    android.util.Log.d("BLE", "setPinLabel id=$deviceId show=$show found=${marker != null}")
    if (marker == null) return
    val dev = appState.devices.find { it.serialNumber == deviceId || it.id == deviceId }
    val loc = deviceLocations.value.find { it.deviceId == deviceId || it.serialNumber == deviceId }
    val label = dev?.name ?: deviceId
    val isOnline = dev?.let { com.milerel.hiku.app.ble.BleService.hasConfirmedState(it) } ?: false
    val missingImage = dev?.let { loadDeviceParams(it.id).product3DVariant }
    val variant = DeviceProductVariant.resolved(
        missingImage,
        (loc?.serialNumber
            ?: dev?.serialNumber),
        loc?.deviceId ?: deviceId,
    )
    val proImg = when {
        variant == null -> null
        isOnline -> onlineBitmap.value
        else -> offlineBitmap.value
    }
    val density = context.resources.displayMetrics.density
    val isSel = selectedDeviceId.value == dev?.id || selectedDeviceId.value == deviceId
    val bitmap = buildPinBitmap(
        name = if (show) label else null,
        d = density,
        online = isOnline,
        isDark = isDark,
        emphasized = isSel,
        productBitmap = proImg,
    )
    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
    marker.setAnchor(0.5f, 1f)
    marker.setZIndex(if (isSel) 1000f else 0f)
    selectedMarkerTitleDeviceIds.value =
        if (show) selectedMarkerTitleDeviceIds.value + deviceId else selectedMarkerTitleDeviceIds.value - deviceId
}

internal fun hideAllPinLabels(
    selectedMarkerTitleDeviceIds: MutableState<Set<String>>,
    appState: AppState,
    context: android.content.Context,
    isDark: Boolean,
    deviceMarkers: MutableState<Map<String, Marker>>,
    deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    selectedDeviceId: MutableState<String>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>
) {
    // Iterates a snapshot because every setPinLabel call replaces the set.
    selectedMarkerTitleDeviceIds.value.toList().forEach { deviceId ->
        setPinLabel(appState, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, onlineBitmap, offlineBitmap, selectedMarkerTitleDeviceIds, deviceId, false)
    }
    // Cleared afterwards as well, because setPinLabel returns early for ids with no marker and
    // leaves them in the set.
    selectedMarkerTitleDeviceIds.value = emptySet()
}

// Map pins are keyed by serial number when the device has one, otherwise by the given id.
private fun markerIdForDevice(appState: AppState, deviceId: String): String {
    val dev = appState.devices.find { it.id == deviceId || it.serialNumber == deviceId }
    // A blank serial is treated as missing.
    val serial = dev?.serialNumber?.takeIf { it.isNotBlank() }
    return serial ?: deviceId
}

private fun refreshPinSelection(
    appState: AppState,
    selectedMarkerTitleDeviceIds: MutableState<Set<String>>,
    context: android.content.Context,
    isDark: Boolean,
    deviceMarkers: MutableState<Map<String, Marker>>,
    deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    selectedDeviceId: MutableState<String>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    deviceId: String?
) {
    deviceId ?: return
    val markerId = markerIdForDevice(appState, deviceId)
    // Keeps the pin's current label state and only redraws it for the new selection.
    val shouldShow = markerId in selectedMarkerTitleDeviceIds.value
    setPinLabel(
        appState,
        context,
        isDark,
        deviceMarkers,
        deviceLocations,
        selectedDeviceId,
        onlineBitmap,
        offlineBitmap,
        selectedMarkerTitleDeviceIds,
        markerId,
        shouldShow
    )
}

internal fun playSelectionPulse(
    context: android.content.Context,
    deviceMarkers: MutableState<Map<String, Marker>>,
    appState: AppState,
    aMap: MutableState<AMap?>,
    pulseAnimator: MutableState<android.animation.ValueAnimator?>,
    pulseMarker: MutableState<Marker?>,
    deviceId: String
) {
    val marker = deviceMarkers.value[markerIdForDevice(appState, deviceId)] ?: return
    val map = aMap.value ?: return
    // Cancelling ends the previous animation, and its end listener removes that pulse marker.
    pulseAnimator.value?.cancel()
    pulseMarker.value?.remove()

    val density = context.resources.displayMetrics.density
    // Thirteen frames cover progress 0, 1/12, …, 1.
    val frames = Array<BitmapDescriptor>(13) { index ->
        BitmapDescriptorFactory.fromBitmap(createDeviceSelectionPulseFrame(index / 12f, density))
    }
    val effectMarker = map.addMarker(
        MarkerOptions()
            .position(marker.position)
            .anchor(0.5f, 0.90f)
            .icon(frames[0])
            .zIndex(marker.zIndex + 1f)
    )
    pulseMarker.value = effectMarker

    val animator = android.animation.ValueAnimator.ofInt(0, frames.lastIndex).apply {
        // 480 ms over 12 steps averages 40 ms per frame, with frames slowing toward the end.
        duration = 480L
        interpolator = android.view.animation.DecelerateInterpolator()
        addUpdateListener { animation ->
            effectMarker.setIcon(frames[(animation.animatedValue as Int).coerceIn(frames.indices)])
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                effectMarker.remove()
                // Cleared only if it is still this pulse, so a late end from an older animation
                // cannot drop a newer marker.
                if (pulseMarker.value == effectMarker) pulseMarker.value = null
            }
        })
        start()
    }
    pulseAnimator.value = animator
}
