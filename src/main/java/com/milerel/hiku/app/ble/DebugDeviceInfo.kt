/*
 * Plain value holder for a device's serial, MAC, model and firmware.
 */
package com.milerel.hiku.app.ble

data class DebugDeviceInfo(
    val serial: String,
    val mac: String,
    val model: String,
    val firmware: String,
)
