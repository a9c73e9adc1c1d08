package com.milerel.hiku.app.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.device.dynamicModeCommandPackets
import com.milerel.hiku.stubs.SimulatedLight
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's scan, connect and ready, a mode reaching the light and its state coming back, and the brake's ack. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BleTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = BleService.disconnect()  // the object outlives the test

    private fun idleUntil(limitMs: Long, done: () -> Boolean) {
        var t = 0L
        while (t < limitMs && !done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); t += 100 }
    }

    private fun connectedLight(serial: String): SimulatedLight {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val light = SimulatedLight(serial, battery = 64).advertise()
        val st = AppState(app)
        st.devices.add(DeviceModel(id = serial, name = "Light", battery = 0, serialNumber = serial, bleUuid = light.address))
        BleService.init(app)
        BleService.appState = st
        OTAService.init(app)
        BleService.stopScan()
        BleService.startScan()
        idleUntil(5_000) { BleService.sessionFor(serial)?.isReady == true }
        assertTrue(BleService.sessionFor(serial)?.isReady == true)
        return light
    }

    @Test fun aModeCommandReachesTheLightAndItsStateComesBack() {
        val light = connectedLight("X01ABD01")
        val session = BleService.sessionFor("X01ABD01")!!
        assertEquals(1, session.powerState)
        dynamicModeCommandPackets(0x1F, 12, 200, 30, 1, Triple(0, 0, 255), listOf(Triple(0, 0, 255), Triple(0, 255, 0)))
            .forEach { BleService.writeCommandToDevice(it, "X01ABD01") }
        idleUntil(3_000) { session.currentDeviceState?.mode == 0x1F }
        assertEquals(0x1F, light.mode)
        assertEquals(listOf(Triple(0, 0, 255), Triple(0, 255, 0)), light.colours)
        val state = session.currentDeviceState!!
        assertEquals(listOf(0x1F, 12, 200, 30, 0, 0, 255, 1), listOf(state.mode, state.speed, state.brightness, state.length, state.r, state.g, state.b, state.direction))
    }

    @Test fun theBrakeSwitchesOnTheLightsAckAndFailsWithoutOne() {
        val light = connectedLight("X01ABD02")
        BleService.setGyroExtConfig(3, false, 400, 1000, 6, 60, "X01ABD02", brakeEnabled = false, bypassGuard = true)
        assertEquals(false, BleService.brakeTarget("X01ABD02"))
        idleUntil(3_000) { BleService.brakeTarget("X01ABD02") == null }
        assertFalse(light.brake)
        assertNull(BleService.brakeError("X01ABD02"))
        assertEquals(false, BleService.sessionFor("X01ABD02")!!.currentDeviceState?.brakeEnabled)

        // No ack: the command is sent again, then the switch is reported as failed.
        light.ackBrake = false
        val before = light.commands.count { it[0] == 0xF3.toByte() }
        BleService.setGyroExtConfig(3, false, 400, 1000, 6, 60, "X01ABD02", brakeEnabled = true, bypassGuard = true)
        idleUntil(10_000) { BleService.brakeError("X01ABD02") != null }
        assertEquals("brake_switch_failed", BleService.brakeError("X01ABD02"))
        assertEquals(4, light.commands.count { it[0] == 0xF3.toByte() } - before)
        assertNull(BleService.brakeTarget("X01ABD02"))
    }
}
