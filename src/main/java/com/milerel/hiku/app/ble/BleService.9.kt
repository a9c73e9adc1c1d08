package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale

// Connection flow of the BleService object: starting a GATT connection,
// retry and timeout handling, the reconnect queue and its wake-up, and
// tearing down a GATT handle.
// Members used here but declared elsewhere in the object:
//   private class ControlReconnectTarget
//   private val gattCallback: BluetoothGattCallback
//   fun setConnectionState(state: BleConnectionState)
//   var isReady: Boolean
//   var serialNumber: String?
//   var connectedDeviceId: String?
//   private fun controlMatches(target: ControlReconnectTarget, serial: String?, address: String?): Boolean
//   fun normalized(value: String?): String?
//   fun isDeviceReady(device: DeviceModel): Boolean
//   fun isDeviceReady(deviceId: String): Boolean
//   private fun prepareForConnection(name: String, pendingSerial: String?, scheduleConnectionTimeout: Boolean)
//   private fun doConnect(context: Context, target: ConnectTarget, name: String)
//   private fun createOperationQueue(ownedGatt: BluetoothGatt, sess: DeviceSession): GattOperationQueue
//   fun tryNextCandidateOrFail(reason: String, failedGatt: BluetoothGatt? = gatt)
//   private fun scheduleTimeout(name: String)
object BleService {

    private const val TAG = "BleService"

    private var appContext: Context? = null
    var gatt: BluetoothGatt? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingConnectAddress: String? = null
    private var pendingConnectBleUuid: String? = null
    private var pendingConnectSerial: String? = null

    private var discoveredDevices: SnapshotStateList<ScannedDevice> = mutableStateListOf()

    // Multi-session support: one DeviceSession per device address.
    private val sessions: SnapshotStateMap<String, DeviceSession> = mutableStateMapOf()
    private val pendingConnectTargets = ArrayDeque<ConnectTarget>()
    private val lastConnectAttemptAt = mutableMapOf<String, Long>()
    private val reconnectPolicy = NormalReconnectPolicy()
    private var reconnectQueueWake: Runnable? = null

    private val recentScansByAddress = mutableMapOf<String, RecentScanDevice>()
    private const val FRESH_PRIORITY_WINDOW_NANOS = 5_000_000_000L
    private var activeConnectTarget: ConnectTarget? = null

    // Serial of the device to reconnect after an OTA update: while OTA is
    // reconnecting, only this target is taken from the queue.
    private var postOTAReconnectSerial: String? = null
    private var controlReconnectTarget: ControlReconnectTarget? = null

    // Set while a connection attempt taken from the queue is in flight; the
    // queue starts no other attempt meanwhile.
    private var connectBusy = false

    private const val CONNECT_TIMEOUT_NORMAL_MS = 8_000L
    private val RETRY_INTERVAL = 1500L

    private val retryHandler = Handler(Looper.getMainLooper())
    internal var connectRetryCount = 0

    private fun connectGatt(t: ConnectTarget, ctx: Context?) {
        // During OTA nothing is retired or recorded.
        if (OTAService.isActive()) return
        val device = t.device
        val context = ctx ?: appContext

        // A new candidate for the same address retires the prior physical
        // client instead of leaving it dangling.
        sessions[device.address]?.gatt?.let { retireGatt(it) }

        val session = DeviceSession(device.address)
        session.serialNumber = normalized(t.serial)
        session.connectedDeviceId = session.serialNumber ?: device.address
        // Replaces any earlier session for this address. The device id falls back to the address
        // when there is no serial.
        sessions[device.address] = session

        // Track the attempt in progress.
        this.activeConnectTarget = t
        this.pendingConnectAddress = device.address
        this.pendingConnectBleUuid = device.address
        pendingConnectSerial = session.serialNumber
        lastConnectAttemptAt[t.device.address] = System.currentTimeMillis()

        Log.d(TAG, "connectGatt: target=${t.label} autoConnect=${t.autoConnect} ctx=${context != null}")

        // No context or a thrown exception leaves the handle null. The exception is logged.
        val ownedGatt = context?.let {
            runCatching {
                device.connectGatt(it, t.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }.onFailure { error ->
                Log.e(TAG, "connectGatt rejected: ${t.label}", error)
            }.getOrNull()
        }
        // Assigned even when null, clearing the shared handle after a failed attempt.
        gatt = ownedGatt
        if (ownedGatt != null) {
            session.gatt = ownedGatt
            session.operations = createOperationQueue(ownedGatt, session)
        }
        if (ownedGatt == null) Log.e(TAG, "connectGatt returned null")
    }

    private fun scheduleRetryTimeout(ctx: Context?, t: ConnectTarget, name: String) {
        // Clears every pending retry timer, so at most one retry timeout is ever armed.
        retryHandler.removeCallbacksAndMessages(null)
        val ownerGatt = gatt
        // Waits 8000 ms for autoConnect targets, which may connect slowly, and 1500 ms for direct
        // ones.
        retryHandler.postDelayed({
            // Runs only if no newer attempt replaced the handle captured at scheduling time and a
            // queued attempt is still in flight, so stale timers do nothing.
            if (!OTAService.isActive() && gatt === ownerGatt && connectBusy) {
                val session = sessions[t.device.address]
                if (session?.linkConnected == true) return@postDelayed
                val currentSerial = t.serial
                val candidates = discoveredDevices
                    .filter { currentSerial != null && normalized(it.serialNumber) == normalized(currentSerial) }
                val freshScan =
                    candidates.firstOrNull()
                // Only non-scan targets, such as a stored address, switch to a scanned device with
                // the same serial but a different address.
                val addressMismatch = freshScan != null &&
                    !t.source.contains("scan", ignoreCase = true) &&
                    freshScan.device.address != t.device.address
                if (freshScan != null && addressMismatch) {
                    val fresh = ConnectTarget(
                        freshScan.device,
                        safeAddressType(freshScan.device),
                        "retry-fresh-scan",
                        freshScan.serialNumber,
                        freshScan.name,
                        backgroundReconnect = t.backgroundReconnect,
                    )
                    Log.w(TAG, "direct address timeout; switch to fresh scan target ${fresh.label}")
                    // Retires the timed-out handle before the fresh attempt, resets the retry
                    // count and re-arms the timeout for the new target.
                    ownerGatt?.let(::retireGatt)
                    connectRetryCount = 0
                    connectGatt(fresh, ctx)
                    scheduleRetryTimeout(ctx, fresh, name)
                    return@postDelayed
                }
                // Hand off to the next candidate.
                tryNextCandidateOrFail("connection callback timeout", ownerGatt)
            }
        }, if (t.autoConnect) CONNECT_TIMEOUT_NORMAL_MS else RETRY_INTERVAL)
    }

    /**
     * Same device when addresses match, or when the first has a serial and both normalize equal.
     */
    private fun sameConnectIdentity(a: ConnectTarget, b: ConnectTarget): Boolean =
        a.device.address == b.device.address ||
            (a.serial != null && normalized(a.serial) == normalized(b.serial))

    /**
     * Falls back to the address uppercased with Locale.ROOT, so address case and the default
     * locale do not split keys.
     */
    private fun reconnectKey(target: ConnectTarget): String =
        normalized(target.serial) ?: target.device.address.uppercase(Locale.ROOT)

    private fun reconnectCandidate(target: ConnectTarget): NormalReconnectPolicy.Candidate =
        NormalReconnectPolicy.Candidate(
            reconnectKey(target),
            target.backgroundReconnect,
            hasRecentConnectableAdvertisement(target.device.address),
            target.remainingAlternatives != null || target.autoConnect,
        )

    private fun enqueueConnectTarget(target: ConnectTarget) {
        if (targetIsActiveOrReady(target)) return
        val duplicate = pendingConnectTargets.firstOrNull { sameConnectIdentity(it, target) }
        // A duplicate is otherwise dropped, keeping its original queue position.
        if (duplicate != null) {
            // A foreground request replaces a queued background one for the
            // same device and goes to the front of the queue.
            if (duplicate.backgroundReconnect && !target.backgroundReconnect) {
                pendingConnectTargets.remove(duplicate)
                pendingConnectTargets.addFirst(target)
            }
            return
        }
        pendingConnectTargets.addLast(target)
    }

    private fun scheduleReconnectQueueWake(delayMs: Long) {
        // Replaces any earlier wake so only one is pending.
        reconnectQueueWake?.let(mainHandler::removeCallbacks)
        val wake = Runnable {
            reconnectQueueWake = null
            if (!OTAService.isActive()) pumpConnectQueue()
        }
        reconnectQueueWake = wake
        // A zero or negative wait still posts, with a 1 ms delay.
        mainHandler.postDelayed(wake, delayMs.coerceAtLeast(1L))
        Log.d(TAG, "ordinary reconnect queue waiting ${delayMs}ms; slot remains free")
    }

    private fun hasRecentConnectableAdvertisement(address: String): Boolean {
        val scan = recentScansByAddress[address] ?: return false
        val ageNs = SystemClock.elapsedRealtimeNanos() - scan.timestampNanos
        // Recent means connectable and at most 5 s old. A zero timestamp or a negative age, a
        // timestamp later than now, does not count.
        return scan.isConnectable && scan.timestampNanos > 0L && ageNs in 0..FRESH_PRIORITY_WINDOW_NANOS
    }

    private fun retireGatt(retired: BluetoothGatt) {
        sessions[retired.device.address]?.let { session ->
            if (session.gatt === retired) {
                session.operations?.close()
                session.phase = GattSessionPhase.DISCONNECTED
                session.linkConnected = false
                session.isReady = false
                session.pendingNotification = null
                session.gatt = null
                // Remove only ownership that belongs to this handle. A NEW candidate
                // may already be registered for the same address and must not be
                // evicted by the old handle's callback/cleanup.
                sessions.remove(retired.device.address)
            }
        }
        // The shared handle is cleared only when it is this one, so a newer connection is left
        // alone.
        if (gatt === retired) gatt = null
        // Disconnect and close are each attempted even if the other throws.
        runCatching { retired.disconnect() }
        runCatching { retired.close() }
    }

    private fun pumpConnectQueue(): Boolean {
        if (OTAService.isActive()) {
            Log.d(TAG, "pumpConnectQueue skipped: OTA owns BLE stack")
            return false
        }
        if (connectBusy) return false
        val ctx = appContext ?: return false

        reconnectQueueWake?.let(mainHandler::removeCallbacks)
        reconnectQueueWake = null
        // Drops queued targets whose device is already ready or currently connecting.
        pendingConnectTargets.removeAll { targetIsActiveOrReady(it) }

        var selected: ConnectTarget? = null
        postOTAReconnectSerial?.let { serial ->
            val stillReconnecting = OTAService.state is OTAState.Reconnecting
            if (!stillReconnecting) {
                postOTAReconnectSerial = null
            } else {
                selected = pendingConnectTargets.firstOrNull { normalized(it.serial) == serial }
                // While OTA reconnects, nothing else is connected until this
                // target is in the queue.
                if (selected == null) return false
            }
        }
        // The control target is preferred only with OTA idle and once it no longer waits for a
        // reset.
        if (selected == null && OTAService.state is OTAState.Idle) {
            val control = controlReconnectTarget
            if (control != null && !control.waitingForReset) {
                selected = pendingConnectTargets.firstOrNull {
                    controlMatches(control, it.serial, it.device.address)
                }
            }
        }

        val candidates = pendingConnectTargets.toList()
        val now = SystemClock.elapsedRealtime()
        // The OTA or control target wins over the policy. Otherwise the policy picks an index into
        // the snapshot taken above.
        val target = selected ?: reconnectPolicy.selectIndex(candidates.map(::reconnectCandidate), now)
            ?.let { candidates[it] }
        if (target == null) {
            // Nothing ready yet: one wake is scheduled for the shortest wait. An empty queue
            // schedules none.
            val nextWait = candidates.minOfOrNull { reconnectPolicy.waitMs(reconnectCandidate(it), now) }
            nextWait?.let(::scheduleReconnectQueueWake)
            return false
        }
        // Dequeued and marked busy before connecting, so re-entrant pumps return false until this
        // attempt ends.
        pendingConnectTargets.remove(target)
        connectBusy = true
        connectRetryCount = 0
        val serial = target.serial
        Log.d(TAG, "connect next from queue: ${target.label} serial=$serial")
        val name = target.name ?: target.serial ?: target.label
        prepareForConnection(name, target.serial, scheduleConnectionTimeout = false)
        setConnectionState(BleConnectionState.Connecting(name))
        doConnect(ctx, target, name)
        scheduleTimeout(name)
        return true
    }

    /**
     * Also counts a device whose handle is the current one while a queued connect is in flight.
     */
    private fun targetIsActiveOrReady(t: ConnectTarget): Boolean =
        t.serial?.let { isDeviceReady(it) } == true ||
            sessions[t.device.address]?.isReady == true ||
            (gatt?.device?.address == t.device.address && connectBusy)

}
