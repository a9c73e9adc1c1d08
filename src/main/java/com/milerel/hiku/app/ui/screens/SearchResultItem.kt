/*
 * Tags a scanned device as either a normal or a bootloader result, each with a prefixed string
 * key.
 */
package com.milerel.hiku.app.ui.screens

import com.milerel.hiku.app.ble.ScannedDevice

internal sealed interface SearchResultItem {
    val key: String

    data class Device(val value: ScannedDevice) : SearchResultItem {
        override val key: String = "device-${value.id}-${value.bleUuid}"
    }

    data class Bootloader(val value: ScannedDevice) : SearchResultItem {
        /**
         * Uses the device address rather than bleUuid, and the prefix keeps this key distinct from
         * a Device key for the same id.
         */
        override val key: String = "bootloader-${value.id}-${value.device.address}"
    }
}
