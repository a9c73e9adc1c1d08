/*
 * GATT identifiers in the Bluetooth base UUID form, differing only in the 16-bit short value: a
 * custom FFF0 service with command, status and audio characteristics, the standard Device
 * Information service with manufacturer, serial, model and firmware revision strings, and the
 * Client Characteristic Configuration descriptor.
 */
package com.milerel.hiku.app.ble

import java.util.UUID

object BleUUID {
    val SERVICE:            UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")
    val CHAR_COMMAND:       UUID = UUID.fromString("0000FFF5-0000-1000-8000-00805F9B34FB")
    val CHAR_STATUS:        UUID = UUID.fromString("0000FFF7-0000-1000-8000-00805F9B34FB")
    val CHAR_AUDIO:         UUID = UUID.fromString("0000FFF8-0000-1000-8000-00805F9B34FB")
    val DEVICE_INFO_SVC:    UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
    val CHAR_MANUFACTURER:  UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")
    val CHAR_SERIAL:        UUID = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB")
    val CHAR_MODEL:         UUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB")
    val CHAR_FIRMWARE_REV:  UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")
    val CLIENT_CONFIG:      UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
}
