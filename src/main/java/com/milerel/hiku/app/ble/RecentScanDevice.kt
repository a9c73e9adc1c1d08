/*
 * One scan sighting: device, signal strength, name, connectability and timestamp in nanoseconds.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothDevice

internal data class RecentScanDevice(
    val device: BluetoothDevice,
    val rssi: Int,
    val name: String,
    val isConnectable: Boolean,
    val timestampNanos: Long
)
