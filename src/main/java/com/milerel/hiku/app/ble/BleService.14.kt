/*
 * Sends commands to connected BLE devices and tracks their per-device state. It switches the brake
 * with an acknowledged, retried write, uploads a favorites list in timed batches followed by a
 * start command, polls RSSI and device state on timers, and builds gyro and mount calibration
 * frames. All of this shares the sessions map, keyed by peripheral address on the brake and
 * favorites paths, plus per-address request maps. All delayed and repeating work is posted to one
 * main-thread handler. In-flight work checks identity against the stored session, GATT and request
 * objects, so work from a replaced session or a newer request is dropped.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateMap

object BleService {
    /**
     * Every retry, batch step and timer is posted here, so these callbacks run on the main thread;
     * sendFavoriteList re-posts itself here when it is called from another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var commandChar: BluetoothGattCharacteristic? = null
    private val sessions = SnapshotStateMap<String, DeviceSession>()
    private var activeDeviceId: String? = null
    private var rssiRunnable: Runnable? = null
    private var batteryRefreshRunnable: Runnable? = null
    /**
     * Counts consecutive failed RSSI requests per session key; a success resets the count to 0,
     * and restarting the timer clears it.
     */
    private val rssiFailCounts = mutableMapOf<String, Int>()
    private val pendingFavListRunnables = mutableMapOf<String, Runnable>()
    /**
     * Holds the current favorites start per address; a newer start replaces it, which makes the
     * canSend checks of older closures return false.
     */
    private val favoriteStarts = mutableMapOf<String, FavoriteStart>()
    /**
     * Holds at most one brake request per address; retries and acks must match its token.
     */
    private val brakeRequests = mutableMapOf<String, BrakeRequest>()
    /**
     * Snapshot state maps, so Compose readers recompose when a brake target or error is added or
     * removed.
     */
    val pendingBrakeTargets = SnapshotStateMap<String, Boolean>()
    val brakeCommandErrors = SnapshotStateMap<String, String>()

    fun brakeTarget(deviceId: String): Boolean? {
        // Returns null when no session resolves, even if a target is stored under the raw id.
        val session = sessionFor(deviceId) ?: return null
        return pendingBrakeTargets[session.peripheralAddress]
    }

    fun brakeError(deviceId: String): String? =
        brakeCommandErrors[sessionFor(deviceId)?.peripheralAddress ?: deviceId]

    // Resends the brake command until it is acknowledged, the owning link changes or attempts run out.
    private fun retryBrake(address: String, token: Int) {
        // The token check ends an older retry chain once a newer request has replaced it under the
        // same address.
        val request = brakeRequests[address]?.takeIf { it.token == token } ?: return
        val session = sessions[address]
        // Each pass raises attempts by one, so once attempts reaches 4 the next pass falls through
        // to failure, as does an active OTA, a replaced session or GATT, or a dropped link.
        if (!OTAService.isActive && session != null && session === request.owner &&
            session.gatt === request.ownedGatt && session.isReady &&
            session.linkConnected && session.commandChar != null && request.attempts < 4
        ) {
            request.attempts += 1
            val commandChar = session.commandChar!!
            enqueueWrite(request.ownedGatt, commandChar, request.payload)
            Log.d("", "[BRAKE TX] addr=$address$token enabled=${request.desired} attempt=${request.attempts}")
            mainHandler.postDelayed({ retryBrake(address, token) }, 1000L)
            return
        }
        // The failure path records an error, drops the request and its pending target, and bumps
        // the tick so observers refresh.
        brakeCommandErrors[address] = "brake_switch_failed"
        brakeRequests.remove(address)
        pendingBrakeTargets.remove(address)
        deviceStateTick += 1
    }

    // Ack frame: F3 AC <enabled 0/1> <token hi> <token lo>
    private fun receiveBrakeAck(b: List<Int>, address: String, owner: DeviceSession) {
        // Anything other than exactly five values with the F3 AC prefix and an enabled flag of 0
        // or 1 is ignored.
        if (b.size != 5 || b[0] != 0xF3 || b[1] != 0xAC || b[2] !in 0..1) return
        val request = brakeRequests[address] ?: return
        // The token is big-endian: bytes 0x01 and 0x2C give 300.
        val token = (b[3] shl 8) or b[4]
        // A mismatched ack is ignored, and the retry chain keeps running until it succeeds or
        // fails.
        if (request.token == token && request.desired == (b[2] != 0) &&
            sessions[address] === owner && request.owner === owner &&
            owner.gatt === request.ownedGatt && owner.isReady
        ) {
            owner.currentDeviceState = owner.currentDeviceState?.copy(brakeEnabled = request.desired)
            owner.deviceBrakeEnabled = request.desired
            // The top-level state mirrors the acked value only when this session is the active
            // one.
            if (activeSession() === owner) {
                currentDeviceState = owner.currentDeviceState
                deviceBrakeEnabled = request.desired
            }
            brakeRequests.remove(address)
            brakeCommandErrors.remove(address)
            pendingBrakeTargets.remove(address)
            deviceStateTick += 1
            Log.d("", "[BRAKE ACK] addr=$address$token enabled=${request.desired}")
            // Re-reads state after the ack so the stored state matches the device.
            readCurrentState(address)
        }
    }

    fun sendFavoriteList(entries: List<ByteArray>, repeatCount: Int, startIdx: Int, source: String, deviceId: String? = null) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Copies the arrays before the thread hop, so later changes by the caller do not alter
            // what is sent; the target is fixed now, and the call is dropped if none is known.
            val snapshot = entries.map { it.copyOf() }
            val targetId = deviceId ?: activeDeviceId ?: return
            mainHandler.post { sendFavoriteList(snapshot, repeatCount, startIdx, source, targetId) }
            return
        }
        // An empty deviceId counts as absent; the fallback is the active device, then the first
        // ready session.
        val targetId = deviceId?.takeIf { it.isNotEmpty() }
            ?: activeDeviceId
            ?: sessions.values.firstOrNull { it.isReady }?.connectedDeviceId
            ?: return
        cancelFavoriteStart(targetId)
        if (entries.isEmpty()) {
            // An empty list sends subcommand 1, which also clears the playback source through
            // sendFavoriteCommand.
            sendFavoriteCommand(1, deviceId = targetId)
            return
        }
        val session = sessionFor(targetId) ?: return
        val g = session.gatt ?: return
        val c = session.commandChar ?: return
        if (!session.isReady || !session.linkConnected || OTAService.isActive) return
        val brakeKey = session.peripheralAddress
        // Sends at most 20 entries, and the header's count byte reflects that cap.
        val snapshot = entries.take(20).map { it.copyOf() }
        val start = FavoriteStart(session, FavoritePlaybackStartGuard(SystemClock.elapsedRealtime()))
        favoriteStarts[brakeKey] = start
        saveFavPlaySource(source, session.connectedDeviceId ?: targetId)
        // True while this start is still the current one and its link is usable.
        fun canSend() = favoriteStarts[brakeKey] === start &&
            sessions[brakeKey] === session && session.gatt === g && session.isReady &&
            session.linkConnected && start.guard.isPending(SystemClock.elapsedRealtime())
        fun writeCurrent(payload: ByteArray) {
            if (!canSend()) return
            // A failed write cancels the start and clears the saved source, but only while this
            // start is still the current one.
            enqueueWrite(g, c, payload, completion = { ok ->
                if (!ok && favoriteStarts[brakeKey] === start) {
                    cancelFavoriteStart(brakeKey)
                    saveFavPlaySource("", session.connectedDeviceId ?: targetId)
                }
            }, isCurrent = ::canSend)
        }

        // Example with 12 entries: the header and entries 0–7 go now, entries 8–11 follow after
        // 150 ms, and the start command follows 150 ms after that. With 5 entries the start
        // command goes in the same step as the first delayed runnable.
        val count = snapshot.size
        val header = byteArrayOf(0xFB.toByte(), 0x07, count.toByte())
        val batch1 = snapshot.take(8).fold(byteArrayOf()) { acc, entry -> acc + entry }
        writeCurrent(byteArrayOf())
        writeCurrent(byteArrayOf())
        writeCurrent(header + batch1)
        val runnable = Runnable {
            if (!canSend()) return@Runnable
            if (count > 8) {
                val batch2 = snapshot.subList(8, minOf(16, count))
                    .fold(byteArrayOf()) { acc, entry -> acc + entry }
                writeCurrent(byteArrayOf() + batch2)
            }
            if (count > 16) {
                val batch3 = snapshot.subList(16, count).fold(byteArrayOf()) { acc, entry -> acc + entry }
                writeCurrent(byteArrayOf() + batch3)
            }
            val startRunnable = Runnable {
                if (!canSend()) return@Runnable
                pendingFavListRunnables.remove(brakeKey)
                // Clamps startIdx to the list: with 12 entries, 15 becomes 11 and −2 becomes 0.
                // count is at least 1 here because empty lists returned earlier.
                enqueueWrite(g, c, byteArrayOf(0xFB.toByte(), 0x09, startIdx.coerceIn(0, count - 1).toByte()), completion = { ok ->
                    if (favoriteStarts[brakeKey] === start && sessions[brakeKey] === session && session.gatt === g) {
                        if (ok) {
                            // Only a successful start write commits the guard; a failure cancels
                            // the start and clears the source.
                            start.guard.committed(SystemClock.elapsedRealtime())
                            readCurrentState(brakeKey)
                        } else {
                            cancelFavoriteStart(brakeKey)
                            saveFavPlaySource("", session.connectedDeviceId ?: targetId)
                        }
                    }
                }, isCurrent = ::canSend)
            }
            // Replaces the batch runnable under the same key with the pending start step.
            pendingFavListRunnables[brakeKey] = startRunnable
            mainHandler.postDelayed(startRunnable, if (count > 8) 150L else 0L)
        }
        pendingFavListRunnables[brakeKey] = runnable
        mainHandler.postDelayed(runnable, 150L)
    }

    fun sendFavoriteJump(idx: Int, deviceId: String? = null) {
        // Only the low byte of idx is sent.
        val payload = byteArrayOf(0xFB.toByte(), 0x03, idx.toByte())
        if (deviceId != null) writeCommandToDevice(payload, deviceId) else writeCommand(payload)
    }

    // Only the low byte of value is sent; the remaining payload bytes are zero.
    fun sendFavoriteCommand(subcmd: Int, value: Int = 0, deviceId: String? = null) {
        val id = deviceId ?: activeDeviceId
            ?: sessions.values.firstOrNull { it.isReady }?.connectedDeviceId ?: return
        // Subcommands 1 and 2 also cancel any pending favorites start and clear the saved source.
        if (subcmd == 0x01 || subcmd == 0x02) {
            cancelFavoriteStart(id)
            saveFavPlaySource("", sessionFor(id)?.connectedDeviceId ?: id)
        }
        writeCommandToDevice(byteArrayOf(0xFB.toByte(), subcmd.toByte(),
            value.toByte(), 0, 0, 0, 0, 0), id)
    }

    // ── RSSI polling ─────────────────────────────────────────────
    fun startRSSITimer() {
        stopRSSITimer()
        rssiFailCounts.clear()
        val runnable = object : Runnable {
            override fun run() {
                // Reschedules itself first, so polling continues every 3 s until stopRSSITimer
                // removes it.
                mainHandler.postDelayed(this, 3000)
                sessions.forEach { (id, session) ->
                    val g = session.gatt ?: return@forEach
                    if (g.readRemoteRssi()) {
                        rssiFailCounts[id] = 0
                        return@forEach
                    }
                    // A failed RSSI request marks the link down; a second consecutive
                    // failure disconnects a device that is not the active one.
                    session.linkConnected = false
                    session.currentRSSI = 0
                    session.currentDeviceState = null
                    session.otaTransport.markUnwritable()
                    rssiFailCounts[id] = (rssiFailCounts[id] ?: 0) + 1
                    // Only a non-active device is disconnected on its second straight failure, and
                    // its count is then dropped; the active device keeps counting and stays
                    // connected.
                    if (rssiFailCounts[id] == 2 && id != activeDeviceId) {
                        g.disconnect()
                        rssiFailCounts.remove(id)
                    }
                }
                // After the RSSI pass, every ready session's state is read, so state is also
                // refreshed every 3 s.
                sessions.forEach { (id, session) ->
                    if (session.isReady) readCurrentState(id)
                }
            }
        }
        mainHandler.postDelayed(runnable, 3000)
        rssiRunnable = runnable
        // Starts the battery timer only if it is not already running.
        if (batteryRefreshRunnable == null) {
            startBatteryRefreshTimer()
        }
    }

    // Reads the state of every ready device shortly after start, then every 60 seconds.
    private fun startBatteryRefreshTimer() {
        // Only the repeating runnable is tracked; the one-shot read after 2 s is not stored, so
        // stopRSSITimer cannot remove it.
        batteryRefreshRunnable?.let(mainHandler::removeCallbacks)
        mainHandler.postDelayed({
            if (!OTAService.isActive) {
                sessions.forEach { (id, session) -> if (session.isReady) readCurrentState(id) }
            }
        }, 2_000L)
        val batteryRunnable = object : Runnable {
            override fun run() {
                mainHandler.postDelayed(this, 60_000L)
                if (!OTAService.isActive) {
                    sessions.forEach { (id, session) -> if (session.isReady) readCurrentState(id) }
                }
            }
        }
        mainHandler.postDelayed(batteryRunnable, 60_000L)
        batteryRefreshRunnable = batteryRunnable
    }

    fun stopRSSITimer() {
        rssiRunnable?.let { mainHandler.removeCallbacks(it) }
        rssiRunnable = null
        batteryRefreshRunnable?.let { mainHandler.removeCallbacks(it) }
        batteryRefreshRunnable = null
    }

    // ── Gyro / mount calibration ─────────────────────────────────
    fun setGyroConfig(threshold: Int, confirm: Int, holdMs: Int, deviceId: String? = null) {
        val payload = byteArrayOf()
        if (deviceId != null) writeCommandToDevice(payload, deviceId) else writeCommand(payload)
    }

    fun startGyroCalibration() {
        // A single F2 byte sent to the active device.
        writeCommand(byteArrayOf(0xF2.toByte()))
    }

    fun sendMountCalibration(dirCode: Int, calCmd: Int, deviceId: String? = null) {
        val s = if (deviceId != null) sessionFor(deviceId) else activeSession()
        // Defaults of 1200, 3 and 2000 apply when no session resolves or a value is unset.
        val threshold = s?.deviceGyroThreshold ?: 1200
        val confirm = s?.deviceGyroConfirm ?: 3
        val holdMs = s?.deviceGyroHoldMs ?: 2000
        // Big-endian fields: threshold 1200 gives 04 B0, and holdMs 2000 gives 07 D0.
        val payload = byteArrayOf(
            0xF1.toByte(),
            ((threshold shr 8) and 0xFF).toByte(),
            (threshold and 0xFF).toByte(),
            confirm.toByte(),
            ((holdMs shr 8) and 0xFF).toByte(),
            (holdMs and 0xFF).toByte(),
            dirCode.toByte(),
            calCmd.toByte(),
        )
        if (deviceId != null) writeCommandToDevice(payload, deviceId) else writeCommand(payload)
    }

}
