/*
 * Every 60 seconds on BleService's main handler, reads the current state of each ready session
 * whose matched device the service also reports ready; during OTA the pass is skipped but still
 * rescheduled.
 */
package com.milerel.hiku.app.ble

import android.util.Log

internal class BatteryRefreshRunnable : Runnable {
    override fun run() {
        if (OTAService.isActive()) { BleService.mainHandler.postDelayed(this, 60_000L); return }
        // With no app state it returns before reposting, which ends the refresh loop.
        val st = BleService.appState ?: return
        for ((addr, sess) in BleService.sessions) {
            if (!sess.isReady) continue
            val serial = sess.serialNumber
            val dev = st.devices.find { it.bleUuid == addr ||
                (serial != null && (it.serialNumber == serial || it.id == serial)) }
            Log.d("BLE", "batteryRefresh check addr=$addr sessReady=${sess.isReady} matched=${dev?.id ?: "null"} deviceReady=${dev?.let { BleService.isDeviceReady(it) }}")
            if (dev != null && BleService.isDeviceReady(dev)) BleService.readCurrentState(addr)
        }
        BleService.mainHandler.postDelayed(this, 60_000L)
    }
}
