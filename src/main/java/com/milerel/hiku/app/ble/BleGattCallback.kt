/*
 * Turns Android GATT callbacks into updates of the connection sessions and global fields kept by
 * BleService. Most callbacks arrive on a binder thread and hand their work to mainHandler, so
 * shared state such as sessions, the focused gatt and appState.devices is read and written on that
 * handler's thread. Each callback first checks that the session stored for the device address
 * still owns the given BluetoothGatt and drops callbacks from replaced instances. Setup runs
 * connect, then MTU and discovery, then command-channel subscription. Reads fill in device
 * identity and firmware version, status notifications go to parseDeviceState, and a disconnect
 * tears down the session and schedules a reconnect.
 */
package com.milerel.hiku.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.ble.BleService.activeAddressAlternatives
import com.milerel.hiku.app.ble.BleService.activeConnectTarget
import com.milerel.hiku.app.ble.BleService.appState
import com.milerel.hiku.app.ble.BleService.audioChar
import com.milerel.hiku.app.ble.BleService.brakeCommandErrors
import com.milerel.hiku.app.ble.BleService.brakeRequests
import com.milerel.hiku.app.ble.BleService.canPublishHomeState
import com.milerel.hiku.app.ble.BleService.cancelFavoriteStart
import com.milerel.hiku.app.ble.BleService.candidateSerial
import com.milerel.hiku.app.ble.BleService.commandChar
import com.milerel.hiku.app.ble.BleService.completeOperation
import com.milerel.hiku.app.ble.BleService.connectBusy
import com.milerel.hiku.app.ble.BleService.connectRetryCount
import com.milerel.hiku.app.ble.BleService.connectedBleUuid
import com.milerel.hiku.app.ble.BleService.connectedDeviceId
import com.milerel.hiku.app.ble.BleService.connectionState
import com.milerel.hiku.app.ble.BleService.deviceIndexForSession
import com.milerel.hiku.app.ble.BleService.firmwareVersionTick
import com.milerel.hiku.app.ble.BleService.isOTABootloaderMode
import com.milerel.hiku.app.ble.BleService.lastBrakeTargets
import com.milerel.hiku.app.ble.BleService.mainHandler
import com.milerel.hiku.app.ble.BleService.manufacturerName
import com.milerel.hiku.app.ble.BleService.markDeviceDisconnected
import com.milerel.hiku.app.ble.BleService.modelNumber
import com.milerel.hiku.app.ble.BleService.normalAutoScanAllowed
import com.milerel.hiku.app.ble.BleService.normalized
import com.milerel.hiku.app.ble.BleService.otaRefreshPendingSerial
import com.milerel.hiku.app.ble.BleService.parseDeviceState
import com.milerel.hiku.app.ble.BleService.pendingBrakeTargets
import com.milerel.hiku.app.ble.BleService.pendingConnectSerial
import com.milerel.hiku.app.ble.BleService.pendingScanConnect
import com.milerel.hiku.app.ble.BleService.proximityRSSI
import com.milerel.hiku.app.ble.BleService.pumpConnectQueue
import com.milerel.hiku.app.ble.BleService.isReady
import com.milerel.hiku.app.ble.BleService.reconnectIfNeeded
import com.milerel.hiku.app.ble.BleService.refreshDeviceCache
import com.milerel.hiku.app.ble.BleService.requestMtuThenDiscover
import com.milerel.hiku.app.ble.BleService.retryHandler
import com.milerel.hiku.app.ble.BleService.rssiFailCounts
import com.milerel.hiku.app.ble.BleService.scannedEntryForGatt
import com.milerel.hiku.app.ble.BleService.serialNumber
import com.milerel.hiku.app.ble.BleService.sessionForAddress
import com.milerel.hiku.app.ble.BleService.sessions
import com.milerel.hiku.app.ble.BleService.startAutoReconnectScan
import com.milerel.hiku.app.ble.BleService.startScan
import com.milerel.hiku.app.ble.BleService.startServiceDiscoveryIfNeeded
import com.milerel.hiku.app.ble.BleService.subscribeNotification
import com.milerel.hiku.app.ble.BleService.tryNextCandidateOrFail
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * GATT callbacks for BleService connections.
 */
class BleGattCallback : BluetoothGattCallback() {

    private val devInfoReadOrder = listOf(
        BleUUID.CHAR_FIRMWARE_REV,
        BleUUID.CHAR_SERIAL,
        BleUUID.CHAR_MANUFACTURER,
        BleUUID.CHAR_MODEL,
    )

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Runs on the handler so connection bookkeeping never races the other posted callbacks;
        // the whole state change is decided inside this one posted block.
        mainHandler.post {
            val addr = gatt.device.address
            val session = sessions[addr]
            // A callback from a gatt that is no longer the session's instance is closed here so
            // the retired client object is released and cannot overwrite the live session.
            if (session == null || session.gatt !== gatt) {
                Log.d("BleService", "ignore retired GATT callback addr=$addr state=$newState")
                runCatching { gatt.close() }
                return@post
            }
            // Any state callback for the focused gatt ends the current connect attempt, so
            // scheduled retries are dropped and the retry counter starts again from zero for the
            // next attempt.
            if (BleService.gatt === gatt) {
                retryHandler.removeCallbacksAndMessages(null)
                connectRetryCount = 0
            }
            val type = safeAddressType(gatt.device)
            Log.d("BleService", "onConnectionStateChange newState=$newState status=$status device=$addr/${addressTypeName(type)}")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // A CONNECTED state with a failing status counts as a failed attempt;
                    // tryNextCandidateOrFail moves on to the next candidate address or reports
                    // failure.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        tryNextCandidateOrFail("connect callback failed status=$status", gatt)
                        return@post
                    }
                    // linkConnected is set below before MTU and discovery start, so a second
                    // CONNECTED for the same gatt finds it already true and returns without
                    // starting setup again.
                    if (session.linkConnected) {
                        // Duplicate CONNECTED should not requeue services.
                        return@post
                    }
                    session.linkConnected = true
                    session.phase = GattSessionPhase.DISCOVERING
                    val scanned = scannedEntryForGatt(gatt)
                    // The serial comes from the scan entry matched to this gatt, with the
                    // session's stored serial passed in as well; it may be null when neither has
                    // one.
                    val stableSerial = candidateSerial(scanned, session.serialNumber)
                    val bleUuid = gatt.device.address
                    // The device id prefers the stable serial and falls back to the BLE address,
                    // so the same device keeps one id across connections once its serial is known.
                    connectedDeviceId = stableSerial ?: bleUuid ?: gatt.device.address
                    BleService.serialNumber = stableSerial
                    connectedBleUuid = bleUuid
                    // The model number is the first three characters of the serial, so a serial
                    // "ABC12345" gives "ABC"; a null serial leaves the model null.
                    BleService.modelNumber = stableSerial?.take(3)
                    session.serialNumber = stableSerial
                    session.connectedDeviceId = stableSerial ?: bleUuid

                    // After an update the reconnecting device's serial matches
                    // otaRefreshPendingSerial. The pending value is cleared first so the cache
                    // refresh happens once, and MTU plus discovery wait 600 ms after the refresh
                    // instead of running at once.
                    if (otaRefreshPendingSerial != null && normalized(stableSerial) == normalized(otaRefreshPendingSerial)) {
                        otaRefreshPendingSerial = null
                        val refreshed = refreshDeviceCache(gatt)
                        Log.d("BLE", "OTA post-reconnect gatt.refresh()=$refreshed serial=$stableSerial")
                        mainHandler.postDelayed({ requestMtuThenDiscover(gatt) }, 600)
                    } else {
                        requestMtuThenDiscover(gatt)
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A disconnect on the focused gatt while a connect is still in progress and
                    // the session never became ready is handled as a failed attempt, not as a drop
                    // of a working link, so the teardown below is skipped.
                    if (BleService.gatt === gatt && connectBusy && !session.isReady) {
                        tryNextCandidateOrFail("disconnected status=$status", gatt)
                        return@post
                    }
                    val addr = gatt.device.address
                    val mapped = sessions[addr]
                    // Ignore stale DISCONNECTED callbacks for a GATT instance we already replaced.
                    if (mapped?.gatt != null && mapped.gatt !== gatt) {
                        Log.d("BleService", "ignore stale DISCONNECTED callback for $addr")
                        runCatching { gatt.close() }
                        return@post
                    }
                    // The id, ready flag and focus are read before the session is removed below,
                    // because every later step needs them after the map entry is gone.
                    val disconnectedDeviceId = sessions[addr]?.connectedDeviceId ?: sessions[addr]?.serialNumber
                    val wasReady = sessions[addr]?.isReady == true
                    val wasFocused = gatt === BleService.gatt
                    val closedSession = sessions[addr]
                    // The session's operation queue is closed and its connection fields are reset
                    // before it leaves the map; cancelFavoriteStart also stops any pending
                    // favorite start for this address.
                    closedSession?.operations?.close()
                    closedSession?.phase = GattSessionPhase.DISCONNECTED
                    closedSession?.isReady = false
                    closedSession?.linkConnected = false
                    closedSession?.pendingNotification = null
                    closedSession?.commandChar = null
                    closedSession?.audioChar = null
                    closedSession?.currentDeviceState = null
                    cancelFavoriteStart(addr)
                    sessions.remove(addr)
                    lastBrakeTargets.remove(addr)
                    // A brake request still open at disconnect is recorded as failed under both
                    // the address and the device id, so a lookup by either key sees the error, and
                    // its pending targets are dropped.
                    val interruptedBrake = brakeRequests.remove(addr)
                    if (interruptedBrake != null) {
                        brakeCommandErrors[addr] = "brake_switch_failed"
                        brakeCommandErrors[disconnectedDeviceId ?: addr] = "brake_switch_failed"
                        pendingBrakeTargets.remove(addr)
                    }
                    runCatching { gatt.close() }
                    // The device is marked disconnected under its id, or under the address when no
                    // id was ever set.
                    markDeviceDisconnected(disconnectedDeviceId ?: addr)

                    // The last position is saved only for a device that had become ready and has
                    // an id; coordinates of exactly 0.0 and 0.0 are treated as no known fix and
                    // skipped.
                    if (wasReady && disconnectedDeviceId != null) {
                        val st = appState
                        if (st != null && (st.lastGeocodedLat != 0.0 || st.lastGeocodedLng != 0.0)) {
                            val did = disconnectedDeviceId
                            // Rounding, reverse geocoding, saving, uploading and the widget update
                            // run on the IO dispatcher. did and st are captured, so the work uses
                            // the values from the moment of disconnect.
                            GlobalScope.launch(Dispatchers.IO) {
                                val (rLat, rLng) = LocationManager.roundCoords(
                                    st.lastGeocodedLat, st.lastGeocodedLng)
                                val address = AppState.geocodeAddress(st.app, rLat, rLng)
                                SettingsRepository.saveLastLocation(st.app, did, rLat, rLng, address)
                                uploadDisconnectedLocation(did, st)
                                WidgetUpdater.updateWidget(
                                    st.app, st.devices.firstOrNull { it.id == did }?.name, rLat, rLng, address)
                            }
                        }
                    }

                    // Only the focused connection owns the global fields. Losing it clears
                    // identity, characteristic and state, releases connectBusy and, unless an
                    // update is running, lets pumpConnectQueue start the next queued connect.
                    if (wasFocused) {
                        commandChar = null
                        isReady = false
                        connectedDeviceId = null
                        connectedBleUuid = null
                        BleService.serialNumber = null
                        BleService.modelNumber = null
                        connectionState = BleConnectionState.Idle
                        BleService.gatt?.close()
                        BleService.gatt = null
                        connectBusy = false
                        activeConnectTarget = null
                        activeAddressAlternatives.clear()
                        if (!OTAService.isActive) {
                            pumpConnectQueue()
                        }
                    } else if (sessions.values.none { it.isReady }) {
                        isReady = false
                        if (connectionState is BleConnectionState.Connected) connectionState = BleConnectionState.Idle
                    }

                    val callbackDeviceId = disconnectedDeviceId ?: addr
                    val st = appState
                    if (st != null) {
                        val all = st.devices
                        // Match the device by id, serial number or BLE address.
                        val idx = all.indexOfFirst {
                            it.id == callbackDeviceId ||
                                it.serialNumber == callbackDeviceId ||
                                it.bleUuid == addr
                        }
                        if (idx >= 0) {
                            // A device that had been ready re-enables normal auto scanning and is
                            // shown disconnected with powerState -1. A reconnect then follows
                            // after 3 s unless an update started or its connect type is no longer
                            // BLE.
                            if (wasReady) {
                                normalAutoScanAllowed = true
                                if (!OTAService.isActive) startAutoReconnectScan()
                                all[idx] = all[idx].copy(
                                    isConnected = false,
                                    isReady = false,
                                    powerState = -1,
                                )
                                // dev is the copy made just above, so the delayed reconnect uses
                                // that snapshot even if the list entry changes before it runs.
                                val dev = all[idx]
                                mainHandler.postDelayed({
                                    if (OTAService.isActive) return@postDelayed
                                    if (dev.connectType != ConnectType.BLE) return@postDelayed
                                    reconnectIfNeeded(dev, true)
                                }, 3_000L)
                                return@post
                            }
                            // Disconnected before ready: clear transient fields and reconnect
                            // later through a scan instead of immediately.
                            all[idx] = all[idx].copy(
                                isConnected = false,
                                isReady = false,
                                powerState = -1,
                            )
                            // A blank serial yields null, so a device without a serial gets no
                            // delayed scan-connect, and neither does one that drops during an
                            // update.
                            val serialForScan = all[idx].serialNumber.takeIf { it.isNotBlank() }
                            val devName = all[idx].name
                            if (serialForScan != null && !OTAService.isActive) {
                                // After 2 s a scan-connect by serial starts only if no other
                                // scan-connect is already pending, so an earlier request is never
                                // overwritten.
                                mainHandler.postDelayed({
                                    if (OTAService.isActive) return@postDelayed
                                    if (pendingScanConnect != null) return@postDelayed
                                    pendingScanConnect = PendingScanConnect(devName, serialForScan, null)
                                    startScan(false)
                                }, 2_000L)
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // The result is reported to completeOperation under the "mtu" tag whatever the status; a
        // failure is only logged, so setup continues with the default MTU.
        mainHandler.post { completeOperation(gatt, "mtu", status) }
        Log.d("BLE", "onMtuChanged mtu=$mtu status=$status addr=${gatt.device.address}")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w("BLE", "MTU negotiation failed status=$status, proceeding with default MTU")
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // The "services" result is reported for every discovery callback, including stale ones
        // ignored just below.
        mainHandler.post { completeOperation(gatt, "services", status) }
        // Ignore callback for stale GATT instances to avoid cross-wiring command channels
        // between the new connection and a retired gatt object.
        val activeSession = sessions[gatt.device.address]
        if (activeSession == null || activeSession.gatt !== gatt) {
            Log.w("BLE", "onServicesDiscovered ignored for stale gatt addr=${gatt.device.address}")
            runCatching { gatt.close() }
            return
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mainHandler.post { tryNextCandidateOrFail("service discovery failed status=$status", gatt) }
            return
        }
        val discoveredSvcUuids = gatt.services?.map { it.uuid } ?: emptyList()
        val mainService = discoveredSvcUuids.any { it == BleUUID.SERVICE }
        // Bootloader mode is judged from the discovered UUID strings: a service whose UUID starts
        // with that prefix, compared ignoring case, with the main service absent.
        val isBootloader = discoveredSvcUuids.any { it.toString().startsWith("5833FF01", true) }
        if (isBootloader && !mainService) {
            mainHandler.post { isOTABootloaderMode = true }
        }

        // All session changes after discovery run on the handler and recheck ownership, because
        // the gatt may have been replaced since the callback arrived. Nothing here runs while an
        // update is active.
        mainHandler.post {
            if (OTAService.isActive) return@post
            if (sessions[gatt.device.address]?.gatt !== gatt) return@post
            // discoveryStarted is cleared so a later startServiceDiscoveryIfNeeded, for example
            // after a service change, can run discovery again.
            sessions[gatt.device.address]?.discoveryStarted = false

            val targetAddr = gatt.device.address
            val session = sessionForAddress(targetAddr)

            if (isBootloader && !mainService) {
                // Bootloader-mode session stays not ready.
                session.isOTABootloaderMode = true
                session.isReady = false
                // The bootloader session takes its id from the global serial or the serial of the
                // pending connect, and falls back to the address when both are null.
                val targetId = serialNumber ?: pendingConnectSerial
                if (session.serialNumber == null) session.serialNumber = targetId
                session.connectedDeviceId = targetId ?: gatt.device.address
                Log.d("BleService", "Device is in OTA bootloader mode")
                // A bootloader connection with no active update is disconnected after 100 ms and
                // closed by the disconnect teardown, and the session flag is cleared first so it
                // is not left marked as bootloader.
                if (!OTAService.isActive) {
                    Log.d("BleService", "bootloader connect without active OTA → disconnecting to recover normal firmware")
                    session.isOTABootloaderMode = false
                    mainHandler.postDelayed({
                        if (runCatching { gatt.disconnect() }.isFailure) {
                            runCatching { gatt.close() }
                        }
                    }, 100)
                    return@post
                }
                return@post
            } else {
                // Finding the main service clears bootloader mode on the session and globally, and
                // clears the isOTABootloader flag of the matching device in the list.
                session.isOTABootloaderMode = false
                isOTABootloaderMode = false
                // Normal boot found → clear isOTABootloader
                val addr = gatt.device.address
                val st = appState
                if (st != null) {
                    val all = st.devices
                    // The device is matched by address, session id or session serial; the serial
                    // checks are skipped when the session has no serial.
                    val idx = all.indexOfFirst {
                        it.bleUuid == addr || it.id == session.connectedDeviceId ||
                        (session.serialNumber != null && (it.serialNumber == session.serialNumber || it.id == session.serialNumber))
                    }
                    if (idx >= 0 && all[idx].isOTABootloader) {
                        all[idx] = all[idx].copy(isOTABootloader = false)
                        Log.d("BleService", "main service found → cleared isOTABootloader: id=${all[idx].id}")
                    }
                }
            }

            // A missing main service or command characteristic counts as a failed candidate, the
            // same way a failed connect does.
            val svc = gatt.getService(BleUUID.SERVICE)
            if (svc == null) {
                tryNextCandidateOrFail("missing service ${BleUUID.SERVICE}", gatt)
                return@post
            }

            val cmd = svc.getCharacteristic(BleUUID.CHAR_COMMAND)
            if (cmd == null) {
                tryNextCandidateOrFail("missing command characteristic ${BleUUID.CHAR_COMMAND}", gatt)
                return@post
            }
            session.commandChar = cmd
            session.phase = GattSessionPhase.SUBSCRIBING
            // The audio characteristic is optional; when present it is stored on the session and
            // in the global audioChar, otherwise both keep their previous values.
            svc.getCharacteristic(BleUUID.CHAR_AUDIO)?.let { session.audioChar = it; audioChar = it }

            val scanned = scannedEntryForGatt(gatt)
            val stableSerial = candidateSerial(scanned, session.serialNumber)
            // Serial and id are filled only where discovery left them null, so values set at
            // connect or by a serial read are not replaced.
            session.serialNumber = session.serialNumber ?: stableSerial
            session.connectedDeviceId = session.connectedDeviceId ?: stableSerial ?: connectedBleUuid ?: gatt.device.address

            // Cache manufacturer, model and gyro support
            session.manufacturerName = scanned?.manufacturerName ?: manufacturerName
            // A blank or missing manufacturer name is replaced by a fixed default, so later code
            // always finds a non-blank name on the session.
            if (session.manufacturerName.isNullOrBlank()) {
                session.manufacturerName = "Sample Maker"
            }
            // The model follows the first three characters of the session serial, then of the
            // scanned serial, then the global modelNumber.
            session.modelNumber = session.serialNumber?.take(3) ?: stableSerial?.take(3) ?: modelNumber
            // With no scan entry for this gatt, gyro support is assumed.
            session.hasGyro = scanned?.hasGyro ?: true

            commandChar = cmd
            // Subscribing to the command characteristic is the next setup step; its descriptor
            // write comes back through onDescriptorWrite.
            subscribeNotification(gatt, session, BleUUID.CHAR_COMMAND)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Only client configuration descriptor writes complete a queued operation; results for any
        // other descriptor are ignored.
        if (descriptor.uuid != BleUUID.CLIENT_CONFIG) return
        mainHandler.post { completeOperation(gatt, "descriptor:${descriptor.characteristic?.uuid}", status) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Every characteristic write is reported to completeOperation, tagged with the
        // characteristic UUID, whatever its status.
        mainHandler.post { completeOperation(gatt, "write:${characteristic.uuid}", status) }
    }

    override fun onServiceChanged(gatt: BluetoothGatt) {
        mainHandler.post {
            if (OTAService.isActive) return@post
            val session = sessions[gatt.device.address]
            // Rediscovery happens only for a live, linked session that owns this gatt and only
            // when no update is running.
            if (session == null || session.gatt !== gatt || !session.linkConnected) return@post
            Log.d("BLE", "service changed; rediscover addr=${gatt.device.address}")
            // Pending operations are suspended and the ready, discovery and notification state is
            // reset, so startServiceDiscoveryIfNeeded runs setup again as on a fresh connect.
            session.operations?.suspendPending()
            session.isReady = false
            session.discoveryStarted = false
            session.pendingNotification = null
            startServiceDiscoveryIfNeeded(gatt, "service-changed")
        }
    }

    // API 33+ callback
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // Only status characteristic notifications are handled; every other notification is
        // dropped.
        if (characteristic.uuid == BleUUID.CHAR_STATUS) {
            val addr = gatt.device.address
            debugLogStatusPacket(value, addr)
            // The bytes are copied before posting, so the posted parse sees the packet as it was
            // when the notification arrived.
            val packet = value.copyOf()
            mainHandler.post {
                // The session is looked up again when the posted block runs, so a packet that
                // arrives after the gatt was replaced or removed is not parsed.
                val fresh = sessions[gatt.device.address] ?: return@post
                if (fresh.gatt !== gatt) return@post
                parseDeviceState(packet, gatt.device.address)
            }
        }
    }

    // API < 33 fallback callback
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // The deprecated overload reads the characteristic's current value and returns early when
        // it is null.
        val value = characteristic.value ?: return
        if (characteristic.uuid == BleUUID.CHAR_STATUS) {
            val addr = gatt.device.address
            debugLogStatusPacket(value, addr)
            val packet = value.copyOf()
            mainHandler.post {
                val fresh = sessions[gatt.device.address] ?: return@post
                if (fresh.gatt !== gatt) return@post
                parseDeviceState(packet, gatt.device.address)
            }
        }
    }

    private fun debugLogStatusPacket(value: ByteArray, addr: String) {
        val hex = value.joinToString(" ") { "%02X".format(it) }
        // byte8 is the unsigned value of the ninth byte, from 0 to 255, or -1 when the packet has
        // fewer than nine bytes.
        val byte8 = if (value.size >= 9) (value[8].toInt() and 0xFF) else -1
        Log.w("BleService", "[RX-CHAR7] size=${value.size} addr=$addr byte8=$byte8 hex=$hex")
    }

    // API 33+ callback
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        // The value is copied before the handler post, the same way as for notifications.
        val copy = value.copyOf()
        handleCharacteristicRead(gatt, characteristic, copy, status)
    }

    // API < 33 fallback callback
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // On API 33 and above the ByteArray overload already handles reads, so this one returns
        // early and a read is never processed twice.
        if (Build.VERSION.SDK_INT >= 33) return
        val value = characteristic.value?.copyOf()
        handleCharacteristicRead(gatt, characteristic, value, status)
    }

    private fun handleCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray?,
        status: Int,
    ) {
        val addr = gatt.device.address
        mainHandler.post {
            // The operation is completed before the update and ownership checks, so the queue
            // moves on even when the result itself is then ignored.
            completeOperation(gatt, "read:${characteristic.uuid}", status)
            val s = sessions[addr]
            if (OTAService.isActive) return@post
            // Results are applied only for the gatt that owns the live session, only when the read
            // succeeded and only when no update is running.
            if (s != null && s.gatt === gatt && status == BluetoothGatt.GATT_SUCCESS) {
            when (characteristic.uuid) {
                BleUUID.CHAR_COMMAND -> parseDeviceState(value, addr)
                BleUUID.CHAR_MANUFACTURER -> {
                    val v = value?.toString(Charsets.UTF_8)
                    // A blank manufacturer string is ignored, so a valid earlier name is kept.
                    if (!v.isNullOrBlank()) {
                        s.manufacturerName = v
                        manufacturerName = v
                    }
                }
                BleUUID.CHAR_SERIAL -> {
                    // The serial is normalized and written to both the session and the global
                    // field even when null, and only a non-null serial replaces the session's id.
                    val v = normalized(value?.toString(Charsets.UTF_8))
                    s.serialNumber = v
                    serialNumber = v
                    if (v != null) s.connectedDeviceId = v
                    if (!v.isNullOrBlank()) {
                        appState?.updateDeviceIdentity(addr, v, modelNumber, manufacturerName)
                        // Re-publish the connected state once the serial is known.
                        if (s.lastStatePacketAt > 0 && s.powerState >= 0) {
                            appState?.let { st ->
                                val list = st.devices
                                val i = deviceIndexForSession(list, s, addr)
                                if (i >= 0 && canPublishHomeState(list[i], s)) {
                                    list[i] = list[i].copy(
                                        isConnected = true,
                                        isReady = true,
                                        powerState = s.powerState,
                                    )
                                }
                            }
                        }
                    }
                }
                BleUUID.CHAR_MODEL -> {
                    val v = value?.toString(Charsets.UTF_8)
                    s.modelNumber = v
                    modelNumber = v
                }
                BleUUID.CHAR_FIRMWARE_REV -> {
                    val v = value?.toString(Charsets.UTF_8)?.trim()
                    if (!v.isNullOrBlank()) {
                        // The firmware version is stored under each distinct key: session id,
                        // serial and address. An id and serial both equal to "ABC123" with address
                        // "AA:BB" give the keys "ABC123" and "AA:BB", and each key is saved only
                        // when its stored version differs.
                        val keys = buildList {
                            s.connectedDeviceId?.takeIf { it.isNotEmpty() }?.let { add(it) }
                            s.serialNumber?.takeIf { it.isNotEmpty() }?.let { add(it) }
                            if (addr !in this) add(addr)
                        }.distinct()
                        for (k in keys) {
                            val p = loadDeviceParams(k)
                            if (p.firmwareVersion != v) {
                                p.firmwareVersion = v
                                saveDeviceParams(k, p)
                                Log.d("BleService", "firmware version (GATT): $v for $k")
                            }
                        }
                        // The tick is bumped in a separate post, so it runs after the current
                        // block has saved every key.
                        mainHandler.post { firmwareVersionTick++ }
                    }
                }
                else -> {}
            }
            }
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        // A read counts as successful only with a success status and an RSSI above -127, so a
        // value of -127 is treated as a failure.
        if (status == BluetoothGatt.GATT_SUCCESS && rssi > -127) {
            mainHandler.post {
                // proximityRSSI is one global value, so with several connections it holds
                // whichever device reported last; a success also resets that address's failure
                // count.
                proximityRSSI = rssi
                rssiFailCounts.remove(gatt.device.address)
                Log.d("BLE", "RSSI ok addr=${gatt.device.address} rssi=$rssi failCnt=0")
            }
        } else {
            // RSSI failures are only counted; disconnects are left to onConnectionStateChange.
            mainHandler.post {
                val s = sessions[gatt.device.address] ?: return@post
                // Failures are counted only for sessions that are ready.
                if (!s.isReady) return@post
                val failCnt = rssiFailCounts[gatt.device.address] ?: 0
                // The count stops at 3. From no entry the counts go 1, 2, 3; the warning is logged
                // only on the step from 2 to 3, and later failures keep the count at 3 with no
                // further log.
                val nextFail = (failCnt + 1).coerceAtMost(3)
                rssiFailCounts[gatt.device.address] = nextFail
                if (failCnt < 3 && nextFail == 3) {
                    Log.w("BleService", "RSSI read failed $nextFail times for ${gatt.device.address}; keep connected until definitive disconnect")
                }
            }
        }
    }

}
