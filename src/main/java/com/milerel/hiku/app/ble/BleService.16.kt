/*
 * Parses debug packets from the peripheral into DebugLogStore entries and holds the state behind
 * color calibration and debug mode. sendDebugToggle writes the toggle command and records which
 * device is in debug mode. handleDebugPacket uses that device to filter incoming packets, then
 * reads byte 1 as the packet type: 0 is device info, 1 is a debug record and 3 is a brake
 * diagnostic. The calibration device, session and channel map are set as one context and cleared
 * together. Colour commands are sent only while that context still matches a ready, connected
 * session.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothGatt
import android.util.Log
import com.milerel.hiku.app.DeviceModel

object BleService {

    private const val TAG = "BleService"

    private var colorCalibrationDeviceId: String? = null
    /**
     * Incremented every time the calibration context is cleared. It is never reset here.
     */
    private var colorCalibrationGeneration: Long = 0L
    private var colorCalibrationSession: DeviceSession? = null
    private var gatt: BluetoothGatt? = null
    private var preCalibrationChannelMap: IntArray? = null

    /** Device whose debug packets are currently handled, or `null` when debug mode is off. */
    var debugEnabledDeviceId: String? = null

    /**
     * Drops the data without any signal unless a calibration device and session are both set, no
     * OTA is active, and the captured session is still ready and link-connected.
     */
    private fun sendColorCalibrationCommand(data: ByteArray) {
        val deviceId = colorCalibrationDeviceId ?: return
        val calibrationSession = colorCalibrationSession ?: return
        // The check uses identity (!==), so a newer session registered under the same device id
        // does not receive commands meant for the captured one.
        if (OTAService.isActive() || sessionFor(deviceId) !== calibrationSession || !calibrationSession.isReady() || !calibrationSession.linkConnected) {
            return
        }
        writeCommandToDevice(data, deviceId)
    }

    /**
     * Clears all three context fields together. Clearing only some would leave
     * sendColorCalibrationCommand acting on stale state.
     */
    private fun clearColorCalibrationContext() {
        colorCalibrationDeviceId = null
        colorCalibrationSession = null
        preCalibrationChannelMap = null
        colorCalibrationGeneration += 1
    }

    /** Returns `true` when the service is ready and the connection state is [BleConnectionState.Connected]. */
    fun isConnected(): Boolean = isReady() && connectionState is BleConnectionState.Connected

    /** Enable or disable Debug mode on the peripheral for [deviceId], and remember
     *  the device locally so packet parsing knows which device the debug stream belongs to. */
    fun sendDebugToggle(enabled: Boolean, deviceId: String) {
        // The command is written first, then the local device is updated. Disabling clears
        // debugEnabledDeviceId whichever deviceId is passed in.
        writeCommandToDevice(byteArrayOf(-7, if (enabled) 1 else 0), deviceId)
        debugEnabledDeviceId = if (enabled) deviceId else null
        Log.d(TAG, "[Debug] sendDebugToggle enabled=$enabled deviceId=$deviceId debugEnabledDeviceId=$debugEnabledDeviceId")
    }

    private fun handleDebugPacket(bytes: ByteArray, address: String) {
        if (bytes.size < 2) return
        // Turns signed bytes into values from 0 to 255, so a byte of -7 becomes 249. The later
        // "and 0xff" masks therefore change nothing.
        val u = bytes.map { it.toInt() and 0xff }
        Log.d(TAG, "[Debug] packet received: count=${bytes.size} type=0x${u[1].toString(16)} address=$address")
        val packetSession = sessionForAddress(address)
        // Falls back to the BLE address when the session has no device id or only a blank one.
        val packetDeviceId = packetSession.connectedDeviceId?.takeIf { it.isNotBlank() } ?: address
        // Type 2 packets are always handled; all others only for the device with debug mode enabled.
        if (u[1] != 2 && packetDeviceId != debugEnabledDeviceId && address != debugEnabledDeviceId) return
        if (u[1] != 2) DebugLogStore.setDevice(packetDeviceId)
        when (u[1]) {
            0 -> {
                // Device info
                if (bytes.size < 22) return
                // Reads bytes 2 to 9 as ASCII. Zero bytes are removed wherever they appear, not
                // only at the end.
                val deviceId = bytes.drop(2).take(8)
                    .filter { it != 0.toByte() }
                    .toByteArray()
                    .toString(Charsets.US_ASCII)
                // Formats bytes 10 to 15 as upper-case hex pairs joined by colons, giving a string
                // like "0A:1B:2C:3D:4E:5F".
                val macAddress = (10 until 16).joinToString(":") { "%02X".format(u[it]) }
                val zone1Firmware = bytes.drop(16).take(3)
                    .filter { it != 0.toByte() }
                    .toByteArray()
                    .toString(Charsets.US_ASCII)
                // The size check above guarantees at least 22 bytes, so bytes 20 and 21 always
                // exist. For example, bytes 1, 4 and 2 give "1.4.2".
                val firmwareVersion = "${u[19]}.${if (bytes.size > 20) u[20] else 0}.${if (bytes.size > 21) u[21] else 0}"
                DebugLogStore.setDeviceInfo(
                    DebugDeviceInfo(deviceId, macAddress, zone1Firmware, firmwareVersion)
                )
            }
            1 -> {
                // Debug record
                if (bytes.size < 22) return
                // Reads bytes 20 and 21 as a big-endian unsigned value. For example, 0x01 and 0x2C
                // give 300.
                val chamberTemp = ((u[20] and 0xff).toLong() shl 8) or ((u[21] and 0xff).toLong())
                val record =
                    DebugRecord(
                        timestampMs = System.currentTimeMillis(),
                        btState = u[2],
                        btRssi = readI16(u, 3),
                        btVolt = u16(u, 5),
                        tempSet = readI16(u, 7),
                        tempCurrent = readI16(u, 9),
                        btCurrent = readI16(u, 11),
                        chamberRegulated = u[13] != 0,
                        detected = u[14] != 0,
                        cbVolt = u16(u, 15),
                        cbState = u[17],
                        backgroundLighting = u[18] != 0,
                        boostSeconds = u[19],
                        chamberTempUnit = chamberTemp,
                        chamberState =
                            if (bytes.size >= 23) u[22]
                            else 0, // absent in shorter packets
                        cbTempSet =
                            if (bytes.size >= 30) readI16(u, 23)
                            else 0, // absent in shorter packets
                        lsState =
                            if (bytes.size >= 30) readI16(u, 25)
                            else 0, // absent in shorter packets
                        mainControllerState =
                            if (bytes.size >= 30) readI16(u, 27)
                            else 0, // absent in shorter packets
                        mainControllerRssi =
                            if (bytes.size >= 30) u[29]
                            else 0, // absent in shorter packets
                        cbBoostCount =
                            if (bytes.size >= 32) u[30] and 0xff
                            else 0, // absent in shorter packets
                        cbPresetCount =
                            if (bytes.size >= 32) u[31] and 0xff
                            else 0, // absent in shorter packets
                        deviceId = packetDeviceId,
                    )
                // The record is stored with the session that sent it, not with the debug-enabled
                // device.
                DebugLogStore.append(record, packetSession)
            }
            3 -> {
                // Brake diagnostic: 20-byte packets, or 23+ byte packets that add
                // the fields from bytes 20..22.
                if (bytes.size != 20 && bytes.size < 23) return
                // focStatus keeps only the low two bits of byte 4. The signed readers turn bytes
                // 0xFF and 0xFE into -2.
                DebugLogStore.attachBrakeDiagnostic(
                    BrakeDiagnostic(
                        deviceId = packetDeviceId,
                        boostTimerSeconds = if (bytes.size >= 23) u[20] else null,
                        cbOffTimerTicks = if (bytes.size >= 23) readU16Unmasked(u, 21).toLong() else null,
                        timerTicks = u[3],
                        activatePeakCurrentTicks = readU16Unmasked(u, 6),
                        activateMeanCurrentTicks = readU16Unmasked(u, 8),
                        releaseMeanCurrentTicks = readI16Unmasked(u, 10),
                        activateChargeTicks = readI16Unmasked(u, 12),
                        lightningCurrentAfterBrake = u[14],
                        rssi = u[2],
                        focStatus = u[4] and 3,
                        controllerTemp = u[5],
                        releaseChargeTicks = readU16Unmasked(u, 16),
                        releasePeakCurrentTicks = readI16Unmasked(u, 18),
                        controllerState = u[15],
                    ),
                    packetSession,
                )
            }
        }
    }

    /**
     * Big-endian unsigned read in the range 0 to 65535. For example, 0x12 and 0x34 give 4660.
     */
    private fun u16(u: List<Int>, index: Int) = ((u[index] and 0xff) shl 8) or (u[index + 1] and 0xff)

    /**
     * Values above 32767 are shifted down by 65536. So 0xFF and 0xFF give 65535, which becomes -1.
     */
    private fun readI16(list: List<Int>, index: Int): Short {
        val u16 = ((list[index] and 0xff) shl 8) or (list[index + 1] and 0xff)
        return (if (u16 > Short.MAX_VALUE) u16 - 65536 else u16).toShort()
    }

    /**
     * Applies no masking. It depends on the list already holding values from 0 to 255, as the list
     * built in handleDebugPacket does.
     */
    private fun readU16Unmasked(list: List<Int>, index: Int) = (list[index] shl 8) or list[index + 1]

    /**
     * toShort keeps the low 16 bits and reads them as signed. For example, 0x80 and 0x00 give
     * -32768.
     */
    private fun readI16Unmasked(list: List<Int>, index: Int) = readU16Unmasked(list, index).toShort().toInt()

    /**
     * Only the return code 201 counts as transient.
     */
    private fun isTransientWriteError(rc: Int) = rc == 201

    /**
     * payload and attempts are var, so they can change on the same request. The token, desired
     * state, owning session and GATT stay fixed.
     */
    private data class BrakeRequest(
        val token: Int,
        val desired: Boolean,
        val owner: DeviceSession,
        val ownedGatt: BluetoothGatt,
        var payload: ByteArray,
        var attempts: Int = 0,
    )

    /**
     * Holds the device to reconnect, along with the generation and the earliest time on the
     * nanosecond clock when the reconnect may happen.
     */
    private data class ControlReconnectTarget(
        val device: DeviceModel,
        val generation: Int,
        val afterNanos: Long,
        val waitingForReset: Boolean = false,
    )

    /**
     * Pairs a session with the guard used when favorite playback starts on it.
     */
    private data class FavoriteStart(
        val session: DeviceSession,
        val guard: FavoritePlaybackStartGuard,
    )
}
