/*
 * The two transports a device connection can use: Bluetooth LE or Wi-Fi.
 */
package com.milerel.hiku.app

enum class ConnectType { BLE, WIFI }
