/*
 * Handles what happens after a BLE connect attempt or link goes wrong, and sets up a link once it
 * is up. On a failure or overall timeout, tryNextCandidateOrFail does one of four things. It
 * retries the target's next address after a 400 ms settle, or it yields that address behind
 * another queued device. It can also apply reconnect backoff, or it declares the attempt failed
 * and falls back to the auto-reconnect scan. For a live link, service discovery and the two
 * notification subscriptions (command, then status) run one after another through each session's
 * operation queue and end in finishReady. The steps share gatt, activeConnectTarget, connectBusy,
 * the address alternatives and the pending queue, and they run on main-looper handlers. Most of
 * them return early while OTAService is active or when a callback's gatt no longer matches the
 * current session.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID

// This file shows one part of the BleService object: the retry and timeout handling,
// the disconnect path, service discovery, notification subscription and the write helpers.
// Members used here that other parts declare:
// val isScanning: Boolean
// var connectionState: BleConnectionState
// var isReady: Boolean
// var connectedDeviceId: String?
// var connectedBleUuid: String?
// fun normalized(value: String?): String?
// fun scannedEntryForGatt(gatt: BluetoothGatt): ScannedDevice?
// fun startAutoReconnectScan()
// fun markDeviceDisconnected(idOrSerial: String? = null)
// fun stopScan()
// fun stopRSSITimer()
// fun pumpConnectQueue(): Boolean
// fun enqueueWrite(...)
// fun connectGatt(target: ConnectTarget, context: Context? = ...)
// private fun targetForScanned(scanned: ScannedDevice, source: String): ConnectTarget
// private fun operationTimeout(ownedGatt: BluetoothGatt, sess: DeviceSession)
// private fun scheduleRetryTimeout(context: Context, target: ConnectTarget, name: String)
// private fun reconnectKey(target: ConnectTarget): String
// private fun enqueueConnectTarget(target: ConnectTarget)
// private fun hasRecentConnectableAdvertisement(address: String): Boolean
// private fun retireGatt(retired: BluetoothGatt)
// private fun targetIsActiveOrReady(t: ConnectTarget): Boolean
// private fun finishReady(gatt: BluetoothGatt, sess: DeviceSession, scannedEntry: ScannedDevice?)
object BleService {
    private const val TAG = "BleService"

    /**
     * Used by scheduleTimeout: an attempt still busy on the same gatt 24 000 ms after scheduling
     * is handed to tryNextCandidateOrFail as "overall timeout".
     */
    internal const val OVERALL_CONNECTION_TIMEOUT_MS = 24_000L

    /**
     * Keyed by gatt.device.address; guards below compare a session's gatt with the callback's gatt
     * to drop stale callbacks.
     */
    private val sessions: SnapshotStateMap<String, DeviceSession> = mutableStateMapOf()
    /**
     * When null, tryNextCandidateOrFail skips pumpConnectQueue (treating it as not retried) and
     * retries schedule no retry timeout.
     */
    private var appContext: Context? = null

    // ── State ────────────────────────────────────────────────────────────────

    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True while a connect attempt holds the controller; delayed retry runnables do nothing once
     * it has been cleared.
     */
    internal var connectBusy = false
    /**
     * Delayed runnables compare this by identity (===), so a newer target assigned in the meantime
     * turns an older runnable into a no-op.
     */
    internal var activeConnectTarget: ConnectTarget? = null

    /**
     * Searched by tryNextCandidateOrFail to requeue a failed background reconnect whose device is
     * still advertising.
     */
    var discoveredDevices: SnapshotStateList<ScannedDevice> = mutableStateListOf()
        private set

    /**
     * Set while ordinary automatic scanning is allowed; also gates the reconnect
     * recovery in tryNextCandidateOrFail.
     */
    internal var normalAutoScanAllowed = false
    /**
     * Cleared only by disconnect and cancelConnection in this code.
     */
    private var pendingConnectBleUuid: String? = null
    /**
     * Reset to 0 on final failure, disconnect and cancel.
     */
    internal var connectRetryCount = 0
    /**
     * Further addresses to try for the active connect target before it counts as failed.
     */
    internal val activeAddressAlternatives = ArrayDeque<ConnectTarget>()
    /**
     * Targets waiting for the controller; tryNextCandidateOrFail deduplicates by address or
     * normalized serial before appending.
     */
    private val pendingConnectTargets = ArrayDeque<ConnectTarget>()
    /**
     * failed(key, now) returns a backoff delay in ms for that reconnect key; disconnect clears all
     * recorded failures.
     */
    private val reconnectPolicy = NormalReconnectPolicy()

    /**
     * Per-device queues of pending app commands.
     */
    private val pendingCommandsByDevice = mutableMapOf<String, ArrayDeque<ByteArray>>()
    /**
     * While set and OTA is in its Reconnecting state, address alternatives are retried in place
     * instead of yielding to other queued devices.
     */
    private var postOTAReconnectSerial: String? = null

    /**
     * Ignores failures while OTA runs and any failure whose gatt is not the current one, so late
     * callbacks from retired connections cannot disturb a newer attempt.
     */
    internal fun tryNextCandidateOrFail(reason: String, failedGatt: BluetoothGatt?) {
        if (OTAService.isActive() || failedGatt != gatt) return
        // Cancels pending retry and overall-timeout work first so neither fires again on top of
        // this handling.
        retryHandler.removeCallbacksAndMessages(null)
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        // Only used as the display name for delayed retries and the final Failed state.
        val attemptName = when (val s = connectionState) {
            is BleConnectionState.Connecting -> s.deviceName
            is BleConnectionState.Connected -> s.deviceName
            is BleConnectionState.Failed -> s.deviceName
            BleConnectionState.Idle -> "Unknown"
        }
        val target = activeConnectTarget
        val address = failedGatt?.device?.address ?: target?.device?.address
        // A link that had actually come up is not retried on another address.
        if (failedGatt?.let { sessions[it.device.address]?.linkConnected } == true) {
            activeAddressAlternatives.clear()
        }
        Log.w(TAG, "$reason for $address, pending=${pendingConnectTargets.map { it.label }}")
        // The failed gatt is retired before anything else so the guards `gatt == null` in the
        // delayed runnables can see the controller as free.
        failedGatt?.let { retireGatt(it) }
        commandChar = null
        audioChar = null
        // Recomputed from the remaining sessions, so another ready device keeps isReady true after
        // this failure.
        isReady = sessions.values.any { it.isReady }

        // Each call consumes one alternative; with none left, control falls through to backoff and
        // final failure.
        val nextAlternative = activeAddressAlternatives.removeFirstOrNull()
        if (nextAlternative != null) {
            // While another device waits in the queue, this device's next address goes
            // to the back of the queue instead of being retried at once.
            val otherTargetWaiting = pendingConnectTargets.any { !targetIsActiveOrReady(it) }
            // Yield only when some pending target is neither active nor ready, unless a post-OTA
            // reconnect is underway.
            if (otherTargetWaiting && (postOTAReconnectSerial == null || OTAService.state !is OTAState.Reconnecting)) {
                // The yielded target carries the still-untried alternatives in its own list,
                // because the active list is cleared next.
                val yielded = nextAlternative.copy(
                    alternatives = activeAddressAlternatives.toList()
                )
                activeAddressAlternatives.clear()
                // Drops any other queued entry for the same address or serial so the device
                // appears once, at the back.
                pendingConnectTargets.removeAll {
                    it.device.address == yielded.device.address ||
                        (yielded.serial != null && normalized(it.serial) == normalized(yielded.serial))
                }
                pendingConnectTargets.addLast(yielded)
                activeConnectTarget = yielded
                Log.d(TAG, "ordinary multi-device retry yield: ${yielded.serial}")
                // After 400 ms, if nothing has claimed the controller (still busy, same target, no
                // gatt), frees it and pumps the queue so the waiting device runs first.
                mainHandler.postDelayed({
                    if (!OTAService.isActive() && connectBusy && activeConnectTarget === yielded && gatt == null) {
                        connectBusy = false
                        activeConnectTarget = null
                        pumpConnectQueue()
                    }
                }, 400L)
                return
            }
            activeConnectTarget = nextAlternative
            Log.w(TAG, "retry ordinary link after controller settle: ${nextAlternative.label} " +
                "autoConnect=${nextAlternative.autoConnect}")
            val retryName = attemptName
            // After a 400 ms settle the same target reconnects on the next address, with a fresh
            // retry timeout and overall timeout under the original attempt name.
            mainHandler.postDelayed({
                if (!OTAService.isActive() && connectBusy && activeConnectTarget === nextAlternative && gatt == null) {
                    connectGatt(nextAlternative)
                    appContext?.let { scheduleRetryTimeout(it, nextAlternative, retryName) }
                    scheduleTimeout(retryName)
                }
            }, 400L)
            return
        }

        // A failed background reconnect gets its backoff; a matching device that
        // advertised recently is queued again as a background reconnect.
        val failedTarget = activeConnectTarget
        // Only targets flagged as background reconnects record backoff; user-started connects skip
        // this block.
        if (failedTarget?.backgroundReconnect == true) {
            val key = reconnectKey(failedTarget)
            val delay = reconnectPolicy.failed(key, SystemClock.elapsedRealtime())
            Log.w(TAG, "ordinary reconnect backoff serial=${failedTarget.serial} delay=${delay}ms reason=$reason")
            if (normalAutoScanAllowed) {
                // Identity is the normalized serial when the target has one, otherwise the
                // address; the device must also be connectable and have advertised connectably
                // recently.
                discoveredDevices.firstOrNull { scanned ->
                    val identityMatches = if (failedTarget.serial != null) {
                        normalized(scanned.serialNumber) == normalized(failedTarget.serial)
                    } else {
                        scanned.device.address == failedTarget.device.address
                    }
                    identityMatches && scanned.isConnectable() &&
                        hasRecentConnectableAdvertisement(scanned.device.address)
                }?.let { recovered ->
                    enqueueConnectTarget(
                        targetForScanned(recovered, "auto-reconnect-recovery").copy(
                            backgroundReconnect = true
                        )
                    )
                }
            }
        }

        // Frees the controller before pumping so a queued target, including one just requeued
        // above, can start now.
        activeConnectTarget = null
        connectBusy = false
        // If pumping starts nothing (or there is no context), the attempt is final: state becomes
        // Failed and the device is marked disconnected by serial.
        val retried = appContext?.let { pumpConnectQueue() } ?: false
        if (!retried) {
            pendingConnectAddress = null
            connectRetryCount = 0
            connectionState = BleConnectionState.Failed(attemptName, reason)
            failedTarget?.serial?.let { markDeviceDisconnected(it) }
            // Nothing left to try: fall back to the auto-reconnect scan.
            if (!isScanning && !OTAService.isActive()) {
                startAutoReconnectScan()
            }
        }
    }

    /**
     * Replaces any earlier overall timeout; the runnable captures the gatt current at scheduling
     * time and only acts if that gatt is still current and the connect is still busy.
     */
    private fun scheduleTimeout(name: String) {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val timeoutGatt = gatt
        val runnable = Runnable {
            if (!OTAService.isActive() && connectBusy && gatt == timeoutGatt) {
                Log.w(TAG, "overall timeout for $name")
                tryNextCandidateOrFail("overall timeout", timeoutGatt)
            }
        }
        timeoutRunnable = runnable
        mainHandler.postDelayed(runnable, OVERALL_CONNECTION_TIMEOUT_MS)
    }

    /**
     * Cancels every timer and wake-up first so no posted callback can restart a connection during
     * teardown, then closes each session's operation queue before disconnecting and closing its
     * gatt.
     */
    fun disconnect() {
        reconnectQueueWake?.let { mainHandler.removeCallbacks(it) }
        reconnectQueueWake = null
        reconnectPolicy.clear()
        retryHandler.removeCallbacksAndMessages(null)
        stopRSSITimer()
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        sessions.values.forEach {
            it.operations?.close()
            it.phase = GattSessionPhase.DISCONNECTED
            it.gatt?.disconnect()
            it.gatt?.close()
            it.isReady = false
            it.commandChar = null
            it.audioChar = null
        }
        // Sessions and queued commands are dropped entirely; a later connect starts from an empty
        // map.
        sessions.clear()
        pendingCommandsByDevice.clear()
        // The top-level gatt is disconnected and closed separately as well, in case it has no
        // entry in sessions.
        gatt?.disconnect()
        gatt?.close()
        // Called without an id, unlike the serial-specific call on final failure.
        markDeviceDisconnected()
        gatt        = null
        commandChar = null
        audioChar   = null
        isReady     = false
        connectedDeviceId = null
        connectedBleUuid = null
        connectionState = BleConnectionState.Idle
        pendingConnectAddress = null
        pendingConnectBleUuid = null
        connectRetryCount = 0
        pendingConnectTargets.clear()
        activeAddressAlternatives.clear()
        activeConnectTarget = null
        connectBusy = false
    }

    /**
     * Clears pending connect state and stops scanning before disconnect, so scan results cannot
     * queue a new attempt while teardown runs; disconnect then repeats several of these resets.
     */
    fun cancelConnection() {
        retryHandler.removeCallbacksAndMessages(null)
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingConnectAddress = null
        pendingConnectBleUuid = null
        connectRetryCount = 0
        pendingConnectTargets.clear()
        stopScan()
        disconnect()
    }

    /**
     * Runs only for the gatt that currently owns its address's session.
     */
    internal fun requestMtuThenDiscover(gatt: BluetoothGatt) {
        if (OTAService.isActive()) return
        val session = sessions[gatt.device.address]
        if (session?.gatt != gatt) return
        // The MTU is left at its default; service discovery starts directly.
        startServiceDiscoveryIfNeeded(gatt, "connected")
    }

    internal fun startServiceDiscoveryIfNeeded(gatt: BluetoothGatt, reason: String) {
        // Posted to the main handler, so the OTA, stale-gatt and already-started checks are made
        // at run time, not at call time.
        mainHandler.post {
            if (OTAService.isActive()) return@post
            val session = sessions[gatt.device.address]
            if (session?.gatt != gatt) {
                Log.w("BLE", "service discovery ignored for stale gatt addr=${gatt.device.address} reason=$reason")
                return@post
            }
            // discoveryStarted makes discovery one-shot per session even if this is called several
            // times.
            if (session.isReady || session.discoveryStarted) return@post
            session.discoveryStarted = true; session.phase = GattSessionPhase.DISCOVERING
            val startedAt = SystemClock.elapsedRealtime()
            // The operation's start returns 0 when discoverServices accepted the request and 1
            // otherwise; a failed completion goes through tryNextCandidateOrFail, a timeout
            // through operationTimeout.
            session.operations?.enqueue(GattOperationQueue.Operation(
                identity = "services",
                priority = 100,
                readableDescription = "services",
                mandatory = true,
                timeoutMs = 24_000L,
                start = { if (gatt.discoverServices()) 0 else 1 },
                onTimeout = { operationTimeout(gatt, session) },
                onComplete = { success ->
                    Log.d(
                        "BLE",
                        "service discovery finished addr=${gatt.device.address} serial=${session.serialNumber} success=$success elapsed=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                    if (!success && !OTAService.isActive()) tryNextCandidateOrFail("service discovery failed", gatt)
                }
            ))
        }
    }

    /**
     * Enables one notification descriptor at a time: the command characteristic
     * first, then status, after which the session is finished as ready.
     */
    internal fun subscribeNotification(gatt: BluetoothGatt, sess: DeviceSession, uuid: UUID) {
        // Both checks are needed: the address must still map to this exact session object and that
        // session must still hold this gatt.
        if (OTAService.isActive() || sessions[gatt.device.address] !== sess || sess.gatt != gatt) return
        // The descriptor is looked up directly and, failing that, by scanning the characteristic's
        // descriptor list for the client config UUID.
        val characteristic = gatt.getService(BleUUID.SERVICE)?.getCharacteristic(uuid)
        val descriptor = characteristic?.getDescriptor(BleUUID.CLIENT_CONFIG)
            ?: characteristic?.descriptors?.firstOrNull { it.uuid == BleUUID.CLIENT_CONFIG }
        // A missing command descriptor is tolerated and skipped to status; a missing status
        // descriptor fails the attempt.
        if (characteristic == null || descriptor == null) {
            if (uuid == BleUUID.CHAR_COMMAND) {
                subscribeNotification(gatt, sess, BleUUID.CHAR_STATUS)
            } else {
                tryNextCandidateOrFail("missing status notification descriptor", gatt)
            }
            return
        }
        // Local notification routing is enabled before the remote descriptor write; if it is
        // refused nothing is queued.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            tryNextCandidateOrFail("local notification rejected char=$uuid", gatt)
            return
        }
        // Marks which descriptor write is in flight; cleared only after that write succeeds.
        sess.pendingNotification = uuid
        sess.operations?.enqueue(
            GattOperationQueue.Operation(
                identity = "descriptor:$uuid",
                priority = 100,
                readableDescription = "descriptor:$uuid",
                mandatory = true,
                start = {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // API 33+: SUCCESS maps to 0, write-busy to 1, any other status to 2.
                        when (gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            BluetoothStatusCodes.SUCCESS -> 0
                            BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY -> 1
                            else -> 2
                        }
                    } else {
                        // Before API 33 the value is set on the descriptor object, then written;
                        // the boolean result maps to 0 or 1.
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        if (gatt.writeDescriptor(descriptor)) {
                            0
                        } else {
                            1
                        }
                    }
                },
                onTimeout = { operationTimeout(gatt, sess) },
                onComplete = { success ->
                    if (OTAService.isActive() || sess.gatt != gatt || sessions[gatt.device.address] !== sess) return@Operation
                    if (!success) {
                        tryNextCandidateOrFail("notification failed char=$uuid", gatt)
                        return@Operation
                    }
                    sess.pendingNotification = null
                    if (uuid == BleUUID.CHAR_COMMAND) {
                        subscribeNotification(gatt, sess, BleUUID.CHAR_STATUS)
                    } else {
                        finishReady(gatt, sess, scannedEntryForGatt(gatt))
                    }
                }
            )
        )
    }

    /**
     * Writes without response; returns the platform status, 0 for a started legacy
     * write, or Int.MAX_VALUE when the write could not be started.
     */
    private fun writeRaw(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, data: ByteArray): Int {
        // Stays Int.MAX_VALUE when the write throws or a legacy write returns false; exceptions
        // are logged, not rethrown.
        var result = Int.MAX_VALUE
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // On API 33+ the platform status code is returned unchanged, e.g.
                // BluetoothStatusCodes.SUCCESS.
                result = gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            } catch (e: Exception) {
                Log.e("BLE", "writeRaw TIRAMISU failed addr=${gatt.device.address}", e)
            }
        } else {
            // Before API 33 the data and write type are stored on the characteristic object itself
            // before writing.
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            try {
                if (gatt.writeCharacteristic(characteristic)) {
                    result = 0
                }
            } catch (e: Exception) {
                Log.e("BLE", "writeRaw legacy failed addr=${gatt.device.address}", e)
            }
        }
        return result
    }

    private fun triggerStatusWrite(gatt: BluetoothGatt, statusChar: BluetoothGattCharacteristic, attempt: Int) {
        // Queues the same single zero byte to the status characteristic as probeStatus, at
        // priority 80 instead of 10.
        enqueueWrite(gatt, statusChar, byteArrayOf(0), 80, "state", true)
    }

    internal fun probeStatus(gatt: BluetoothGatt, sess: DeviceSession) {
        // Returns silently when the service or status characteristic is absent.
        val characteristic = gatt.getService(BleUUID.SERVICE)?.getCharacteristic(BleUUID.CHAR_STATUS) ?: return
        enqueueWrite(gatt, characteristic, byteArrayOf(0), 10, "state", true) {
            // Uses wall-clock time, unlike the elapsedRealtime stamps elsewhere; lastProbeWriteAt
            // is updated every time.
            val now = System.currentTimeMillis()
            sess.lastProbeWriteAt = now
            // stateProbeStartedAt keeps the first probe time: it is set only while still 0, so
            // later probes leave it unchanged.
            if (sess.stateProbeStartedAt == 0L) {
                sess.stateProbeStartedAt = now
            }
        }
    }

    /**
     * Cleared on final failure, disconnect and cancel.
     */
    private var pendingConnectAddress: String? = null

    /**
     * The single overall-timeout runnable, kept so it can be removed before a new one is posted or
     * on teardown.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * A separate handler so removeCallbacksAndMessages(null) clears only retry work and leaves
     * mainHandler posts alone.
     */
    internal val retryHandler = Handler(Looper.getMainLooper())

    // ── GATT ─────────────────────────────────────────────────────────────────

    var gatt:        BluetoothGatt? = null
        /**
         * The current connection's gatt; failures, timeouts and delayed retries compare against it
         * and treat null as a free controller.
         */
        private set
    /**
     * Cleared on every failed attempt and on disconnect along with audioChar.
     */
    internal var commandChar: BluetoothGattCharacteristic? = null
    var audioChar:   BluetoothGattCharacteristic? = null

    /**
     * Cancelled and cleared first thing in disconnect.
     */
    private var reconnectQueueWake: Runnable? = null
}
