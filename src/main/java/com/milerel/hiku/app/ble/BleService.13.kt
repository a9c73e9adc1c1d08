/*
 * A process-wide singleton turns app requests (colours, modes, names, power, audio, state reads)
 * into byte payloads and hands them to per-device BLE sessions through enqueueWrite and
 * enqueueRead. Command writes are always moved to the main looper first. A command is written at
 * once only when its session is ready, link-connected and has both a GATT handle and a command
 * characteristic. Otherwise it is cached per device and replayed later by flushPendingCommands. A
 * favourite-playback start is tracked per peripheral address and ends when a mode-type command
 * goes out or its guard stops pending.
 */
package com.milerel.hiku.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets

@SuppressLint("StaticFieldLeak", "MissingPermission")
object BleService {

    /**
     * Preferred routing id for writeCommand and the ApiService mode report when no deviceId is
     * given.
     */
    private var activeDeviceId: String? = null
    private var appContext: Context? = null
    private var appState: AppState? = null
    val mainHandler = Handler(Looper.getMainLooper())
    var commandChar: BluetoothGattCharacteristic? = null

    /**
     * Snapshot-state map keyed by peripheral address, as readCurrentState(address) and
     * cancelFavoriteStart look sessions up directly by that key.
     */
    private val sessions = mutableStateMapOf<String, DeviceSession>()
    /**
     * Keyed by peripheral address; each runnable is also posted on mainHandler, so
     * cancelFavoriteStart removes it from both.
     */
    private val pendingFavListRunnables = mutableMapOf<String, Runnable>()
    /**
     * Keyed by expectedSerial of the matching device, or by normalized(deviceId), and holds at
     * most 32 payloads per device.
     */
    private val pendingCommandsByDevice = mutableMapOf<String, ArrayDeque<ByteArray>>()
    private val favPlaySources = mutableStateMapOf<String, String>()
    /**
     * Keyed by peripheral address; each entry keeps the session instance it was started for plus a
     * guard with a pending window.
     */
    private val favoriteStarts = mutableMapOf<String, FavoriteStart>()

    // Audio streaming: one queued BLE write per call on the session's audio characteristic.
    fun writeAudioData(data: ByteArray, deviceId: String? = null) {
        // Audio is dropped, not queued, while OTA runs or the session is not ready or linked.
        if (OTAService.isActive()) return

        val sess = if (deviceId != null) {
            sessionFor(deviceId)
        } else {
            activeSession()
        }
        val ae = sess?.audioChar ?: return
        val ag = sess.gatt ?: return
        if (!sess.isReady || !sess.linkConnected) return
        sess.lastAudioWriteAt = System.currentTimeMillis()

        enqueueWrite(ag, ae, data, 30, "audio")
    }

    private fun cachePendingCommand(data: ByteArray, deviceId: String) {
        // The power toggle (0xFD) is never queued for replay.
        if (data.firstOrNull()?.toInt()?.and(0xff) == 0xfd) return

        // The lookup matches either the device id or its serial, so callers may pass either form.
        val model = appState?.devices?.firstOrNull {
            it.id == deviceId || it.serialNumber == deviceId
        }
        val key = model?.let { expectedSerial(it) } ?: normalized(deviceId) ?: return
        val queue = pendingCommandsByDevice.getOrPut(key) { ArrayDeque() }
        // When the queue is full, the newest command is dropped and older ones are kept.
        if (queue.size >= 32) {
            Log.w("BLE", "pending command queue full id=$key; reject new command")
            return
        }
        // Copied so later changes to the caller's array cannot alter the queued payload.
        queue.addLast(data.copyOf())
    }

    // Send a command to the active session, or route it by the active device id when that
    // session isn't ready.
    fun writeCommand(data: ByteArray) {
        if (OTAService.isActive()) return
        // Off the main thread the payload is copied and sent by id through writeCommandToDevice,
        // so the ready-session check happens later on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val payload = data.copyOf()
            val id = activeDeviceId ?: activeSession()?.connectedDeviceId ?: return
            mainHandler.post { writeCommandToDevice(payload, id) }
            return
        }

        val sess = activeSession()
        // Falls back from the active id to the session's serial, then to its connected id, so a
        // command can still be cached when no session is usable.
        val id = BleService.activeDeviceId ?: sess?.serialNumber ?: sess?.connectedDeviceId
        if (sess != null && sess.isReady && sess.linkConnected && sess.commandChar != null && sess.gatt != null) {
            cancelFavoriteStartForModeCommand(data, sess) // user switched mode manually
            enqueueWrite(sess.gatt!!, sess.commandChar!!, data)
        } else if (id != null) {
            writeCommandToDevice(data, id)
        }
    }

    // Writes to the given device's session; otherwise queues the command and asks a BLE device
    // to reconnect.
    fun writeCommandToDevice(data: ByteArray, deviceId: String) {
        if (OTAService.isActive()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val payload = data.copyOf()
            mainHandler.post { writeCommandToDevice(payload, deviceId) }
            return
        }

        sessionFor(deviceId)?.let { sess ->
            if (sess.isReady && sess.linkConnected && sess.commandChar != null && sess.gatt != null) {
                cancelFavoriteStartForModeCommand(data, sess) // user switched mode manually
                enqueueWrite(sess.gatt!!, sess.commandChar!!, data)
                return
            }
        }
        // Reached when there is no session or it is not ready; the command is cached before any
        // reconnect starts.
        cachePendingCommand(data, deviceId)
        appState?.devices?.firstOrNull {
            it.id == deviceId || it.serialNumber == deviceId
        }?.takeIf { it.connectType == ConnectType.BLE }?.let {
            reconnectIfNeeded(it)
        }
    }

    /**
     * The key is the same normalized serial or connected id that cachePendingCommand may have
     * stored under.
     */
    private fun flushPendingCommands(sess: DeviceSession) {
        val key = normalized(sess.serialNumber ?: sess.connectedDeviceId) ?: return
        // Removing the queue before replay means a command that fails again is cached in a fresh
        // queue, so the loop cannot feed itself.
        val queue = pendingCommandsByDevice.remove(key) ?: return
        while (queue.isNotEmpty()) writeCommandToDevice(queue.removeFirst(), key)
    }

    // Set custom static colors to a specific device (or active one). Up to 7 colors are sent.
    fun setColors(colors: List<Triple<Int, Int, Int>>, deviceId: String? = null) {
        if (colors.isEmpty()) return
        // Only the first 7 entries are sent. For example, two colours give 8 bytes: F5, 02, r1,
        // g1, b1, r2, g2, b2.
        val n = colors.size.coerceIn(1, 7)
        val data = ByteArray(2 + n * 3)
        data[0] = 0xF5.toByte()
        data[1] = n.toByte()
        for (i in 0 until n) {
            val (r, g, b) = colors[i]
            // toByte keeps only the low 8 bits, so 256 is sent as 0.
            data[2 + i * 3] = r.toByte()
            data[2 + i * 3 + 1] = g.toByte()
            data[2 + i * 3 + 2] = b.toByte()
        }
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    /**
     * Each Int is read as 0xRRGGBB; for example, 0xFF8000 becomes (255, 128, 0).
     */
    fun setColorsFromHex(hexes: List<Int>, deviceId: String? = null) =
        setColors(hexes.take(7).map { Triple((it shr 16) and 0xFF, (it shr 8) and 0xFF, it and 0xFF) },
            deviceId)

    // ==================== Commands ====================

    // deviceId targets a specific device instead of the active one. colorGroup is accepted
    // but not part of the sent payload.
    fun sendCommand(mode: Int, speed: Int, brightness: Int, length: Int, r: Int, g: Int, b: Int, direction: Int, colorGroup: Int? = null, deviceId: String? = null) {
        // Fixed 8-byte layout: mode, speed, brightness, length, r, g, b, direction. Being 8 bytes
        // with mode < 100 or in 200..236, it ends a pending favourite start when written.
        val data = byteArrayOf(
            mode.toByte(), speed.toByte(), brightness.toByte(), length.toByte(),
            r.toByte(), g.toByte(), b.toByte(), direction.toByte()
        )

        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)

        val profile = deviceId ?: activeDeviceId
        if (profile != null) {
            // The mode is reported even when the command was only cached for later.
            com.milerel.hiku.app.network.ApiService.reportCurrentModes(profile, listOf(mode))
        }
    }

    fun setDeviceName(name: String, deviceId: String? = null) {
        // The name is trimmed and cut to 16 characters.
        val clean = name.trim().take(16)
        if (clean.isEmpty()) return
        val bytes = clean.toByteArray(Charsets.UTF_8)
        val data = byteArrayOf(0xF0.toByte(), bytes.size.toByte()) + bytes
        if (deviceId != null) writeCommandToDevice(data, deviceId) else writeCommand(data)
    }

    fun sendPowerToggle(deviceId: String? = null) {
        // 0xFD followed by seven zero bytes; cachePendingCommand never stores it, so a toggle sent
        // while offline is lost.
        val powerOnCmd = byteArrayOf(0xFD.toByte(), 0, 0, 0, 0, 0, 0, 0)
        val app = appState
        val idx = app?.devices?.indexOfFirst {
            it.id == deviceId || it.serialNumber == deviceId
        }
        var shouldVerifyPowerIntent = false
        if (app != null && idx != null && idx >= 0) {
            val dev = app.devices[idx]
            if (dev.connectType == ConnectType.BLE) {
                // A BLE device last known as on (1) is marked off locally and saved right away.
                // Any other state schedules a check after the toggle.
                shouldVerifyPowerIntent = dev.powerState != 1
                if (!shouldVerifyPowerIntent) {
                    app.devices[idx] = dev.copy(powerState = 0)
                    app.save()
                }
            }
        }
        if (deviceId != null) writeCommandToDevice(powerOnCmd, deviceId) else writeCommand(powerOnCmd)
        if (shouldVerifyPowerIntent && deviceId != null) {
            // If the device still isn't reported as on after 400 ms, send the toggle once more.
            mainHandler.postDelayed({
                val current = app?.devices?.firstOrNull {
                    it.id == deviceId || it.serialNumber == deviceId
                }
                if (current != null && current.powerState != 1) writeCommandToDevice(powerOnCmd, deviceId)
            }, 400)
        }
    }

    fun readCurrentState() {
        if (OTAService.isActive()) return
        val sess = activeSession() ?: return
        if (!sess.isReady || !sess.linkConnected) return
        val ch = sess.commandChar ?: return
        // Reads the command characteristic of the active session only; the 80 is passed through to
        // enqueueRead.
        enqueueRead(sess.gatt ?: return, ch, 80)
    }

    // Requests the state of the device behind the given session address.
    fun readCurrentState(address: String) {
        if (OTAService.isActive()) return
        val sess = sessions[address] ?: return
        // The request uses the serial, then the connected id, then the address itself.
        requestHomeDeviceState(sess.serialNumber ?: sess.connectedDeviceId ?: address)
    }

    // ==================== Favourites / Playlist ====================

    // Favourite-source labels are keyed by the session's connected device id when known.
    private fun favoriteSourceKey(deviceId: String): String {
        val sess = sessionFor(deviceId)
        return sess?.connectedDeviceId ?: deviceId
    }

    fun favPlaySource(deviceId: String): String {
        val key = favoriteSourceKey(deviceId)
        // The raw deviceId key is a fallback for labels stored before a connected id was known.
        return favPlaySources[key] ?: favPlaySources[deviceId] ?: ""
    }

    // Restores the label saved in SharedPreferences for this device.
    fun loadFavPlaySource(deviceId: String) {
        val prefs = appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) ?: return
        val key = favoriteSourceKey(deviceId)
        // Reads the connected-id key first and falls back to the raw deviceId key, then to an
        // empty string.
        favPlaySources[key] = prefs.getString("favPlaySource_$key",
            prefs.getString("favPlaySource_$deviceId", "")) ?: ""
    }

    // Updates the in-memory label on the main thread and persists it.
    private fun saveFavPlaySource(value: String, forDeviceId: String) {
        val key = favoriteSourceKey(forDeviceId)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The snapshot map is written only on the main thread; the preference is written from
            // the calling thread.
            favPlaySources[key] = value
        } else {
            mainHandler.post { favPlaySources[key] = value }
        }
        appContext?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            ?.edit()?.putString("favPlaySource_$key", value)?.apply()
    }

    // Drops the pending favourite-list runnable and start guard for the session behind the key.
    fun cancelFavoriteStart(key: String) {
        // The key may be an address, a serial or an id; when none resolves to a session, it is
        // used as the address.
        val address = sessions[key]?.peripheralAddress ?: sessionFor(key)?.peripheralAddress ?: key
        pendingFavListRunnables.remove(address)?.let { mainHandler.removeCallbacks(it) }
        favoriteStarts.remove(address)?.guard?.cancel()
    }

    fun isFavoritePlaybackStarting(deviceId: String): Boolean {
        val sess = sessionFor(deviceId) ?: return false
        val start = favoriteStarts[sess.peripheralAddress] ?: return false
        // Identity check (===): a start recorded for an earlier session object at the same address
        // counts as stale.
        if (start.session === sess && sess.linkConnected &&
            start.guard.isPending(SystemClock.elapsedRealtime())
        ) {
            return true
        }
        // A query with side effects: a stale or expired start is torn down here, and the label is
        // cleared unless the device reports favCycling = 1.
        cancelFavoriteStart(sess.peripheralAddress)
        if (sess.currentDeviceState?.favCycling != 1) {
            saveFavPlaySource("", sess.connectedDeviceId ?: deviceId)
        }
        return false
    }

    fun isPlaylistPlaybackActive(deviceId: String): Boolean =
        isFavoritePlaybackStarting(deviceId) || sessionFor(deviceId)?.currentDeviceState?.favCycling == 1

    // Mode commands (8+ byte payloads with mode < 100 or 200..236), 0xEF and the power toggle
    // end a pending favourite start.
    private fun cancelFavoriteStartForModeCommand(data: ByteArray, sess: DeviceSession) {
        val first = data.firstOrNull()?.toInt()?.and(0xff) ?: return
        // Precedence is (size >= 8 and mode-range) or 0xEF or 0xFD. So 0xEF and the power toggle
        // cancel at any length, while setColors (0xF5) and setDeviceName (0xF0) never cancel.
        if (data.size >= 8 && (first < 100 || first in 200 until 237) || first == 239 || first == 253) {
            cancelFavoriteStart(sess.peripheralAddress)
        }
    }
}
