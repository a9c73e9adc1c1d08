/*
 * A device name with optional serial and BLE UUID, private to this file.
 */
package com.milerel.hiku.app.ble

private data class PendingScanConnect(
    val name: String,
    val serialNumber: String?,
    val bleUuid: String?
)
