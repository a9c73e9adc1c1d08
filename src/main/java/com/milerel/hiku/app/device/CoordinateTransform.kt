/*
 * Converts a GPS point to GCJ-02 with a fixed offset formula. Two series in the point's distance
 * from 105°E, 35°N give raw offsets, and these are scaled to degrees at the point's latitude and
 * added to it.
 */
package com.milerel.hiku.app.device

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** WGS-84 (GPS) to GCJ-02 (the map's datum); points outside China are returned unchanged. */
fun wgs84ToGcj02(lat: Double, lng: Double): Pair<Double, Double> {
    // This is a rough bounding box, not a border test: any point inside it is shifted.
    if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return Pair(lat, lng)
    val a = 6378245.0
    val ee = 0.00669342162296594323
    // x and y are degrees east of 105° and north of 35°, and both series below depend only on
    // them.
    val x = lng - 105.0
    val y = lat - 35.0
    var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
        (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
        (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
        (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
    var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
        (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
        (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
        (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
    val radLat = lat / 180.0 * PI
    val magic = 1 - ee * sin(radLat) * sin(radLat)
    val sqrtMagic = sqrt(magic)
    // Divides by the meridian and prime-vertical radii of curvature at this latitude to turn the
    // raw offsets into degrees. The cos(radLat) factor makes a longitude degree narrower towards
    // the poles.
    dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * PI)
    dLng = dLng * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
    return Pair(lat + dLat, lng + dLng)
}
