/*
 * Enumerates five session phases, from connecting through ready to disconnected.
 */
package com.milerel.hiku.app.ble

enum class GattSessionPhase {
    CONNECTING,
    DISCOVERING,
    SUBSCRIBING,
    READY,
    DISCONNECTED
}
