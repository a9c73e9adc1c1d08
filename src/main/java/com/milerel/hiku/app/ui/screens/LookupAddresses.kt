/*
 * Makes a synchronous Geocoder lookup that asks for at most one address near the coordinates.
 */
package com.milerel.hiku.app.ui.screens

import android.location.Address
import android.location.Geocoder

@Suppress("DEPRECATION")
private fun lookupAddresses(
    geocoder: Geocoder,
    lat: Double,
    lng: Double,
): List<Address>? = geocoder.getFromLocation(lat, lng, 1)
