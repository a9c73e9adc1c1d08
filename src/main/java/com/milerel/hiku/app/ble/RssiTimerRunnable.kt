/*
 * Housekeeping cycle that reposts itself every 3 seconds on BleService's main handler and does
 * nothing else while OTA is active. Otherwise it tears down sessions left in bootloader mode,
 * requests RSSI from ready sessions and sends a status probe to each ready session that is not
 * streaming audio. It then clears any probe unanswered for more than 5 seconds, so the next cycle
 * can send it again.
 */
package com.milerel.hiku.app.ble

import android.util.Log

internal class RssiTimerRunnable : Runnable {
    override fun run() {
        if (OTAService.isActive()) { BleService.mainHandler.postDelayed(this, 3000L); return }
        // Clean up stale bootloader-mode sessions when no OTA is active.
        if (!OTAService.isActive()) {
            BleService.sessions.forEach { (addr, sess) ->
                if (sess.isOTABootloaderMode) {
                    Log.w("BleService", "stale bootloader session (no active OTA) → disconnecting addr=$addr")
                    // Both flags are cleared before the disconnect and close, and the gatt
                    // reference is set to null so that later gatt?. calls in every pass skip this
                    // session.
                    sess.isOTABootloaderMode = false
                    sess.isReady = false
                    sess.gatt?.disconnect()
                    sess.gatt?.close()
                    sess.gatt = null
                }
            }
        }
        BleService.sessions.forEach { (_, sess) -> if (sess.isReady) sess.gatt?.readRemoteRssi() }
        // Probe status each cycle; skip while an audio stream is active.
        for ((_, s) in BleService.sessions) {
            if (!s.isReady) continue
            if (BleService.isAudioStreamActive(s)) {
                // Zeroing the probe start keeps the timeout pass from counting a probe that
                // overlapped the stream.
                s.stateProbeStartedAt = 0L
                continue
            }
            s.gatt?.let { BleService.probeStatus(it, s) }
        }
        // Clear a probe with no reply after 5s; the next cycle retries.
        for ((_, s) in BleService.sessions) {
            if (!s.isReady) continue
            val now = System.currentTimeMillis()
            if (BleService.isAudioStreamActive(s, now)) continue
            if (s.stateProbeStartedAt > 0 && now - s.stateProbeStartedAt > 5_000L) {
                Log.w(
                    "BLE",
                    "status probe timeout: addr=${s.peripheralAddress} lastAck=${s.lastStatePacketAt} " +
                        "now=$now probeElapsed=${now - s.stateProbeStartedAt}ms; retry without changing UI connection",
                )
                s.stateProbeStartedAt = 0L
            }
        }
        BleService.mainHandler.postDelayed(this, 3000L)
    }
}
