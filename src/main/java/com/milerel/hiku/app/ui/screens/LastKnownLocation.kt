/*
 * Returns the most recent last-known fix from enabled providers, or null.
 */
package com.milerel.hiku.app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

@SuppressLint("MissingPermission")
private fun Context.lastKnownLocation(): Location? = try {
    // A missing location service yields null, as does any exception.
    val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // A provider whose lookup fails is skipped; if no fixes remain, maxByOrNull returns null.
    lm.allProviders
        .filter { lm.isProviderEnabled(it) }
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
} catch (_: Exception) { null }
