/*
 * Immutable snapshot of one device's identity, connection flags and hardware details, with a
 * status dot that is derived again from the connection flag and power state on every read.
 */
package com.milerel.hiku.app

data class DeviceModel(
    val id: String,
    val name: String,
    val battery: Int,
    val isCharging: Boolean = false,
    val isOnline: Boolean = false,
    val connectType: ConnectType = ConnectType.BLE,
    val isConnected: Boolean = false,
    val isReady: Boolean = false,
    val isConnecting: Boolean = false,
    val isReachable: Boolean = false,
    val powerState: Int = -1,
    val isShutdown: Boolean = false,
    val serialNumber: String = "",
    val bleUuid: String = "",
    val modelNumber: String = "",
    val manufacturerName: String = "",
    val ledCount: Int = 48,
    val firmwareUpdatedAt: String? = null,
    val firmwareUpdateOperationId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val isOTABootloader: Boolean = false
) {
    val statusDot: StatusDot
        get() = when {
            // Rules run in order, so a disconnected device shows OFFLINE whatever its powerState,
            // and a connected device keeping the default powerState of -1 falls through to
            // CONNECTED.
            !isConnected -> StatusDot.OFFLINE
            powerState == 2 -> StatusDot.SLEEPING
            powerState == 0 -> StatusDot.SHUTDOWN
            else -> StatusDot.CONNECTED
        }
}
