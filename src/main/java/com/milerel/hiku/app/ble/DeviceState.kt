/*
 * Immutable snapshot of one device state; the data class supplies equality and copy, and the last
 * four fields have defaults, so callers may omit them.
 */
package com.milerel.hiku.app.ble

data class DeviceState(
    val mode: Int, val speed: Int, val brightness: Int,
    val length: Int, val r: Int, val g: Int, val b: Int,
    val direction: Int, val power: Int, val ledCount: Int,
    val chMapR: Int, val chMapG: Int, val chMapB: Int,
    val favIdx: Int, val favCycling: Int,
    val hazardActive: Int = 0,
    val pppRole: Int      = 0,
    val mountCalibState: Int = 0,
    val brakeEnabled: Boolean = true,
)
