/*
 * Holds the state of one peripheral address, with no logic beyond two setters. Link handles,
 * timestamps and flags are plain fields, while status, identity and device settings are Compose
 * state, so UI readers recompose when those change. The nested OtaTransport carries a one-way flag
 * that can be cleared but never set again.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * Per-device state holder: GATT handles and timestamps as plain fields, and the
 * UI-observable device status and settings as Compose state.
 */
class DeviceSession(val peripheralAddress: String) {
    var gatt: BluetoothGatt? = null
    var linkConnected = false
    var hasGyro = true
    var lastStatePacketAt = 0L
    var commandChar: BluetoothGattCharacteristic? = null
    var audioChar: BluetoothGattCharacteristic? = null
    /**
     * Volatile makes a write from one thread visible to reads on other threads; the other plain
     * fields here give no such guarantee.
     */
    @Volatile var lastAudioWriteAt = 0L
    var lastHomeStateAtMs: Long = 0L
    internal var operations: GattOperationQueue? = null
    var discoveryStarted = false
    var pendingNotification: UUID? = null
    var ledCountReportedGatt: BluetoothGatt? = null

    /**
     * Each mutableStateOf property notifies its Compose readers when assigned, unlike the plain
     * fields above.
     */
    var phase       by mutableStateOf(GattSessionPhase.CONNECTING)
    var operationStalled by mutableStateOf(false)
    var isReady     by mutableStateOf(false)
    var currentDeviceState by mutableStateOf<DeviceState?>(null)
    var powerState  by mutableStateOf(-1)
    var ledCount    by mutableStateOf(48)
    var manufacturerName by mutableStateOf<String?>(null)
    var serialNumber     by mutableStateOf<String?>(null)
    var modelNumber      by mutableStateOf<String?>(null)
    var manufacturerVerified by mutableStateOf(false)
    var connectedDeviceId    by mutableStateOf<String?>(null)

    var isOTABootloaderMode by mutableStateOf(false)

    var deviceGyroThreshold   by mutableStateOf(1200)
    var deviceGyroConfirm     by mutableStateOf(3)
    var deviceGyroHoldMs      by mutableStateOf(2000)
    var deviceSleepMin        by mutableStateOf(5)
    var deviceFallEnabled     by mutableStateOf(false)
    var deviceHazardEnabled   by mutableStateOf(false)
    var deviceBrakeEnabled    by mutableStateOf(true)
    var deviceStillThreshold  by mutableStateOf(400)
    var deviceWakeThreshold   by mutableStateOf(1000)
    var deviceWakeConfirmCnt  by mutableStateOf(10)

    var lastProbeWriteAt = 0L
    var stateProbeStartedAt = 0L
    var chargeSeen = false
    var currentRSSI = 0
    val otaTransport = OtaTransport()

    /**
     * JvmName avoids a JVM signature clash with the setLedCount setter generated for the ledCount
     * property.
     */
    @JvmName("updateLedCount") fun setLedCount(count: Int) { ledCount = count }

    /** Whether OTA writes may still go over this session's link. */
    class OtaTransport {
        /**
         * The private setter leaves markUnwritable as the only way to change this, and nothing
         * resets it to true.
         */
        var writable = true
            private set
        fun markUnwritable() { writable = false }
    }
}
