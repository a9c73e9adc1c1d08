package com.milerel.hiku.app.ble

import kotlin.math.round

object LocationManager {
    /** Rounds to four decimals (about 11 m of latitude). */
    fun roundCoords(lat: Double, lng: Double): Pair<Double, Double> =
        round(lat * 10_000.0) / 10_000.0 to round(lng * 10_000.0) / 10_000.0
}
