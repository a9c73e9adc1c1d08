/*
 * Draws device pins on an AMap map and keeps the map's view of the user's location up to date.
 * updateDevicePins rebuilds every pin from the device location list: it fans out devices that
 * share a spot, converts coordinates to GCJ-02, and fills deviceMarkers and markerToDeviceId.
 * setPinLabel, hideAllPinLabels, selectDevice, onDeviceMarkerClick and playSelectionPulse then
 * look pins up in deviceMarkers. They work only after updateDevicePins has run and only until its
 * next run. All shared state lives in MutableState holders that the caller owns and passes in. The
 * location helpers check permission, follow or pause following the user, and feed system location
 * fixes to the map, where each fix is geocoded and uploaded.
 */
package com.milerel.hiku.app.ui.screens

import android.animation.AnimatorListenerAdapter
import android.Manifest
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.model.MyLocationStyle
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.cardDark
import com.milerel.hiku.app.ui.theme.primary
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
    selectedDeviceId: MutableState<String?>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    deviceMarkers: MutableState<Map<String, Marker>>,
    markerToDeviceId: MutableState<Map<String, String>>,
    aMap: AMap
) {
    // Last run's markers are removed before new ones are added. An exception from one remove is
    // swallowed, so the loop still reaches the rest and the list is always cleared.
    cachedDeviceMarkers.forEach { m -> try { m.remove() } catch (_: Exception) {} }
    cachedDeviceMarkers.clear()

    // Two lookups are built here. newMarkerMap maps a device id, and a distinct serial, to its
    // marker. newIdMap maps AMap's marker id back to the location's deviceId, which
    // onDeviceMarkerClick relies on.
    val newMarkerMap = mutableMapOf<String, Marker>()
    val newIdMap = mutableMapOf<String, String>()
    val density = context.resources.displayMetrics.density

    // A location missing either coordinate is left out of the layout and gets no marker in the
    // loop below.
    val underlyingCoords = deviceLocations.value.mapNotNull { loc ->
        val lat = loc.lastLat ?: return@mapNotNull null
        val lng = loc.lastLng ?: return@mapNotNull null
        Triple(loc, lat, lng)
    }

    // Rounding to four decimals groups near-identical fixes. 31.23041 and 31.23044 both give
    // 31.2304, but 31.23049 and 31.23051 fall into different groups even though they are closer
    // together.
    fun coordKey(lat: Double, lng: Double): String =
        String.format(Locale.US, "%.4f_%.4f", lat, lng)

    val groups = underlyingCoords.groupBy { coordKey(it.second, it.third) }
    val spreadLayout = mutableListOf<Triple<String, Pair<Double, Double>, Pair<Double, Double>>>()

    groups.values.forEach { group ->
        if (group.size == 1) {
            // A lone device gets a zero offset, so it stays on its own coordinate at any radius.
            spreadLayout.add(Triple(
                first = group[0].first.deviceId,
                second = Pair(group[0].second, group[0].third),
                third = Pair(0.0, 0.0)
            ))
        } else {
            // Devices sharing a spot are fanned out on a circle, ordered by device id.
            val sorted = group.sortedBy { it.first.deviceId }
            // The circle is split evenly by group size. With three devices the step is 120, so the
            // angles are 90, 210 and 330 degrees. The +90 puts the device with the lowest id
            // straight north, since sin 90 = 1 and cos 90 = 0.
            val angleStep = 360.0 / sorted.size
            sorted.forEachIndexed { idx, coords ->
                val angleRad = Math.toRadians(idx * angleStep + 90.0)
                val baseLat = coords.second
                val baseLng = coords.third
                // These are degrees per metre, not metres. 1/111320 of a degree of latitude is
                // about one metre. Longitude is divided by cos(latitude) because a degree of
                // longitude shrinks away from the equator. The radius is multiplied in later.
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

    // The layout holds the base WGS-84 point and the per-metre offset apart, so the published
    // value does not depend on the radius applied below.
    deviceSpreadLayout.value = spreadLayout

    // Each per-metre offset is scaled by this radius. With a radius of 20, a northward unit offset
    // of 1/111320 becomes about 0.00018 degrees of latitude.
    val spreadRadiusMeters = currentSpreadRadiusMeters()

    deviceLocations.value.forEach { loc ->
        val lat = loc.lastLat ?: return@forEach
        val lng = loc.lastLng ?: return@forEach

        // Lookup is by deviceId. If deviceIds repeat, the first layout entry is used, and with no
        // entry the pin sits on the raw fix.
        val layoutEntry = spreadLayout.find { it.first == loc.deviceId }
        val (baseWgsLat, baseWgsLng) = layoutEntry?.second ?: Pair(lat, lng)
        val (dMetersLat, dMetersLng) = layoutEntry?.third ?: Pair(0.0, 0.0)

        val offsetWgsLat = baseWgsLat + dMetersLat * spreadRadiusMeters
        val offsetWgsLng = baseWgsLng + dMetersLng * spreadRadiusMeters
        // The offset is added in WGS-84, and only the final point is converted to GCJ-02 for the
        // map.
        val (gLat, gLng) = wgs84ToGcj02(offsetWgsLat, offsetWgsLng)

        // The location's deviceId is matched against both serial and id, because either may be
        // stored there.
        val dev = appState.devices.find { it.serialNumber == loc.deviceId || it.id == loc.deviceId }
        val label = dev?.name ?: loc.deviceId
        // A pin shows online only when a matching device exists and hasConfirmedState says so.
        // With no matching device it is drawn offline.
        val isOnline = dev?.let { BleService.hasConfirmedState(it) } ?: false
        val storedVariant = dev?.let { loadDeviceParams(it.id).product3DVariant }
        val changes = (
            loc.serialNumber
                ?: dev?.serialNumber
            )
        // Device serial is used only when the location carries none. A null variant means the pin
        // is drawn with no product image.
        val variant = DeviceProductVariant.resolved(
            storedVariant,
            changes,
            loc.deviceId,
        )
        val proImg = when {
            variant == null -> null
            isOnline -> onlineBitmap.value
            else -> offlineBitmap.value
        }
        // Selection matches either the app's device id or the location's id. Selected pins get
        // zIndex 1000 so they draw above the rest.
        val isSelected = selectedDeviceId.value != null && (selectedDeviceId.value == dev?.id || selectedDeviceId.value == loc.deviceId)
        // Pins are built without a label here. setPinLabel redraws a single pin when a label is
        // wanted.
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
        // The marker is cached so the next update can remove it, even after the maps below are
        // replaced.
        newMarkerMap[loc.deviceId] = marker
        newIdMap[marker.id] = loc.deviceId
        cachedDeviceMarkers.add(marker)

        val serial = loc.serialNumber
        // The same marker is also reachable by a non-blank serial that differs from deviceId,
        // which is the key markerIdForDevice prefers. newIdMap still maps only to deviceId.
        if (serial != null && serial.isNotBlank() && serial != loc.deviceId) {
            newMarkerMap[serial] = marker
        }
    }
    // Both maps are replaced whole, so devices that vanished from the location list drop out of
    // lookups.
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
    selectedDeviceId: MutableState<String?>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    selectedMarkerTitleDeviceIds: MutableState<Set<String>>,
    deviceId: String,
    show: Boolean
) {
    // With no pin under this key, the function returns without touching the label set.
    val marker = deviceMarkers.value[deviceId]
    android.util.Log.d("BLE", "setPinLabel id=$deviceId show=$show found=${marker != null}")
    if (marker == null) return
    val dev = appState.devices.find { it.serialNumber == deviceId || it.id == deviceId }
    // The location is matched by deviceId or by serial, because the key may be either.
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
    // This uses the same selection rule as updateDevicePins, so redrawing a pin does not change
    // its emphasis.
    val isSel = selectedDeviceId.value != null && (selectedDeviceId.value == dev?.id || selectedDeviceId.value == deviceId)
    // The icon is rebuilt from current state each time, so online state and selection stay in sync
    // even when only the label changes.
    val bitmap = buildPinBitmap(
        label = if (show) label else null,
        dp = density,
        online = isOnline,
        isDark = isDark,
        emphasized = isSel,
        productBitmap = proImg,
    )
    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
    marker.setAnchor(0.5f, 1f)
    marker.setZIndex(if (isSel) 1000f else 0f)
    // The set holds the exact key passed in, which may be a serial or a device id, and is updated
    // only after the icon is redrawn.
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
    selectedDeviceId: MutableState<String?>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>
) {
    // The list is copied first because each setPinLabel(false) removes its id from the set while
    // the loop runs.
    selectedMarkerTitleDeviceIds.value.toList().forEach { deviceId ->
        setPinLabel(appState, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, onlineBitmap, offlineBitmap, selectedMarkerTitleDeviceIds, deviceId, false)
    }
    // The set is cleared here as well, because setPinLabel returns early for ids whose pin is gone
    // and would leave them behind.
    selectedMarkerTitleDeviceIds.value = emptySet()
}

// Map pins are keyed by serial number when the device has one, otherwise by the given id.
private fun markerIdForDevice(appState: AppState, deviceId: String): String {
    // This matches on id or serial. A missing or blank serial falls back to the id passed in.
    val dev = appState.devices.find { it.id == deviceId || it.serialNumber == deviceId }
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
    selectedDeviceId: MutableState<String?>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    deviceId: String?
) {
    // A null id does nothing, for example when there was no previous selection.
    deviceId ?: return
    val markerId = markerIdForDevice(appState, deviceId)
    // The current label state is kept. The pin is redrawn with a label only if it already had one,
    // so only its emphasis and zIndex change.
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
    // With no pin or no map, there is no pulse.
    val marker = deviceMarkers.value[markerIdForDevice(appState, deviceId)] ?: return
    val map = aMap.value ?: return
    // Any running pulse is stopped and its marker removed, so at most one pulse marker is on the
    // map.
    pulseAnimator.value?.cancel()
    pulseMarker.value?.remove()

    val density = context.resources.displayMetrics.density
    // Thirteen frames are drawn up front at progress 0, 1/12, … 1, so each animation tick only
    // swaps icons.
    val frames = Array<BitmapDescriptor>(13) { index ->
        BitmapDescriptorFactory.fromBitmap(createDeviceSelectionPulseFrame(index / 12f, density))
    }
    // The effect marker sits on the pin's position, one zIndex above it, so it draws over the pin.
    val effectMarker = map.addMarker(
        MarkerOptions()
            .position(marker.position)
            .anchor(0.5f, 0.90f)
            .icon(frames[0])
            .zIndex(marker.zIndex + 1f)
    )
    pulseMarker.value = effectMarker

    // The animator steps through frame indices 0–12 over 480 ms. DecelerateInterpolator moves
    // through the early frames quickly, and coerceIn keeps the index within the array.
    val animator = android.animation.ValueAnimator.ofInt(0, frames.lastIndex).apply {
        duration = 480L
        interpolator = android.view.animation.DecelerateInterpolator()
        addUpdateListener { animation ->
            effectMarker.setIcon(frames[(animation.animatedValue as Int).coerceIn(frames.indices)])
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                effectMarker.remove()
                // pulseMarker is cleared only if it still holds this marker, so a newer pulse that
                // replaced it is left alone.
                if (pulseMarker.value == effectMarker) pulseMarker.value = null
            }
        })
        start()
    }
    pulseAnimator.value = animator
}

/** Stop tracking, set manual dot, auto-restart after 30s. */
internal fun pauseTracking(
    scope: kotlinx.coroutines.CoroutineScope,
    mapState: MutableState<AMap?>,
    context: Context,
    trackingJobState: MutableState<kotlinx.coroutines.Job?>
) {
    mapState.value?.let { map ->
        val style = MyLocationStyle()
        // Type 0 shows the dot without moving the camera, with a 2000 ms interval.
        style.myLocationType(0)
        style.interval(2000)
        style.myLocationIcon(createCircleDotIcon(context))
        map.setMyLocationStyle(style)
    }
    // Any pending restart is cancelled so only one timer runs. The new job resumes following after
    // 30,000 ms unless locateOnClick cancels it first.
    trackingJobState.value?.cancel()
    trackingJobState.value = scope.launch {
        delay(30_000)
        mapState.value?.let { map -> locateAndFollow(context, map) }
    }
}

/** Start following, then center on the user and move the dot marker there. */
internal fun requestLocate(
    context: Context,
    lastLocationState: MutableState<Location?>,
    markerState: MutableState<Marker?>,
    scope: kotlinx.coroutines.CoroutineScope,
    map: AMap
) {
    locateAndFollow(context, map)
    // The last fix from the location feed is preferred, then the map's own location.
    val loc = lastLocationState.value ?: map.myLocation
    if (loc != null) {
        centerOnLocation(map, loc)
        val marker = markerState.value
        if (marker != null) {
            val (gLat, gLng) = wgs84ToGcj02(loc.latitude, loc.longitude)
            // The dot marker is moved to the converted GCJ-02 point and made visible if it was
            // hidden.
            marker.position = LatLng(gLat, gLng)
            if (!marker.isVisible) marker.isVisible = true
        }
    } else {
        // With no fix at all, the camera falls back to the newest system last-known location.
        centerOnLastKnownLocation(scope, context, map)
    }
}

internal fun locateOnClick(
    context: Context,
    requestPermission: ManagedActivityResultLauncher<String, Boolean>,
    mapState: MutableState<AMap?>,
    trackingJobState: MutableState<kotlinx.coroutines.Job?>,
    lastLocationState: MutableState<Location?>,
    markerState: MutableState<Marker?>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    // When the map is null, a click does nothing.
    mapState.value?.let { map ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The pending 30 s restart is dropped because following resumes right away.
            trackingJobState.value?.cancel()
            trackingJobState.value = null
            requestLocate(context, lastLocationState, markerState, scope, map)
        } else {
            // Only the permission request is made here. Locating waits for another click or for
            // whatever handles the result.
            requestPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}

/** Shows "just now", "2m ago", etc., or a date for older times; returns the input if it can't be parsed. */
fun relativeTimeString(iso: String): String {
    val date = try {
        // This first parses an ISO-8601 instant with a zone. Otherwise it reads the first 19
        // characters as a local date-time, and any text that still fails comes back unchanged.
        Date.from(Instant.parse(iso))
    } catch (_: Exception) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getDefault()
            sdf.parse(iso.take(19)) ?: return iso
        } catch (_: Exception) { return iso }
    }
    return try {
        // The age is measured in seconds. 150 gives "2" plus m_ago, and 7200 gives "2" plus h_ago.
        // A time in the future gives a negative value and shows as just_now.
        val diff = ((System.currentTimeMillis() - date.time) / 1000).toInt()
        when {
            diff < 60 -> t("just_now")
            diff < 3600 -> "${diff / 60} ${t("m_ago")}"
            diff < 86400 -> "${diff / 3600} ${t("h_ago")}"
            else -> {
                // Anything a day or older is shown as month/day and time in the device's time
                // zone.
                val sdf = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
                sdf.timeZone = TimeZone.getDefault()
                sdf.format(date)
            }
        }
    } catch (_: Exception) { iso }
}

/** Client-side distance using last geocoded coords (Haversine). */
fun distanceText(appState: AppState, loc: ApiService.DeviceLocation?): String? {
    // With either device coordinate missing, there is no distance.
    loc?.lastLat ?: return null
    loc?.lastLng ?: return null
    val deviceLat = loc.lastLat!!
    val deviceLng = loc.lastLng!!
    val myLat = appState.lastGeocodedLat
    val myLng = appState.lastGeocodedLng
    // (0, 0) is treated as having no user location yet.
    if (myLat == 0.0 && myLng == 0.0) return null
    val R = 6371000.0
    val dLat = Math.toRadians(deviceLat - myLat)
    val dLon = Math.toRadians(deviceLng - myLng)
    // This is the haversine formula with the mean Earth radius in metres, so distM is the
    // great-circle distance.
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(myLat)) * Math.cos(Math.toRadians(deviceLat)) *
        Math.sin(dLon / 2) * Math.sin(dLon / 2)
    val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    val distM = R * c
    // Under 300 m this gives near_you. Otherwise kilometres go into the distance_km format, for
    // example 1500 m becomes 1.5.
    return if (distM < 300) t("near_you") else String.format(t("distance_km"), distM / 1000)
}

// ── Locate Button ────────────────────────────────────────────────

@Composable
internal fun LocateButton(
    isDark: Boolean,
    onClick: () -> Unit
) {
    // This is a 44 dp circular button with a soft shadow, a 90% opaque fill that follows the
    // theme, and a faint white gradient border.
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

/** Selects a device (null clears the selection) and redraws the old and new pin. */
internal fun selectDevice(
    selectedDeviceId: MutableState<String?>,
    appState: AppState,
    labeledDevIds: MutableState<Set<String>>,
    context: Context,
    isDark: Boolean,
    deviceMarkers: MutableState<Map<String, Marker>>,
    deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    aMap: MutableState<AMap?>,
    pulseAnimator: MutableState<android.animation.ValueAnimator?>,
    pulseMarker: MutableState<Marker?>,
    deviceId: String?,
    tracked: Boolean = true,
) {
    // The previous id is captured before it is overwritten. The new value must be set first,
    // because refreshPinSelection reads it when deciding emphasis for both the old pin and the new
    // one.
    val previous = selectedDeviceId.value
    selectedDeviceId.value = deviceId
    refreshPinSelection(appState, labeledDevIds, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, onlineBitmap, offlineBitmap, previous)
    refreshPinSelection(appState, labeledDevIds, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, onlineBitmap, offlineBitmap, deviceId)
    // An untracked selection pulses later, once its camera move is done.
    if (deviceId != null && tracked) playSelectionPulse(context, deviceMarkers, appState, aMap, pulseAnimator, pulseMarker, deviceId)
}

/** Selects the tapped pin's device and shows its label for five seconds. */
internal fun onDeviceMarkerClick(
    appState: AppState,
    scope: CoroutineScope,
    markerDevIds: MutableState<Map<String, String>>,
    selectedDeviceId: MutableState<String?>,
    labeledDevIds: MutableState<Set<String>>,
    context: Context,
    isDark: Boolean,
    deviceMarkers: MutableState<Map<String, Marker>>,
    deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    onlineBitmap: MutableState<Bitmap?>,
    offlineBitmap: MutableState<Bitmap?>,
    aMap: MutableState<AMap?>,
    pulseAnimator: MutableState<android.animation.ValueAnimator?>,
    pulseMarker: MutableState<Marker?>,
    labelHideJob: MutableState<Job?>,
    marker: Marker,
): Boolean {
    // A marker missing from the map gets no selection, yet the click still returns true.
    val pinDeviceId = markerDevIds.value[marker.id] ?: return true
    // A serial-keyed pin is turned into the app's device id for selection, while labels below keep
    // using the pin key.
    val deviceId = appState.devices.find { it.serialNumber == pinDeviceId || it.id == pinDeviceId }?.id ?: pinDeviceId
    selectDevice(selectedDeviceId, appState, labeledDevIds, context, isDark, deviceMarkers, deviceLocations, onlineBitmap, offlineBitmap, aMap, pulseAnimator, pulseMarker, deviceId)
    // The pending hide is cancelled before the new label is shown, so an older timer cannot hide
    // it. The new job replaces it.
    labelHideJob.value?.cancel()
    hideAllPinLabels(labeledDevIds, appState, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, onlineBitmap, offlineBitmap)
    setPinLabel(appState, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, onlineBitmap, offlineBitmap, labeledDevIds, pinDeviceId, true)
    labelHideJob.value = scope.launch {
        setPinLabelAfterDelay(appState, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, onlineBitmap, offlineBitmap, labeledDevIds, pinDeviceId)
    }
    return true
}

/** Looks up an address for every located device, keyed by its deviceId. */
internal fun resolveAddresses(
    scope: CoroutineScope,
    resolvedAddresses: MutableState<Map<String, String>>,
    context: Context,
    appState: AppState,
    locations: List<ApiService.DeviceLocation>,
) {
    scope.launch {
        val found = withContext(Dispatchers.IO) {
            // Geocoding runs on the IO dispatcher. Locations without coordinates, or whose lookup
            // fails or finds nothing, are skipped.
            val geocoder = Geocoder(context, Locale.getDefault())
            locations.mapNotNull { loc ->
                val lat = loc.lastLat ?: return@mapNotNull null
                val lng = loc.lastLng ?: return@mapNotNull null
                val address = try { reverseLookupAddresses(geocoder, lat, lng)?.firstOrNull() } catch (_: Exception) { null }
                    ?: return@mapNotNull null
                // The first address line is preferred. Otherwise sub-locality and locality are
                // joined by a space.
                val text = address.getAddressLine(0) ?: listOfNotNull(address.subLocality, address.locality).joinToString(" ")
                loc.deviceId to text
            }.toMap()
        }
        // Results are merged into the existing map, so other devices' addresses are kept and
        // repeated ids are overwritten.
        resolvedAddresses.value = resolvedAddresses.value + found
    }
}

/** Uploads a device's location; a failure is ignored. */
internal suspend fun syncDeviceLocation(deviceId: String, lat: Double, lng: Double, address: String?) {
    // Any exception from the upload is swallowed, so callers never see a failure.
    try { ApiService.uploadDeviceLocation(deviceId, lat, lng, address) } catch (_: Exception) {}
}

/** Shows the user's dot with the camera following it. */
internal fun locateAndFollow(context: Context, map: AMap) {
    val style = MyLocationStyle()
    // Type 2 follows the user; pauseTracking's type 0 only shows the dot.
    style.myLocationType(2)
    style.interval(2000)
    style.myLocationIcon(createCircleDotIcon(context))
    map.setMyLocationStyle(style)
}

/** Moves the camera to a WGS-84 location, converted to the map's GCJ-02. */
internal fun centerOnLocation(map: AMap, loc: Location) {
    val (lat, lng) = wgs84ToGcj02(loc.latitude, loc.longitude)
    map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
}

internal fun centerOnLastKnownLocation(scope: CoroutineScope, context: Context, map: AMap) {
    // Without fine location permission this does nothing.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // The newest fix across all enabled providers is used. If there is none, it returns.
    val loc = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: return
    centerOnLocation(map, loc)
}

/**
 * Feeds system location fixes to the map: the halo follows the user, the first fix centres the
 * camera, and each move of about 100 m is geocoded, saved and uploaded with the online devices.
 */
internal fun startLocationFeed(
    context: Context,
    mapLocListenerState: MutableState<LocationSource.OnLocationChangedListener?>,
    sysLocListenerState: MutableState<LocationListener?>,
    lastFedLocState: MutableState<Location?>,
    haloMarkerState: MutableState<Marker?>,
    centeredOnceState: MutableState<Boolean>,
    lastGeocodeLatState: MutableDoubleState,
    lastGeocodeLngState: MutableDoubleState,
    scope: CoroutineScope,
    appState: AppState,
    bleDevices: List<DeviceModel>,
    map: AMap,
) {
    // Any earlier listener is removed first, so only one listener is ever registered.
    stopLocationFeed(sysLocListenerState, context)
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = LocationListener { loc ->
        lastFedLocState.value = loc
        // The fix is forwarded to the map's location source listener, if the map has set one.
        mapLocListenerState.value?.onLocationChanged(loc)
        val (gLat, gLng) = wgs84ToGcj02(loc.latitude, loc.longitude)
        haloMarkerState.value?.let { halo ->
            halo.position = LatLng(gLat, gLng)
            halo.isVisible = true
            // The halo animation is started only if it has not started yet.
            if (haloAnimator?.isStarted == false) haloAnimator?.start()
        }
        // Only the first fix centres the camera, so later fixes do not pull the view away from the
        // user.
        if (!centeredOnceState.value) {
            centerOnLocation(map, loc)
            centeredOnceState.value = true
        }
        // The threshold is 0.001 degrees, about 111 m of latitude. A move of 0.0005 degrees in
        // both axes triggers no lookup.
        if (abs(loc.latitude - lastGeocodeLatState.doubleValue) > 0.001 || abs(loc.longitude - lastGeocodeLngState.doubleValue) > 0.001) {
            lastGeocodeLatState.doubleValue = loc.latitude
            lastGeocodeLngState.doubleValue = loc.longitude
            val wLat = loc.latitude
            val wLng = loc.longitude
            // The address is saved with empty city, district and address strings when geocoding
            // fails. The upload then includes the devices passed in.
            scope.launch {
                val address = withContext(Dispatchers.IO) {
                    try { reverseLookupAddresses(Geocoder(context, Locale.getDefault()), wLat, wLng)?.firstOrNull() } catch (_: Exception) { null }
                }
                val city = address?.locality ?: ""
                val district = address?.subLocality ?: ""
                appState.saveLocation(city, district, wLat, wLng, address?.getAddressLine(0) ?: "")
                reverseGeocodeUpload(wLat, wLng, city, district, bleDevices, appState.locationFullAddress)
            }
        }
    }
    sysLocListenerState.value = listener
    // Both GPS and network fixes are requested every 2000 ms with no minimum distance, delivered
    // on the main looper. Disabled providers are skipped, and exceptions such as a missing
    // permission are ignored.
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        try {
            if (lm.isProviderEnabled(provider)) lm.requestLocationUpdates(provider, 2000L, 0f, listener, Looper.getMainLooper())
        } catch (_: Exception) {}
    }
}

@Suppress("UNCHECKED_CAST")
internal fun stopLocationFeed(sysLocListenerState: MutableState<out Any?>, context: Context) {
    // Any state type is accepted, but the function acts only when it holds a LocationListener. It
    // then unregisters that listener and clears the state.
    val listener = sysLocListenerState.value as? LocationListener ?: return
    (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
    (sysLocListenerState as MutableState<Any?>).value = null
}
