/*
 * BLE link states are idle, connecting, connected or failed, and every non-idle state carries the
 * device name.
 */
package com.milerel.hiku.app.ble

sealed class BleConnectionState {
    object Idle : BleConnectionState()
    data class Connecting(val deviceName: String) : BleConnectionState()
    data class Connected(val deviceName: String) : BleConnectionState()
    data class Failed(val deviceName: String, val reason: String? = null) : BleConnectionState()
}
