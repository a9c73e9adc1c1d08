/*
 * Runs an admin-only batch that walks the scanned devices not yet added, connects to each over BLE
 * in turn and saves those whose ready session passes serial, manufacturer and bootloader checks.
 * Progress flows out through the Compose state holders passed in: total, position and added
 * counts, the device being connected, and a frozen copy of the list shown while the batch runs.
 * Scanning is stopped before the coroutine starts, and the finally block resets the connecting and
 * frozen state and raises the result flag however the job ends.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleConnectionState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.DeviceSession
import com.milerel.hiku.app.ble.GattSessionPhase
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.ble.ScannedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// Starts a batch job that connects to the candidate devices one at a time
// and saves each one whose session becomes ready and passes the checks.
internal fun startBatchAdding(
    appState: AppState,
    currentDevices: List<ScannedDevice>,
    scope: CoroutineScope,
    batchAdding: MutableState<Boolean>,
    connectingAddr: MutableState<String?>,
    devices: MutableState<List<ScannedDevice>>,
    batchTotal: MutableIntState,
    batchAdded: MutableIntState,
    batchPosition: MutableIntState,
    frozenDevices: MutableState<List<ScannedDevice>?>,
    context: Context,
    connectingDevice: MutableState<ScannedDevice?>,
    showBatchResult: MutableState<Boolean>,
    batchJob: MutableState<Job?>
) {
    if (!appState.isAdmin()) return
    // A batch already running or a single connection already in progress blocks a second start.
    if (isBatchAdding(batchAdding) || getConnectingAddr(connectingAddr) != null) return
    if (OTAService.isActive()) return
    // Devices already added are dropped up front; if none remain, nothing is started and no state
    // changes.
    val queued = getDevices(devices).filterNot { isBatchDeviceAdded(appState, it) }
    if (queued.isEmpty()) return
    setBatchTotal(batchTotal, queued.size)
    setBatchAdded(batchAdded, 0)
    setBatchPosition(batchPosition, 0)
    setBatchAdding(batchAdding, true)
    // The displayed list is copied from currentDevices, not from the devices state the queue was
    // built from.
    setFrozenDevices(frozenDevices, currentDevices.toList())
    BleService.stopScan()
    setBatchJob(batchJob, scope.launch {
        try {
            for ((index, device) in queued.withIndex()) {
                // Cancelling the job stored in batchJob throws here, and the finally block still
                // runs.
                ensureActive()
                if (!appState.isAdmin() || OTAService.isActive()) break
                // Position is 1-based, so with three queued devices it reads 1, 2, then 3.
                setBatchPosition(batchPosition, index + 1)
                if (isBatchDeviceAdded(appState, device)) {
                    // A device added by other means since the queue was built still counts towards
                    // batchAdded, without a connection.
                    setBatchAdded(batchAdded, getBatchAdded(batchAdded) + 1)
                    continue
                }

                setConnectingAddr(connectingAddr, device.bleUuid)
                setConnectingDevice(connectingDevice, device)
                try {
                    BleService.connect(context, device)
                } catch (e: Exception) {
                    // A connect that throws skips to the next device; the connecting fields are
                    // overwritten there or cleared in finally.
                    continue
                }

                var sawSession = false
                var activeSession: DeviceSession? = null
                var failedAdd = false
                // Wait up to 45 s for the session to become ready or to fail.
                val deadline = SystemClock.elapsedRealtime() + 45_000L
                while (SystemClock.elapsedRealtime() < deadline) {
                    ensureActive()
                    if (!appState.isAdmin() || OTAService.isActive()) break

                    // The session may be keyed by device id or by BLE UUID, so both lookups are
                    // tried.
                    val session = BleService.sessionFor(device.id)
                        ?: BleService.sessionFor(device.bleUuid)
                    if (session != null && session.phase != GattSessionPhase.DISCONNECTED) {
                        sawSession = true
                    }
                    if (session != null && session.isReady) {
                        val scannedSerial = device.serialNumber?.takeIf { it.isNotBlank() }
                        val connectedSerial = session.serialNumber?.takeIf { it.isNotBlank() }
                        val connectedManufacturer = session.manufacturerName
                            ?: device.manufacturerName
                            .orEmpty()
                        val bootloader = session.isOTABootloaderMode
                        // Serials are compared only when both are non-blank, ignoring case, so
                        // scanned "ab12" and connected "AB12" match.
                        val serialMismatch = scannedSerial != null &&
                            connectedSerial != null &&
                            !scannedSerial.equals(connectedSerial, ignoreCase = true)
                        val manufacturerMismatch = connectedManufacturer.isNotBlank() &&
                            !connectedManufacturer.contains("myHome", ignoreCase = true)
                        // A ready session that fails any check marks the device as failed, and the
                        // batch moves on to the next device.
                        if (bootloader || serialMismatch || manufacturerMismatch) {
                            failedAdd = true
                        } else {
                            activeSession = session
                        }
                        break
                    }

                    val failedState = BleService.connectionState as? BleConnectionState.Failed
                    // A failure ends the wait only after a live session for this device was seen,
                    // then went disconnected, while the Failed state names the same device.
                    if (sawSession &&
                        failedState?.deviceName == device.name &&
                        session?.phase == GattSessionPhase.DISCONNECTED
                    ) {
                        failedAdd = true
                        break
                    }

                    // Polling every 150 ms gives about 300 checks within the 45 s window.
                    delay(150L)
                }

                ensureActive()
                // Losing admin rights or an OTA starting during the wait ends the whole batch, not
                // just this device.
                if (!appState.isAdmin() || OTAService.isActive()) break
                if (activeSession != null) {
                    saveConnectedDevice(
                        appState,
                        scope,
                        device,
                        activeSession.peripheralAddress
                    )
                    setBatchAdded(batchAdded, getBatchAdded(batchAdded) + 1)
                } else if (!failedAdd) {
                    break
                }
                setConnectingAddr(connectingAddr, null)
                setConnectingDevice(connectingDevice, null)
            }
        } finally {
            setConnectingAddr(connectingAddr, null)
            setConnectingDevice(connectingDevice, null)
            setFrozenDevices(frozenDevices, null)
            setBatchAdding(batchAdding, false)
            setShowBatchResult(showBatchResult, true)
        }
    })
}

/**
 * Thin accessors that read or write the value of each Compose state holder used by the batch.
 */
private fun isBatchAdding(state: MutableState<Boolean>): Boolean = state.value
private fun setBatchAdding(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getConnectingAddr(state: MutableState<String?>): String? = state.value
private fun setConnectingAddr(state: MutableState<String?>, value: String?) { state.value = value }
private fun setConnectingDevice(state: MutableState<ScannedDevice?>, value: ScannedDevice?) { state.value = value }
private fun getDevices(state: MutableState<List<ScannedDevice>>): List<ScannedDevice> = state.value
private fun setFrozenDevices(state: MutableState<List<ScannedDevice>?>, value: List<ScannedDevice>?) { state.value = value }
private fun setBatchTotal(state: MutableIntState, value: Int) { state.intValue = value }
private fun getBatchAdded(state: MutableIntState): Int = state.intValue
private fun setBatchAdded(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBatchPosition(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBatchJob(state: MutableState<Job?>, value: Job?) { state.value = value }
private fun setShowBatchResult(state: MutableState<Boolean>, value: Boolean) { state.value = value }
