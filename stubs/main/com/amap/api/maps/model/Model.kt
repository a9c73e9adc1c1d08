// Stand-in for AMap's 3D map SDK (com.amap.api.maps.model: LatLng, CameraPosition, Marker,
// MarkerOptions, BitmapDescriptor, BitmapDescriptorFactory, MyLocationStyle; the served 3dmap lacks
// calls the app makes and draws natively): the members the app calls, as plain state.
package com.amap.api.maps.model

import android.graphics.Bitmap
import com.amap.api.maps.AMap

/**
 * Map model types as plain values; a Marker made by AMap.addMarker sits in that map's list until
 * remove takes it out.
 */
data class LatLng(val latitude: Double, val longitude: Double)

/**
 * Holds only target and zoom, unlike AMap's CameraPosition, which also carries tilt and bearing.
 */
data class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor internal constructor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    @JvmStatic fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    var position: LatLng? = null; private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var zIndex = 0f; private set
    var anchorU = 0.5f; private set
    var anchorV = 1f; private set
    var visible = true; private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun visible(visible: Boolean) = apply { this.visible = visible }
}

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    val id: String = "Marker${nextId++}"
    var position: LatLng = options.position ?: LatLng(0.0, 0.0)
    var isVisible: Boolean = options.visible
    val title: String? = options.title
    private var currentIcon: BitmapDescriptor? = options.icon
    private var currentZIndex: Float = options.zIndex
    private var currentAnchor = options.anchorU to options.anchorV
    val icon: BitmapDescriptor? get() = currentIcon
    val zIndex: Float get() = currentZIndex
    val anchor: Pair<Float, Float> get() = currentAnchor

    fun setIcon(icon: BitmapDescriptor?) { currentIcon = icon }
    fun setZIndex(zIndex: Float) { currentZIndex = zIndex }
    fun setAnchor(u: Float, v: Float) { currentAnchor = u to v }
    fun remove() { map.markers.remove(this) }

    private companion object { var nextId = 1 }
}

class MyLocationStyle {
    var type = 0; private set
    var intervalMs = 0L; private set
    var icon: BitmapDescriptor? = null; private set

    fun myLocationType(type: Int) = apply { this.type = type }
    fun interval(interval: Long) = apply { intervalMs = interval }
    fun myLocationIcon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}
