/*
 * Builds the click handler for a device entry on the map screen. It selects the device, pauses
 * tracking, then moves the camera to a position and briefly shows that device's pin label. For
 * connected devices, the position comes from appState's last geocoded coordinates, which are also
 * written into the local location list and uploaded in the background. Disconnected devices reuse
 * their last stored coordinates from that list. The mutable states passed in are shared with the
 * rest of the screen, and labelHideJob holds the running camera-and-label sequence so that a newer
 * selection can cancel it.
 */
package com.milerel.hiku.app.ui.screens

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.MutableState

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.device.wgs84ToGcj02
import com.milerel.hiku.app.network.ApiService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 选中设备：飞到最新位置 */
    private class DeviceSelectAction(
        private val device: DeviceModel,
        private val isOnline: Boolean,
        private val appState: AppState,
        private val dScope: CoroutineScope,
        private val selectedDeviceId: MutableState<String?>,
        private val labeledDevIds: MutableState<Set<String>>,
        private val context: Context,
        private val isDark: Boolean,
        private val deviceMarkers: MutableState<Map<String, Marker>>,
        private val deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
        private val x01MarkerProduct: MutableState<Bitmap?>,
        private val x01OfflineMarkerProduct: MutableState<Bitmap?>,
        private val aMap: MutableState<AMap?>,
        private val selectionPulseAnimator: MutableState<ValueAnimator?>,
        private val selectionPulseMarker: MutableState<Marker?>,
        private val resumeTrackingJob: MutableState<Job?>,
        private val labelHideJob: MutableState<Job?>,
    ) : () -> Unit {
        override fun invoke() {
            // Selection and the tracking pause run first, before any position lookup, so they
            // happen even when no coordinates are found below.
            selectDevice(selectedDeviceId, appState, labeledDevIds, context, isDark, deviceMarkers, deviceLocations, x01MarkerProduct, x01OfflineMarkerProduct,
                aMap, selectionPulseAnimator, selectionPulseMarker, device.id, tracked = false)
            pauseTracking(dScope, aMap, context, resumeTrackingJob)
            // uid 优先用 serialNumber，为空时用 id
            val uid = device.serialNumber.ifBlank { device.id }
            if (isOnline) {
                // The shown position comes from appState, not from the location list. The address
                // prefers the full address, falls back to the city, and is null when both are
                // blank.
                val lat = appState.lastGeocodedLat
                val lng = appState.lastGeocodedLng
                val address = appState.locationFullAddress.ifBlank { null } ?: appState.locationCity.ifBlank { null }
                // 乐观更新本地列表中该设备的经纬度/地址
                deviceLocations.value = deviceLocations.value.map { loc ->
                    if (loc.deviceId == uid) loc.copy(lastLat = lat, lastLng = lng, lastCity = address) else loc
                }
                // The map is moved with these coordinates directly rather than by reading them
                // back from the list.
                showMarkerThenHide(dScope, aMap, labelHideJob, labeledDevIds, appState, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, x01MarkerProduct, x01OfflineMarkerProduct, selectionPulseAnimator, selectionPulseMarker, lat, lng, uid)
                // 异步上传设备位置，失败时忽略
                dScope.launch {
                    try {
                        ApiService.uploadDeviceLocation(uid, lat, lng, address)
                    } catch (e: Exception) {
                    }
                }
            } else {
                // Entries may be keyed by either the serial number or the id, so both are tried
                // and the first match wins.
                val d = deviceLocations.value.firstOrNull { it.deviceId == device.serialNumber || it.deviceId == device.id }
                val lat = d?.lastLat
                val lng = d?.lastLng
                // Without both stored coordinates the camera stays put, but the device is still
                // selected and tracking is still paused.
                if (lat != null && lng != null) {
                    showMarkerThenHide(dScope, aMap, labelHideJob, labeledDevIds, appState, context, isDark, deviceMarkers, deviceLocations, selectedDeviceId, x01MarkerProduct, x01OfflineMarkerProduct, selectionPulseAnimator, selectionPulseMarker, lat, lng, uid)
                }
            }
        }

        private fun showMarkerThenHide(scope: CoroutineScope, amap: MutableState<AMap?>, labelJob: MutableState<Job?>, labeled: MutableState<Set<String>>, appState: AppState,
                          context: Context, isDark: Boolean, markers: MutableState<Map<String, Marker>>, devices: MutableState<List<ApiService.DeviceLocation>>,
                          selected: MutableState<String?>, x01pic: MutableState<Bitmap?>, offlineX01pic: MutableState<Bitmap?>,
                          pulseAni: MutableState<ValueAnimator?>, pulseMarker: MutableState<Marker?>,
                          lat: Double, lng: Double, devId: String) {
            Log.d("BLE", "showMarkerThenHide dev=$devId lat=$lat lng=$lng")
            // WGS-84 转 GCJ-02
            val (gcjLat, gcjLng) = wgs84ToGcj02(lat, lng)
            // Coordinates are converted before this check. When no map exists yet, nothing else
            // happens, and the previous label job is not cancelled.
            val map = amap.value ?: return
            val camPos = LatLng(gcjLat, gcjLng)
            // Cancelling the earlier sequence stops its pending label show or hide from acting
            // after this new selection has hidden all labels.
            labelJob.value?.cancel()
            hideAllPinLabels(labeled, appState, context, isDark, markers, devices, selected, x01pic, offlineX01pic)
            // Storing the job lets the next call cancel this sequence during any of its delays.
            labelJob.value = scope.launch {
                map.animateCamera(CameraUpdateFactory.newLatLng(camPos))
                // The delays space out the pan, the zoom and the pulse so each camera move has
                // time to play.
                delay(420)
                // Zooms in two levels, clamped to 17..19: zoom 14 gives 17, zoom 16 gives 18, and
                // zoom 18.5 gives 19.
                val nextZoom = (map.cameraPosition.zoom + 2f).coerceAtLeast(17f).coerceAtMost(19f)
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(camPos, nextZoom))
                delay(480)
                playSelectionPulse(context, markers, appState, amap, pulseAni, pulseMarker, devId)
                setPinLabel(appState, context, isDark, markers, devices, selected, x01pic, offlineX01pic, labeled, devId, show = true)
                // The label stays up for five seconds; if the job is cancelled during this wait,
                // the hide below is skipped.
                delay(5000)
                setPinLabel(appState, context, isDark, markers, devices, selected, x01pic, offlineX01pic, labeled, devId, show = false)
            }
        }

    }

/**
 * Wraps the private action class so callers get a plain () -> Unit click handler; isConnected
 * becomes the class's isOnline flag.
 */
internal fun deviceClickAction(
    device: DeviceModel,
    isConnected: Boolean,
    appState: AppState,
    dScope: CoroutineScope,
    selectedDeviceId: MutableState<String?>,
    labeledDevIds: MutableState<Set<String>>,
    context: Context,
    isDark: Boolean,
    deviceMarkers: MutableState<Map<String, Marker>>,
    deviceLocations: MutableState<List<ApiService.DeviceLocation>>,
    x01MarkerProduct: MutableState<Bitmap?>,
    x01OfflineMarkerProduct: MutableState<Bitmap?>,
    aMap: MutableState<AMap?>,
    selectionPulseAnimator: MutableState<ValueAnimator?>,
    selectionPulseMarker: MutableState<Marker?>,
    resumeTrackingJob: MutableState<Job?>,
    labelHideJob: MutableState<Job?>,
): () -> Unit = DeviceSelectAction(
    device, isConnected, appState, dScope, selectedDeviceId, labeledDevIds, context, isDark, deviceMarkers,
    deviceLocations, x01MarkerProduct, x01OfflineMarkerProduct, aMap, selectionPulseAnimator, selectionPulseMarker,
    resumeTrackingJob, labelHideJob,
)
