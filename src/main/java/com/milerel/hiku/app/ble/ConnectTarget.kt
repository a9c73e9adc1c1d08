/*
 * Describes one BLE connection attempt, with remainingAlternatives holding further targets to fall
 * back on.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothDevice

internal data class ConnectTarget(
    val device: BluetoothDevice,
    val addressType: Int?,
    val source: String,
    val serial: String? = null,
    val name: String? = null,
    val autoConnect: Boolean = false,
    val remainingAlternatives: List<ConnectTarget>? = null,
    val backgroundReconnect: Boolean = false,
) {
    /**
     * Formats as address/typeName(source), where addressTypeName turns the nullable address type
     * into text.
     */
    val label: String
        get() = "${device.address}/${addressTypeName(addressType)}($source)"
}
