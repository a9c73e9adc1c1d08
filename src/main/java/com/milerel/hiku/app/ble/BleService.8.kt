/*
 * Manages the app's Bluetooth LE connections as one shared object. It turns an id, serial, name or
 * scanned device into an ordered list of connection targets, connects to the first, and keeps the
 * rest as fallbacks. When no target can be built from an address, it records a pending scan
 * request and scans instead. Each connected peripheral has a DeviceSession in a Compose-observable
 * map keyed by address, and its GATT reads and writes go through that session's GattOperationQueue
 * on the main thread. Each queued step re-checks that the session and its BluetoothGatt are still
 * current and that OTA is not running.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType

object BleService {
    /**
     * Shared app state searched for known devices; while it is null, lookups by id, serial or name
     * find nothing.
     */
    var appState: AppState? = null

    private var appContext: Context? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * GATT of the current connection; operationTimeout only gives up on an attempt when the
     * timed-out GATT is this one.
     */
    private var gatt: BluetoothGatt? = null

    private var activeConnectTarget: ConnectTarget? = null
    /**
     * Set when connect cannot build a target from the given id and must find the device by
     * scanning.
     */
    private var pendingScanConnect: PendingScanConnect? = null
    /**
     * Per-peripheral sessions keyed by device address; the queue helpers compare entries by
     * identity to detect a replaced session.
     */
    private val sessions: SnapshotStateMap<String, DeviceSession> = mutableStateMapOf()
    /**
     * Fallback targets for the current attempt, cleared and refilled on each doConnect call.
     */
    private val activeAddressAlternatives = ArrayDeque<ConnectTarget>()
    /**
     * All queued GATT work and its timeouts run through this main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Recently scanned devices keyed by peripheral address. */
    private val recentDevicesByAddress = mutableMapOf<String, BluetoothDevice>()

    // Targets for a device: the scan result itself (if preferred), then the targets for each usable
    // connect address, without duplicates of the same address, address type and source.
    private fun connectTargetsFor(
        device: BluetoothDevice,
        scannedDevice: ScannedDevice?,
        preferScanResult: Boolean
    ): List<ConnectTarget> {
        val targets = mutableListOf<ConnectTarget>()
        // With no scan data the raw device is allowed; with scan data it must be marked
        // connectable.
        if (preferScanResult && (scannedDevice == null || scannedDevice.isConnectable) &&
            isUsableBluetoothAddress(device.address)
        ) {
            targets.add(ConnectTarget(device, safeAddressType(device), "scan-result"))
        }
        // Without scan data the device's own address is the only candidate.
        val addresses = scannedDevice?.connectAddresses
            ?: listOf(device.address).filter { isUsableBluetoothAddress(it) }
        addresses.filter { isUsableBluetoothAddress(it) }.distinct().forEach { address ->
            targets.addAll(connectTargetsForAddress(address, "candidate"))
        }
        // A scan-result target and a candidate target for the same address differ in source, so
        // both stay.
        return targets.distinctBy { "${it.device.address}:${it.addressType}:${it.source}" }
    }

    /**
     * Tries routes in order: a known app device, then the live connection, then a target built
     * straight from the address, and only then a scan.
     */
    fun connect(context: Context, address: String, name: String) {
        appContext = context.applicationContext
        
        val currentBleUuid = normalizedBleUuid(address)
        // The first BLE device matching by id, serial, BLE UUID or exact name wins; a name match
        // alone is enough.
        val existing = appState?.devices?.firstOrNull {
            it.connectType == ConnectType.BLE &&
            (it.id == address ||
                it.serialNumber == address ||
                (currentBleUuid != null && expectedBleUuid(it) == currentBleUuid) ||
                it.name == name)
        }
        if (existing != null) {
            connect(context, existing)
            return
        }
        // Already connected to this device: only the state is set again and no new GATT connection
        // is made.
        if (isCurrentConnectionFor(addressOrId = address, name = name)) {
            connectionState = BleConnectionState.Connected(name)
            return
        }

        // Null when the id is not a usable Bluetooth address or there is no adapter, which falls
        // through to the scan.
        val target = connectTargetForAddress(address, "address")
        if (target != null) {
            connect(context, target.device, name, null, true)
            return
        }

        // Ids starting with "X0" are carried as the serial number for matching scan results; any
        // other id leaves it null.
        prepareForConnection(name, address.takeIf { it.startsWith("X0") }, false)
        pendingScanConnect = PendingScanConnect(
            name = name,
            serialNumber = address.takeIf { it.startsWith("X0") },
            bleUuid = currentBleUuid
        )
        Log.d("BleService", "connect by id requires scan: id=$address name=$name serial=${pendingScanConnect?.serialNumber} bleUuid=${pendingScanConnect?.bleUuid}")
        startScan(false)
        // The pending request is bounded by a timeout registered under the requested name.
        schedulePendingScanTimeout(name)
    }

    /**
     * True only while ready and Connected and the requested device is the one linked now. A known
     * app device is checked through matchesCurrentDevice; otherwise serial and BLE UUID are
     * compared with the current connection's candidates.
     */
    private fun isCurrentConnectionFor(
        addressOrId: String? = null,
        name: String? = null,
        scannedDevice: ScannedDevice? = null,
        fallbackAddress: String? = null
    ): Boolean {
        if (!isReady || connectionState !is BleConnectionState.Connected) {
            return false
        }

        val knownDevice = appState?.devices?.firstOrNull {
            val id = addressOrId?.takeIf { value -> value.isNotBlank() }
            val bleUuid = normalizedBleUuid(id)
            // With no usable id, the first known device of any type is taken.
            id == null ||
                it.id == id ||
                it.serialNumber == id ||
                (bleUuid != null && expectedBleUuid(it) == bleUuid) ||
                it.name == name
        }
        if (knownDevice != null) {
            return matchesCurrentDevice(knownDevice, addressOrId ?: fallbackAddress)
        }

        val serial = candidateSerial(scannedDevice, addressOrId)
        val bleUuid = candidateBleUuid(scannedDevice, fallbackAddress ?: addressOrId)
        val sameSerial = serial != null && serial in currentSerialCandidates()
        val sameBleUuid = bleUuid != null && bleUuid in currentBleUuidCandidates()

        // When a BLE UUID is known, both values must match: a right serial with a different UUID
        // gives false. Without a UUID the serial alone decides.
        return if (bleUuid != null) {
            sameSerial && sameBleUuid
        } else {
            sameSerial
        }
    }

    // Connection targets for one address: the cached scan device plus, on API 33+, one target per
    // LE address type, with the stored preferred type first.
    private fun connectTargetsForAddress(address: String, source: String): List<ConnectTarget> {
        if (!isUsableBluetoothAddress(address)) return emptyList()
        val adapter = bluetoothAdapter ?: return emptyList()
        // A recently scanned device keeps the address type the scanner reported.
        val freshTarget = recentDevicesByAddress[address]
            ?.let { ConnectTarget(it, safeAddressType(it), "$source/scan-cache") }
        // getRemoteLeDevice, which takes an explicit address type, exists only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (freshTarget != null) return listOf(freshTarget)
            // getRemoteDevice throws on malformed addresses, which yields no target; this target
            // has a null address type.
            return runCatching { adapter.getRemoteDevice(address) }.getOrNull()
                ?.let { listOf(ConnectTarget(it, null, source)) } ?: emptyList()
        }

        // Address type last stored for this address; a missing key reads as -1, and any value
        // other than public or random is ignored.
        val preferred = appContext?.getSharedPreferences("ble_routes", Context.MODE_PRIVATE)
            ?.getInt("type_$address", -1)
            ?.takeIf { it == BluetoothDevice.ADDRESS_TYPE_PUBLIC || it == BluetoothDevice.ADDRESS_TYPE_RANDOM }

        // A stored random type gives [random, public]; with nothing stored the order is [public,
        // random].
        val addressTypes = listOfNotNull(preferred, BluetoothDevice.ADDRESS_TYPE_PUBLIC, BluetoothDevice.ADDRESS_TYPE_RANDOM).distinct()

        val addressTargets = addressTypes.mapNotNull { addressType ->
            runCatching {
                adapter.getRemoteLeDevice(address, addressType)
            }.getOrNull()?.let { ConnectTarget(it, addressType, source) }
        }

        // A stored type outranks the cached scan device; otherwise the scan device goes first.
        // distinctBy keeps the first target per address type, so with no stored type a cached
        // random-type device replaces the built random target.
        return if (preferred != null) {
            addressTargets + listOfNotNull(freshTarget)
        } else {
            listOfNotNull(freshTarget) + addressTargets
        }.distinctBy { it.addressType }
    }

    /**
     * Serial and name travel with the target so doConnect can copy them onto its fallbacks.
     */
    private fun targetForScanned(scanned: ScannedDevice, source: String): ConnectTarget =
        ConnectTarget(
            device = scanned.device,
            addressType = safeAddressType(scanned.device),
            source = source,
            serial = scanned.serialNumber,
            name = scanned.name
        )

    /**
     * A stored preferred address type or the cached scan device wins, as ordered by
     * connectTargetsForAddress.
     */
    private fun connectTargetForAddress(address: String, source: String): ConnectTarget? =
        connectTargetsForAddress(address, source).firstOrNull()

    /**
     * A target carrying remainingAlternatives reuses them as the fallback queue. A fresh target
     * gets its address's other address types, then itself again flagged as a compatibility
     * fallback.
     */
    private fun doConnect(context: Context, target: ConnectTarget, name: String) {
        activeConnectTarget = target
        activeAddressAlternatives.clear()

        val remaining = target.remainingAlternatives
        if (remaining != null) {
            activeAddressAlternatives.addAll(remaining)
        } else {
            // Alternatives: the same address with its other address types.
            val fallbacks = connectTargetsForAddress(target.device.address, "address-fallback")
                .filter { it.addressType != target.addressType }
                .map {
                    // Fallbacks keep the original serial and background-reconnect flag and take
                    // the requested name.
                    it.copy(
                        serial = target.serial,
                        name = name,
                        backgroundReconnect = target.backgroundReconnect
                    )
                }
            activeAddressAlternatives.addAll(fallbacks)

            // Final fallback: the original target again as a compatibility attempt.
            activeAddressAlternatives.add(
                target.copy(
                    source = "normal-link-compat",
                    compatibilityFallback = true
                )
            )
        }

        // Alternatives are queued before connectGatt; the retry timeout is scheduled after it.
        connectGatt(target, context)
        scheduleRetryTimeout(context, target, name)
    }

    // MARK: - GATT Operation Helper

    private fun createOperationQueue(
        ownedGatt: BluetoothGatt,
        sess: DeviceSession
    ): GattOperationQueue {
        // schedule returns a cancel function that removes the posted Runnable from the main
        // handler.
        return GattOperationQueue(
            schedule = { delayMs, action ->
                val callback = Runnable { action() }
                mainHandler.postDelayed(callback, delayMs)
                ({ mainHandler.removeCallbacks(callback) })
            },
            isCurrent = {
                // No queued work while OTA is active or once this session or its GATT was replaced.
                !OTAService.isActive &&
                    sessions[sess.peripheralAddress] === sess && sess.gatt === ownedGatt && sess.linkConnected
            },
            onLog = { message -> Log.w("BLE", "[GATT_QUEUE] addr=${sess.peripheralAddress} $message") }
        )
    }

    /**
     * The session is looked up only when the action runs, so work posted for a GATT that was since
     * replaced, disconnected or paused by OTA is skipped without notice.
     */
    private fun withOperationQueue(
        ownedGatt: BluetoothGatt,
        action: (DeviceSession, GattOperationQueue) -> Unit
    ) {
        val run = run@{
            val sess = sessions[ownedGatt.device.address]
            if (OTAService.isActive || sess == null || sess.gatt !== ownedGatt || !sess.linkConnected) return@run
            val operations = sess.operations ?: return@run
            action(sess, operations)
        }
        // On the main thread the action runs at once; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) run() else mainHandler.post(run)
    }

    /**
     * Only GATT_SUCCESS counts as success. Callbacks from an older GATT for the same address are
     * ignored, and the stalled flag clears only when the queue accepts the completion.
     */
    private fun completeOperation(ownedGatt: BluetoothGatt, key: String, status: Int) {
        val sess = sessions[ownedGatt.device.address] ?: return
        if (sess.gatt !== ownedGatt) return
        if (sess.operations?.complete(key, status == BluetoothGatt.GATT_SUCCESS) == true) {
            sess.operationStalled = false
        }
    }

    private fun operationTimeout(ownedGatt: BluetoothGatt, sess: DeviceSession) {
        // Marks the session stalled; during initialization moves on to the next connection candidate.
        if (OTAService.isActive || sessions[sess.peripheralAddress] !== sess || sess.gatt !== ownedGatt) return
        sess.operationStalled = true
        // Only a session still initializing on the current GATT abandons the attempt; a ready
        // session just stays marked stalled.
        if (!sess.isReady && gatt === ownedGatt) {
            tryNextCandidateOrFail("initialization callback timeout", ownedGatt)
        }
    }

    private fun enqueueRead(
        ownedGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        priority: Int = 20
    ) {
        // Default priority 20 is below the write default of 70. The start lambda gives the queue 1
        // when readCharacteristic refuses the request and 0 once it is issued.
        withOperationQueue(ownedGatt) { sess, queue ->
            queue.enqueue(
                GattOperationQueue.Operation(
                    key = "read:${characteristic.uuid}",
                    priority = priority,
                    coalesceKey = "read:${characteristic.uuid}",
                    coalesceIfActive = true,
                    start = {
                        if (!ownedGatt.readCharacteristic(characteristic)) {
                            1
                        } else {
                            0
                        }
                    },
                    onTimeout = { operationTimeout(ownedGatt, sess) }
                )
            )
        }
    }

    private fun enqueueWrite(
        ownedGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        priority: Int = 70,
        coalesceKey: String? = null,
        coalesceActive: Boolean = false,
        onFinished: (Boolean) -> Unit = {},
        canSend: () -> Boolean = { true },
        onAccepted: () -> Unit = {}
    ) {
        // The bytes are copied at once, since the queued start may run later and the caller could
        // reuse its array.
        val payload = data.copyOf()
        // A failed write is only logged and passed to onFinished; nothing is resent.
        withOperationQueue(ownedGatt) { sess, queue ->
            queue.enqueue(
                GattOperationQueue.Operation(
                    key = "write:${characteristic.uuid}",
                    priority = priority,
                    coalesceKey = coalesceKey,
                    coalesceIfActive = coalesceActive,
                    start = {
                        if (!canSend()) {
                            // canSend is checked when the operation starts, not when it is
                            // enqueued; a refusal gives 2 without touching the GATT.
                            2
                        } else {
                            // writeRaw's result is narrowed for the queue: 0 stays 0, 201 becomes
                            // 1, and any other value becomes 2.
                            when (writeRaw(ownedGatt, characteristic, payload)) {
                                0 -> 0
                                201 -> 1
                                else -> 2
                            }
                        }
                    },
                    onStarted = onAccepted,
                    onFinished = { success ->
                        if (!success) Log.w("BLE", "ordinary write failed addr=${sess.peripheralAddress} char=${characteristic.uuid}; no command replay")
                        onFinished(success)
                    },
                    onTimeout = { operationTimeout(ownedGatt, sess) }
                )
            )
        }
    }

    /**
     * Best-effort flush of Android's GATT service cache through the hidden refresh() method,
     * called by reflection. Failures are logged and reported as false.
     */
    private fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        return try {
            // getMethod finds only public methods; a null or non-Boolean result also counts as
            // false.
            val method = gatt.javaClass.getMethod("refresh")
            method.invoke(gatt) as? Boolean ?: false
        } catch (e: Exception) {
            Log.w("BleService", "gatt.refresh() reflection failed: ${e.message}")
            false
        }
    }
}
