/*
 * Helpers for the device search screen: thin read and write wrappers around Compose state holders,
 * a check for whether a scanned device is already saved, a routine that stores a connected device
 * in AppState and registers it with the server, a layout toggle kept in SharedPreferences, and two
 * connect flows. Both connect flows share one in-flight guard: nothing starts while isRegistering
 * is true or connectingAddress is set. Each flow sets connectingAddress before calling
 * BleService.connect. A delayed main-thread check then clears state only if connectingAddress
 * still holds that same address.
 */
package com.milerel.hiku.app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.ScannedDevice
import com.milerel.hiku.app.device.DeviceAllParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each accessor below only reads or writes the value inside the state holder it is given, so a
 * write updates any composable reading that holder.
 */
private fun readLong4(state: MutableLongState): Long {
    return state.longValue
}

private fun readFlag7(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readConnectingAddress(state: MutableState<String?>): String? {
    return state.value
}

private fun readDevice18(state: MutableState<ScannedDevice?>): ScannedDevice? {
    return state.value
}

private fun readIsRegistering(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDevices24(state: MutableState<List<ScannedDevice>?>): List<ScannedDevice>? {
    return state.value
}

private fun readFlag27(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag30(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readIndex33(state: MutableIntState): Int {
    return state.intValue
}

internal fun readIndex36(state: MutableIntState): Int {
    return state.intValue
}

private fun readIndex39(state: MutableIntState): Int {
    return state.intValue
}

private fun readDevices45(state: MutableState<List<ScannedDevice>?>): List<ScannedDevice>? {
    return state.value
}

private fun readDevices48(state: MutableState<List<ScannedDevice>?>): List<ScannedDevice>? {
    return state.value
}

internal fun readJob42(state: MutableState<Job?>): Job? = state.value

/** Already known to BleService, or matching a saved device by id or by one of its connect addresses */
internal fun isBatchDeviceAdded(state: AppState, d: ScannedDevice): Boolean {
    // Either test is enough, and both comparisons ignore case, so a scanned id "abc" matches a
    // saved id "ABC".
    return BleService.isAlreadyAdded(d, state.devices) ||
        state.devices.any { model ->
            model.id.equals(d.id, true) || d.connectAddresses.any { addr -> addr.equals(model.bleUuid, true) }
        }
}

@SuppressLint("MissingPermission")
internal fun saveConnectedDevice(state: AppState, scope: CoroutineScope, device: ScannedDevice, bleAddr: String): DeviceModel {
    // The id falls back from serial number to scan id, then to the BLE address. Example:
    // serialNumber null and id "" give deviceId = bleAddr.
    val serialNum = device.serialNumber ?: device.id
    val deviceId = if (serialNum.isNotEmpty()) serialNum else bleAddr
    // The first entry matching by id, serial or BLE address is reused, so reconnecting through a
    // new address updates that entry instead of adding a duplicate.
    val existingIdx = state.devices.indexOfFirst { it.id == deviceId || it.serialNumber == serialNum || it.bleUuid == bleAddr }
    // This fresh model is returned and sent to the server in both branches, even when the stored
    // entry is a merged copy. Battery is clamped at 0, and the model number is the first three
    // serial characters, so "ABC12345" gives "ABC".
    val newDevice = DeviceModel(
        id = deviceId,
        name = device.name,
        battery = maxOf(device.batteryPct, 0),
        ledCount = 100,
        isOnline = true,
        connectType = ConnectType.BLE,
        serialNumber = device.serialNumber ?: "",
        modelNumber = device.serialNumber?.take(3) ?: "",
        bleUuid = bleAddr,
        manufacturerName = device.manufacturerName ?: "",
    )
    // Merging keeps the old entry's battery, ledCount and other unset fields. Serial, model number
    // and manufacturer fall back to the old values when the scan lacks them.
    if (existingIdx >= 0) {
        val old = state.devices[existingIdx]
        state.devices[existingIdx] = old.copy(
            id = deviceId,
            name = device.name,
            isOnline = true,
            serialNumber = device.serialNumber ?: old.serialNumber,
            modelNumber = device.serialNumber?.take(3) ?: old.modelNumber,
            bleUuid = bleAddr,
            manufacturerName = device.manufacturerName ?: old.manufacturerName,
            // connectType is kept from the existing entry
        )
        state.save()
    } else {
        // Remove stale entries with same serial but empty bleUuid
        if (serialNum.isNotEmpty()) state.devices.removeAll { (it.serialNumber == serialNum || it.id == serialNum) && it.bleUuid.isBlank() }
        // A new device goes to index 0, so it is first in the list.
        state.devices.add(0, newDevice)
        // Seed param storage with defaults
        saveDeviceParams(newDevice.id, DeviceAllParams())
        // Saving follows both the stale-entry removal and the default-param seeding, so the stored
        // list and params agree.
        state.save()
    }
    // The sync push runs in both branches, before server registration starts.
    SyncService.pushDevices(state)
    // Register with server; failures are ignored
    scope.launch {
        // This runs in the coroutine launched on the scope, so the function returns before the
        // server call completes.
        try {
            // Blank serial and address are sent as null rather than empty strings. The device name
            // is also sent as the English name.
            ApiService.addDevice(
                deviceId    = newDevice.id,
                serialNumber = newDevice.serialNumber?.takeIf { it.isNotBlank() },
                name        = newDevice.name,
                nameEn      = newDevice.name,
                ledCount    = newDevice.ledCount,
                bleUuid     = newDevice.bleUuid.takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {}
    }
    return newDevice
}

private fun setConnectingAddress(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPendingDevice(state: MutableState<ScannedDevice?>, value: ScannedDevice?) {
    state.value = value
}

private fun setCapturedScanList(state: MutableState<List<ScannedDevice>?>, value: List<ScannedDevice>?) {
    state.value = value
}

private fun readUseGridLayout(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setUseGridLayout(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The state is flipped first, so the value written under "device_search_card_mode" is the new one.
 * apply() writes to disk asynchronously.
 */
internal fun toggleSearchLayout(prefs: SharedPreferences, useGridLayout: MutableState<Boolean>) {
    setUseGridLayout(useGridLayout, !readUseGridLayout(useGridLayout))
    prefs.edit().putBoolean("device_search_card_mode", readUseGridLayout(useGridLayout)).apply()
}

private fun readFlag74(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag75(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAddresses77(state: MutableState<Set<String>?>): Set<String>? {
    return state.value
}

private fun readRegistrationStarted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readFlag88(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Connect to a device in OTA bootloader mode.
 * Adds a device entry marked as bootloader, or marks the existing one.
 */
@SuppressLint("MissingPermission")
internal fun connectBootloader(
    state:               AppState,
    ctx:                 Context,
    isRegistering:       MutableState<Boolean>,
    connectingAddress:   MutableState<String?>,
    registrationStarted: MutableState<Boolean>,
    device:              ScannedDevice
) {
    // A second tap while a registration or connection is pending is ignored.
    if (readIsRegistering(isRegistering) || readConnectingAddress(connectingAddress) != null) return
    // The address is set before connecting because the delayed check below compares against it.
    setConnectingAddress(connectingAddress, device.device.address)
    setFlag89(registrationStarted, false)
    // Without a serial number, the MAC address becomes the id and the name falls back to "myHome
    // Device".
    val serialNum = device.serialNumber ?: device.device.address
    val deviceName = device.serialNumber ?: "myHome Device"
    val existing  = state.devices.firstOrNull { it.id == serialNum || it.serialNumber == device.serialNumber }
    // The new entry is flagged isOTABootloader, which the delayed cleanup below relies on to
    // remove it.
    if (existing == null) {
        state.devices.add(0, DeviceModel(
            id             = serialNum,
            name           = deviceName,
            battery        = maxOf(device.batteryPct, 0),
            ledCount       = 100,
            isOnline       = true,
            connectType    = ConnectType.BLE,
            serialNumber   = device.serialNumber ?: "",
            bleUuid        = device.device.address,
            isOTABootloader = true
        ))
    } else {
        // The index is looked up again because existing gives the entry but not its position. Only
        // the address and the bootloader flag are changed.
        val idx = state.devices.indexOfFirst { it.id == serialNum || it.serialNumber == device.serialNumber }
        if (idx >= 0) state.devices[idx] = state.devices[idx].copy(bleUuid = device.device.address, isOTABootloader = true)
    }
    // If connect throws, connectingAddress is cleared. The delayed check then sees a mismatch and
    // leaves the added entry in place.
    try {
        BleService.connect(ctx, device)
    } catch (_: Exception) {
        setConnectingAddress(connectingAddress, null)
    }
    // After 8000 ms, if this address is still pending, it is cleared and bootloader entries with
    // this id are removed. That includes a saved entry marked above whose id equals serialNum.
    Handler(Looper.getMainLooper()).postDelayed({
        if (readConnectingAddress(connectingAddress) == device.device.address) {
            setConnectingAddress(connectingAddress, null)
            state.devices.removeAll { it.id == serialNum && it.isOTABootloader }
        }
    }, 8000)
}

@SuppressLint("MissingPermission")
internal fun connectDevice(
    filtered:            List<ScannedDevice>,
    ctx:                 Context,
    isRegistering:       MutableState<Boolean>,
    connectingAddress:   MutableState<String?>,
    pendingDevice:       MutableState<ScannedDevice?>,
    registrationStarted: MutableState<Boolean>,
    capturedScanList:    MutableState<List<ScannedDevice>?>,
    device:              ScannedDevice
) {
    // This is the same single-attempt guard as in connectBootloader.
    if (readIsRegistering(isRegistering) || readConnectingAddress(connectingAddress) != null) return
    // The pending key here is device.bleUuid, not device.device.address as in connectBootloader.
    val bleAddr = device.bleUuid
    setConnectingAddress(connectingAddress, bleAddr)
    setPendingDevice(pendingDevice, device)
    setFlag83(registrationStarted, false)
    // toList() snapshots the filtered list, so later changes to the screen's list do not alter the
    // captured copy.
    setCapturedScanList(capturedScanList, filtered.toList())
    // Scanning stops before the connection attempt.
    BleService.stopScan()
    // Connect to individual device
    try {
        BleService.connect(ctx, device)
    } catch (_: Exception) {
        // On a thrown connect, all three pending values are reset, so the 20 s check below finds
        // no matching address and does nothing.
        setConnectingAddress(connectingAddress, null)
        setPendingDevice(pendingDevice, null)
        setCapturedScanList(capturedScanList, null)
    }
    // Reset connecting state after 20s if nothing happens
    Handler(Looper.getMainLooper()).postDelayed({
        // All three conditions must hold: no registration in progress, the same address still
        // pending, and registration not yet started.
        if (!readIsRegistering(isRegistering) && readConnectingAddress(connectingAddress) == bleAddr && !readRegistrationStarted(registrationStarted)) {
            // Connection timed out — but check if session is actually ready before disconnecting
            val existingSession = BleService.sessions[bleAddr]
                ?: BleService.sessions.values.firstOrNull { it.peripheralAddress == bleAddr }
            // The session is found by key or by peripheralAddress. If it is ready, the pending
            // values are left as they are.
            if (existingSession != null && existingSession.isReady) return@postDelayed // already connected!
            // Disconnect the timed-out connection
            BleService.sessions[bleAddr]?.gatt?.disconnect()
            setConnectingAddress(connectingAddress, null)
            setPendingDevice(pendingDevice, null)
            setCapturedScanList(capturedScanList, null)
            // The user is told the attempt timed out after pending state has been cleared.
            android.widget.Toast.makeText(ctx, t("connection_timeout"), android.widget.Toast.LENGTH_SHORT).show()
        }
    }, 20000)
}
