package com.milerel.hiku.app.ui.components

/** Product-specific rendering helpers derived from serial prefixes. */
internal object DeviceProductIdentity {
    fun isX01(serialNumber: String?, fallbackIdentifier: String? = null): Boolean =
        listOfNotNull(serialNumber, fallbackIdentifier)
            .map { it.trim().uppercase() }
            .any { it.startsWith("X01") }
}
