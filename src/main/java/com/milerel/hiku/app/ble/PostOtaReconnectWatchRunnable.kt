/*
 * Polls once per run until the updated device's session is ready and BleService reports home state
 * newer than the reconnect start, then schedules the restore 3.5 s later and checks again first.
 * While waiting, it re-requests the reconnect every fifth run and the state every second connected
 * run. The Ref holders keep counters and flags across runs, and after 45 runs without success the
 * update fails.
 */
package com.milerel.hiku.app.ble

import android.util.Log
import com.milerel.hiku.app.t
import kotlin.jvm.internal.Ref

/**
 * Polling loop that waits for the device to re-establish a fresh BLE session
 * after OTA, then triggers post-OTA restore once home state has been read back.
 */
class PostOtaReconnectWatchRunnable(
    private val elapsed: Ref.IntRef,
    private val devId: String?,
    private val reconnectSerial: String?,
    private val connectedSince: Ref.LongRef,
    private val deviceStateReceived: Ref.BooleanRef,
    private val reconnectStartedAtMs: Long
) : Runnable {
    override fun run() {
        if (OTAService.isActive()) return
        if (OTAService.state !is OTAState.Reconnecting) return

        // Counts runs, not seconds; the limit matches about 45 s only while runs are 1 s apart.
        elapsed.element += 1

        val sess = if (devId != null) BleService.sessionFor(devId) else null
        val sessBySerial = if (sess == null && reconnectSerial != null) BleService.sessionFor(reconnectSerial) else null
        val activeSession = sess ?: sessBySerial
        // Falls back to a session keyed by the serial when none exists for devId.
        val connected = activeSession?.let { it.isReady && it.linkConnected && it.gatt != null } == true
        val hasState = if (devId != null) BleService.hasFreshHomeState(devId, reconnectStartedAtMs) else false

        if (connected && connectedSince.element == 0L) {
            connectedSince.element = System.currentTimeMillis()
        }
        if (!connected) {
            connectedSince.element = 0L
        }

        if (!connected && elapsed.element % 5 == 0) {
            devId?.let { BleService.reconnectAfterOTA(it) }
        }
        if (connected && !hasState && elapsed.element % 2 == 0) {
            devId?.let { BleService.requestHomeDeviceState(it) }
        }

        if (elapsed.element <= 3 || elapsed.element % 5 == 0) {
            val ageMs = if (connectedSince.element > 0L) "${System.currentTimeMillis() - connectedSince.element}ms" else "n/a"
            Log.d("OTA", "[OTA_RECONNECT] elapsed=${elapsed.element} devId=$devId sess=${activeSession?.connectedDeviceId} connected=$connected hasState=$hasState connectedSince=$ageMs")
        }

        val connectedForMs = if (connectedSince.element > 0L) System.currentTimeMillis() - connectedSince.element else 0L
        if (connected && hasState && (!deviceStateReceived.element)) {
            deviceStateReceived.element = true
            val actualDevId = activeSession?.connectedDeviceId ?: devId
            Log.d("OTA", "[OTA_RECONNECT] triggered restore for actualDevId=$actualDevId (hasState=$hasState connectedForMs=$connectedForMs)")
            // Checks again after 3.5 s. If the state is no longer fresh, the flags reset and
            // polling resumes at once.
            OTAService.mainHandler.postDelayed({
                if (OTAService.isActive() || OTAService.state !is OTAState.Reconnecting) return@postDelayed
                if (actualDevId != null && BleService.hasFreshHomeState(actualDevId, reconnectStartedAtMs)) {
                    OTAService.performPostOTARestore(actualDevId)
                } else {
                    deviceStateReceived.element = false
                    connectedSince.element = 0L
                    OTAService.mainHandler.post(this)
                }
            }, 3500L)
            return
        }

        if (elapsed.element >= 45) {
            Log.e("OTA", "[OTA_RECONNECT] TIMEOUT after 45s — devId=$devId lastConnected=$connected lastHasState=$hasState")
            OTAService.state = OTAState.Failed(t("reconnect_timeout"))
            BleService.releasePostOTAReconnectPriority()
            return
        }
        OTAService.mainHandler.postDelayed(this, 1000)
    }
}
