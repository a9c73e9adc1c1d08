/*
 * Wraps the deprecated blocking Geocoder call and asks for at most one address.
 */
package com.milerel.hiku.app.ui.screens

import android.location.Address
import android.location.Geocoder

@Suppress("DEPRECATION")
internal fun reverseLookupAddresses(
    geocoder: Geocoder,
    wLat: Double,
    wLng: Double,
): List<Address>? = geocoder.getFromLocation(wLat, wLng, 1)
