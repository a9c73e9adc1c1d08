package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothDevice

/**
 * One advertising device from a scan. advertisedAddress is the connect address carried in the
 * manufacturer data, candidateAddresses every usable address to try.
 */
data class ScannedDevice(
    val device: BluetoothDevice,
    val rssi: Int,
    val name: String,
    val serialNumber: String?,
    val advertisedAddress: String?,
    val candidateAddresses: List<String>,
    val manufacturerName: String?,
    val isConnectable: Boolean,
    val addressKnown: Boolean = true,
    val batteryPct: Int = -1,
    val hasGyro: Boolean = true,
) {
    val bleUuid: String get() = advertisedAddress ?: device.address
    val id: String get() = serialNumber ?: bleUuid
    val connectAddresses: List<String> get() = (listOfNotNull(advertisedAddress) + candidateAddresses).distinct()
}
