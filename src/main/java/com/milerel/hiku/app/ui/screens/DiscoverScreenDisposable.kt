/*
 * Registers a lifecycle observer that drives the map view on resume and pause, and returns a
 * disposal result that undoes the setup when the effect leaves composition. On dispose, the
 * observer is removed, the location feed is stopped, the selection pulse is cancelled, and the map
 * view is paused and detached. All the shared Compose state is then cleared to null.
 */
package com.milerel.hiku.app.ui.screens

import android.animation.ValueAnimator
import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker

/**
 * Holds the composition's state holders as Any? so one class can clear them all; it only casts
 * values when reading and only writes null.
 */
private class DiscoverScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val sysLocListener: MutableState<Any?>,
    private val context: Context,
    private val selectionPulseAnimator: MutableState<Any?>,
    private val selectionPulseMarker: MutableState<Any?>,
    private val mapViewRef: MutableState<Any?>,
    private val aMap: MutableState<Any?>,
    private val haloMarker: MutableState<Any?>,
) : DisposableEffectResult {
    /**
     * Order matters: the observer is removed first so no later resume or pause reaches a map view
     * that is being torn down.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopLocationFeed(sysLocListener, context)
        
        (selectionPulseAnimator.value as ValueAnimator?)?.cancel()
        // The animator is cancelled before the pulse marker is removed, so no frame updates a
        // marker that is gone.
        selectionPulseAnimator.value = null
        (selectionPulseMarker.value as Marker?)?.remove()
        selectionPulseMarker.value = null
        
        val mv = mapViewRef.value as MapView?
        if (mv != null) {
            // A failure while pausing is ignored so that detaching and clearing still run.
            try { mv.onPause() } catch (_: Exception) {}
            (mv.parent as? ViewGroup)?.removeView(mv)
        }
        // Clearing these lets later code see null and skip map, marker and halo work after
        // teardown.
        mapViewRef.value = null
        aMap.value = null
        haloMarker.value = null
    }
}

/** Forwards the host's resume and pause to the map view; the returned result tears the map down. */
@Suppress("UNCHECKED_CAST")
internal fun mapLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    mapView: MutableState<MapView?>,
    sysLocListener: MutableState<out Any?>,
    context: Context,
    selectionPulseAnimator: MutableState<ValueAnimator?>,
    selectionPulseMarker: MutableState<Marker?>,
    aMap: MutableState<AMap?>,
    haloMarker: MutableState<Marker?>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> mapView.value?.onResume()
            Lifecycle.Event.ON_PAUSE -> mapView.value?.onPause()
            else -> {}
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The unchecked casts only widen the type, and dispose stores nothing but null, which fits
    // every original type.
    return DiscoverScreenDisposable(
        lifecycleOwner, observer, sysLocListener as MutableState<Any?>, context,
        selectionPulseAnimator as MutableState<Any?>, selectionPulseMarker as MutableState<Any?>,
        mapView as MutableState<Any?>, aMap as MutableState<Any?>, haloMarker as MutableState<Any?>,
    )
}

