/*
 * Runs OTAService updates against a SimulatedLight that the app finds and connects to through
 * BleService's own scan, after Bluetooth permissions are granted and the shadow adapter is
 * enabled. BleService and OTAService are process-wide objects, so each test initialises them again
 * and restarts the scan. Waiting idles the main looper in 100 ms steps of virtual time.
 */
package com.milerel.hiku.app.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.stubs.SimulatedLight
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An error status from the light's bootloader ends an OTA (the whole update runs in FirmwareUpdateTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OtaTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Asserts nothing itself; every caller asserts the outcome afterwards.
     */
    private fun idleUntil(limitMs: Long, done: () -> Boolean) {
        var t = 0L
        while (t < limitMs && !done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); t += 100 }
    }

    // A light in range, bound to the account and connected by the app's own scan and connect.
    private fun connectedLight(serial: String): SimulatedLight {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val light = SimulatedLight(serial).advertise()
        val st = AppState(app)
        // The light is listed in this AppState's devices under its serial and the simulated
        // light's address, and BleService is given that state before the scan starts.
        st.devices.add(DeviceModel(id = serial, name = "Light", battery = 80, serialNumber = serial, bleUuid = light.address))
        BleService.init(app)
        BleService.appState = st
        OTAService.init(app)
        BleService.stopScan()  // the object outlives the previous test
        BleService.startScan()
        idleUntil(5_000) { BleService.sessionFor(serial)?.isReady == true }
        assertTrue(BleService.sessionFor(serial)?.isReady == true)
        return light
    }

    @Test fun anErrorStatusFromTheBootloaderFailsTheUpdate() {
        val light = connectedLight("X01ABC02")
        light.otaErrorStatus = 0x6A
        OTAService.startOTA(ByteArray(500) { 1 }, "X01ABC02")
        idleUntil(20_000) { OTAService.state is OTAState.Failed || OTAService.state is OTAState.Done }
        // The update ends Failed and inactive, the light keeps none of the image, and its firmware
        // version stays as it was.
        assertTrue(OTAService.state is OTAState.Failed)
        assertFalse(OTAService.isActive)
        assertEquals(0, light.image.size)
        assertEquals("26.1.0", light.firmware)
    }

    @Test fun theLightLostDuringTheTransferFailsTheUpdate() {
        val light = connectedLight("X01ABC03")
        // A 200000-byte image keeps the transfer in Phase2Transferring long enough for the light
        // to be stopped partway through.
        OTAService.startOTA(ByteArray(200_000) { 1 }, "X01ABC03")
        idleUntil(30_000) { OTAService.state is OTAState.Phase2Transferring }
        assertTrue(OTAService.state is OTAState.Phase2Transferring)
        light.stop()
        idleUntil(10_000) { OTAService.state is OTAState.Failed }
        assertTrue(OTAService.state is OTAState.Failed)
        assertFalse(OTAService.isActive)
    }
}
