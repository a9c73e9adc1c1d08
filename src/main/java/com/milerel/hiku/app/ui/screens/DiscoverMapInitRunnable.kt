/*
 * Runs once the map view is ready. It resumes the view, publishes the AMap into Compose state,
 * applies the day or night style and hides the built-in controls. Only on the first run does it
 * zoom in, build the pulsing halo marker and its frame animator, and then set mapInitialized. With
 * fine-location permission it starts the location feed and centres the camera right away, again
 * after 800 ms and, if there is still no fix, after 2500 ms. Device pins are refreshed last on
 * every run, whether or not permission is granted.
 */
package com.milerel.hiku.app.ui.screens

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.util.Log
import android.view.animation.LinearInterpolator

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.network.ApiService

import kotlin.Pair
import kotlin.Triple

import kotlinx.coroutines.CoroutineScope

class DiscoverMapInitRunnable(private val mv: MapView, private val isDark: Boolean, private val ctx: Context, private val aMapState: MutableState<AMap?>, private val haloMarkerState: MutableState<Marker?>, private val context: Context, private val mapLocListenerState: MutableState<LocationSource.OnLocationChangedListener?>, private val sysLocListenerState: MutableState<LocationListener?>, private val lastFedLocState: MutableState<Location?>, private val centeredOnceState: MutableState<Boolean>, private val lastGeocodeLatState: androidx.compose.runtime.MutableDoubleState, private val lastGeocodeLngState: androidx.compose.runtime.MutableDoubleState, private val dScope: CoroutineScope, private val appState: AppState, private val bleDevices: List<DeviceModel>, private val deviceLocationsState: MutableState<List<ApiService.DeviceLocation>>, private val pinItemsState: MutableState<List<Triple<String, Pair<Double, Double>, Pair<Double, Double>>>>, private val selectedDeviceIdState: MutableState<String?>, private val x01MarkerProductState: MutableState<Bitmap?>, private val x01OfflineMarkerProductState: MutableState<Bitmap?>, private val deviceMarkersState: MutableState<Map<String, Marker>>, private val markerDevIdsState: MutableState<Map<String, String>>) : Runnable {
    override fun run() {
        mv.onResume()
        // If the view has no map yet, the method stops here, after onResume, and leaves every
        // state holder unchanged.
        val map = mv.map ?: return
        aMapState.value = map
        map.mapType = if (isDark) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
        val ui = map.uiSettings
        with(ui) {
            isZoomControlsEnabled = false
            isMyLocationButtonEnabled = false
            isCompassEnabled = false
            isScaleControlsEnabled = false
            isRotateGesturesEnabled = false
        }
        // mapInitialized is not a member of this class, so its value outlives each runnable; later
        // runs skip the zoom, the halo set-up and the animator creation.
        if (!mapInitialized) {
            map.animateCamera(CameraUpdateFactory.zoomTo(15f))
        }
        val density = ctx.resources.displayMetrics.density
        if (!mapInitialized) {
            // Pre-rendered halo frames, cycled by the animator below
            if (haloFrames == null) {
                // Builds 21 frames with t running from 0/20 to 20/20, so t steps by 0.05 from 0.0
                // to 1.0. They are built only while haloFrames is still null.
                haloFrames = Array<BitmapDescriptor>(21) { index ->
                    val t = index / 20f
                    BitmapDescriptorFactory.fromBitmap(createHaloFrame(t, density))
                }
            }
            // The halo starts hidden at 0,0 with its centre anchored. Its negative zIndex places
            // it under markers that have a higher zIndex.
            haloMarkerState.value = map.addMarker(MarkerOptions().position(LatLng(0.0, 0.0)).anchor(0.5f, 0.5f).icon(haloFrames!![0]).visible(false).zIndex(-1f))
            // The animator listener reads this copy rather than the Compose state, so frame
            // updates always go to the marker created here.
            cachedHaloMarker = haloMarkerState.value
            // Any earlier animator is cancelled before it is replaced, so two animators never swap
            // icons on the same marker.
            haloAnimator?.cancel()
            haloAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1300L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { va ->
                    val progress = va.animatedValue as Float
                    // Maps progress to a frame index; for example, 0.5 gives frame 10 and 1.0
                    // gives 20. coerceIn keeps the index inside the 21-entry array.
                    val frameIndex = (progress * 20).toInt().coerceIn(0, 20)
                    val marker = cachedHaloMarker
                    marker?.setIcon(haloFrames!![frameIndex])
                }
            }
            mapInitialized = true
        }
        // Without this permission, the location feed and camera centring are skipped, but pins are
        // still updated below.
        val hasLocationPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (hasLocationPermission) {
            startLocationFeed(context, mapLocListenerState, sysLocListenerState, lastFedLocState, haloMarkerState, centeredOnceState, lastGeocodeLatState, lastGeocodeLngState, dScope, appState, bleDevices, map)
            locateAndFollow(context, map)
            // On later runs no new halo marker is made, so the state is restored from the cached
            // marker.
            haloMarkerState.value = cachedHaloMarker
            val cached = lastFedLocState.value
            if (cached != null) {
                centerOnLocation(map, cached)
            }
            centerOnLastKnownLocation(dScope, context, map)
            // After 800 ms the camera is centred again, preferring the fed fix, then the map's own
            // location, then the last known location.
            mv.postDelayed({
                val m = mv.map ?: return@postDelayed
                (lastFedLocState.value ?: m.myLocation)?.let { loc ->
                    centerOnLocation(m, loc)
                } ?: centerOnLastKnownLocation(dScope, context, m)
            }, 800)
            // After 2500 ms, if no fix has arrived yet, a final attempt centres on the last known
            // location.
            mv.postDelayed({
                val m = mv.map ?: return@postDelayed
                if (lastFedLocState.value == null && m.cameraPosition != null) {
                    Log.d("BLE", "discover locate retry: no fix yet")
                    centerOnLastKnownLocation(dScope, context, m)
                }
            }, 2500)
        }
        updateDevicePins(context, appState, isDark, deviceLocationsState, pinItemsState, selectedDeviceIdState, x01MarkerProductState, x01OfflineMarkerProductState, deviceMarkersState, markerDevIdsState, map)
    }
}
