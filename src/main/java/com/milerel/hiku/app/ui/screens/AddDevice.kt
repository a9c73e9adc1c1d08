/*
 * Registers a device with the backend through ApiService, building the request from a
 * DeviceModel's fields.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.network.ApiService

suspend fun addDeviceFromModel(model: DeviceModel) {
    try {
        // A blank serial number or BLE UUID is sent as null, and model.name fills both name
        // fields.
        ApiService.addDevice(
            deviceId = model.id,
            serialNumber = model.serialNumber?.takeIf { it.isNotBlank() },
            nameEn = model.name,
            name = model.name,
            ledCount = model.ledCount,
            bleUuid = model.bleUuid.takeIf { it.isNotBlank() }
        )
    } catch (e: Exception) {
    }
}
