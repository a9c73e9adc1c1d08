// Stand-in for AMap's 3D map SDK (com.amap.api.maps.MapView, AMapOptions, AMap, UiSettings,
// CameraUpdate, CameraUpdateFactory, LocationSource; the served 3dmap lacks calls the app makes and
// draws natively): a plain view holding a map whose markers, camera and listeners are plain state.
package com.amap.api.maps

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.widget.FrameLayout
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle

/**
 * Keeps a map as plain fields: MapView owns one AMap whose camera, markers and listeners are only
 * set or read by calls, and unlike AMap's view nothing is drawn.
 */
class AMapOptions

class MapView(context: Context, options: AMapOptions? = null) : FrameLayout(context) {
    val map: AMap = AMap()

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isMyLocationButtonEnabled = false
    var isCompassEnabled = false
    var isScaleControlsEnabled = false
    var isRotateGesturesEnabled = true
}

class CameraUpdate internal constructor(internal val target: LatLng?, internal val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic fun zoomTo(zoom: Float) = CameraUpdate(null, zoom)
    @JvmStatic fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

interface LocationSource {
    fun interface OnLocationChangedListener {
        fun onLocationChanged(location: Location)
    }
}

class AMap {
    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_NIGHT = 3
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    var mapType = MAP_TYPE_NORMAL
    val uiSettings = UiSettings()
    /** The device position the map knows; null until one is set. */
    var myLocation: Location? = null
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 10f)
        private set
    var myLocationStyle: MyLocationStyle? = null
        private set
    val markers = mutableListOf<Marker>()
    var onMarkerClickListener: OnMarkerClickListener? = null
        private set
    var onMapClickListener: OnMapClickListener? = null
        private set

    /**
     * Jumps at once, unlike AMap, which animates the move; a null target or zoom keeps the current
     * one.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target ?: cameraPosition.target, update.zoom ?: cameraPosition.zoom)
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markers.add(it) }

    fun setMyLocationStyle(style: MyLocationStyle) { myLocationStyle = style }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClickListener = listener }

    fun setOnMapClickListener(listener: OnMapClickListener?) { onMapClickListener = listener }
}
