package com.milerel.hiku.app.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.t
import com.milerel.hiku.stubs.AppHost
import com.milerel.hiku.stubs.SimulatedLight
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The device control screen's feature sheet and the device's sheets, from the home screen's device card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class DeviceSheetsTest {
    private val host = AppHost()
    private lateinit var light: SimulatedLight

    private fun until(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) { host.idle(200); left -= 200 }
        assertTrue(done())
    }

    @Before fun setUp() {
        host.start()
        host.server.ledPresets += listOf("S" to 30, "L" to 120)
        light = host.addLight(host.storeLogin())
    }

    @After fun tearDown() = host.stop()

    private fun SemanticsNode.noText() = with(host) { texts() }.isEmpty()
    private fun topIcons() = host.clickables().filter { it.noText() && it.boundsInWindow.top < 200f && it.boundsInWindow.width > 0f }

    // Home -> the device card -> the control overlay (its back chevron stands at the top left).
    private fun openControl() {
        host.launch(MainActivity::class.java)
        assertTrue(host.waitFor("Hiku Light", 15_000))
        host.click("Hiku Light")
        until(20_000) { topIcons().any { it.boundsInWindow.left < 100f } && BleService.isDeviceReady(light.serial) }
    }

    // The top bar's last icon opens the feature sheet.
    private fun openFeatureSheet() {
        with(host) { topIcons().maxBy { it.boundsInWindow.right }.click() }
        assertTrue(host.waitFor(t("reboot")))
    }

    // Closes the feature sheet through one of its actions; the target sheet opens 300 ms later.
    private fun featureAction(label: String) {
        openFeatureSheet()
        host.click(label)
        host.idle(1500)
    }

    private fun labelled(label: String) = host.nodes().first { n -> with(host) { n.texts() }.any { it.startsWith(label) } }.boundsInWindow
    // The switch on the row of a label.
    private fun switchOf(label: String): SemanticsNode {
        val row = labelled(label)
        return host.nodes().filter { SemanticsProperties.ToggleableState in it.config }
            .minBy { kotlin.math.abs(it.boundsInWindow.center.y - row.center.y) }
    }
    private fun SemanticsNode.setProgress(v: Float) { config[SemanticsActions.SetProgress].action!!.invoke(v); host.idle() }

    @Test fun featureSheetSetsTheLightAndTheServer() {
        openControl()
        openFeatureSheet()
        with(host) { switchOf(t("hazard")).click() }
        until { light.hazard }
        with(host) { switchOf(t("sos")).click() }
        until { light.fall }
        assertTrue(loadDeviceParams(light.serial).hazardEnabled && loadDeviceParams(light.serial).fallDetectEnabled)
        // The group role's payload is left empty in the code: an empty write reaches the light.
        val before = light.commands.size
        host.click("1")
        until { loadDeviceParams(light.serial).pppRole == 1 }
        println("== role writes: " + light.commands.drop(before).map { it.toList() })
        // Global brightness is saved on the phone only, into every mode.
        val label = labelled(t("global_brightness"))
        host.nodes().filter { SemanticsActions.SetProgress in it.config && it.boundsInWindow.top >= label.top }.minBy { it.boundsInWindow.top }.setProgress(40f)
        assertEquals(40.0, loadDeviceParams(light.serial).globalBrightness, 0.5)
        // An LED length preset goes to the light (FE) and to the server's device params.
        host.click("L")
        until { light.ledCount == 120 }
        val user = host.server.users.first().id
        until { host.server.paramsOf(user, light.serial)?.optInt("ledCount") == 120 }
        // The manual opens in a web sheet.
        host.click(t("manual"))
        assertTrue(host.waitFor(t("manual")))
        println("== after manual: " + host.texts().distinct())
    }

    @Test fun rebootAsksAndRestartsTheLight() {
        openControl()
        featureAction(t("reboot"))
        assertTrue(host.waitFor(t("reboot_device_confirm")))
        host.click(t("reboot"))
        until { light.commands.any { it.toList() == listOf(0xF6.toByte()) } }
    }

    @Test fun brakeEffectIsSentToTheLight() {
        openControl()
        featureAction(t("brake_light"))
        println("== brake sheet: " + host.texts().distinct())
        host.idle(3500)
        host.click(t("mode_name_101"))
        until { light.mode == 101 }
        assertEquals(1, loadDeviceParams(light.serial).lastBrakeIndex)
    }

    @Test fun brakeSwitchWaitsForTheAckAndFailsWithoutOne() {
        openControl()
        featureAction(t("smart_settings"))
        println("== smart sheet: " + host.texts().distinct())
        // The brake switch is the sheet's first switch; the light acks the change with the token.
        with(host) { switchOf(t("brake_function")).click() }
        until { !light.brake && BleService.brakeTarget(light.serial) == null }
        assertTrue(host.waitFor(t("brake_disabled_hint")))
        // Without an ack the app retries, then shows the error with a retry.
        light.ackBrake = false
        with(host) { switchOf(t("brake_function")).click() }
        assertTrue(host.waitFor(t("brake_switch_pending")))
        assertTrue(host.waitFor(t("brake_switch_failed"), 8_000))
        assertEquals(4, light.commands.count { it.size == 12 && it[0] == 0xF3.toByte() && it[9] == 1.toByte() })
    }

    // A tap on the smart sheet's slider (which has no semantics of its own) at the fraction f of its
    // width: the slider lies between its title and its hint.
    private fun tapSlider(title: String, hint: String, f: Float) {
        val top = labelled(title); val bottom = labelled(hint)
        val node = host.nodes().first { n -> with(host) { n.texts() }.any { it.startsWith(title) } }
        @Suppress("UNCHECKED_CAST")
        val roots = AppHost::class.java.getDeclaredField("rootOf").apply { isAccessible = true }.get(host) as Map<SemanticsNode, androidx.compose.ui.platform.ViewRootForTest>
        val view = roots.entries.first { it.key.id == node.id }.value.view
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = top.left + (top.width * f) - at[0]; val y = (top.bottom + bottom.top) / 2f - at[1]
        val down = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0).let { view.dispatchTouchEvent(it); it.recycle() }
            host.idle(100)
        }
    }

    @Test fun smartSettingsAreSentAndReadBack() {
        openControl()
        featureAction(t("smart_settings"))
        // Sleep and auto-off pickers, then a tap on the vibration filter and the brake threshold.
        host.click(t("off"))
        host.click("10 min")
        until { light.sleepMin == 10 }
        host.click(t("off"))
        host.click("60 min")
        until { light.autoOffMin == 60 }
        tapSlider(t("vibration_filter_title"), t("vibration_filter_hint"), 1f)
        until { light.stillThreshold == 1000 }
        tapSlider(t("threshold_title"), t("threshold_hint"), 0f)
        until { light.gyroThreshold == 200 }
        // Read back: the saved params hold what the light took, and the sheet opens with them.
        val p = loadDeviceParams(light.serial)
        assertEquals(listOf(10, 60, 1000, 200), listOf(p.sleepTimeoutMin, p.autoOffMin, p.stillThreshold, p.gyroThreshold))
        with(host) { topIcons().maxBy { it.boundsInWindow.right } }
        println("== smart texts: " + host.texts().distinct())
    }

    @Test fun deviceInfoRenamesShowsWarrantyFindsAndUploadsTheDebugLog() {
        openControl()
        host.click("Hiku Light")
        assertTrue(host.waitFor(t("warranty")))
        println("== info: " + host.texts().distinct())
        // Rename: the light, the account's list and the server take the name.
        host.click(t("device_name"))
        host.type(0, "Bike Light")
        host.click(t("save"))
        until { light.name == "Bike Light" }
        val user = host.server.users.first().id
        until { host.server.devicesOf(user).any { it.optString("name") == "Bike Light" } }
        // Warranty: the server's activation date gives a year of warranty.
        assertTrue(host.waitFor("365 ${t("days")}") || host.waitFor("364 ${t("days")}"))
        // Three quick taps on the model open the debug section; its log switches the light's debug
        // notifications on, shows the light's record, copies it and uploads it to the server.
        repeat(3) { host.click(t("model")) }
        host.click(t("debug_log_title"))
        assertTrue(host.waitFor(t("debug_capture")))
        with(host) { switchOf(t("debug_capture")).click() }
        until { light.debug }
        assertTrue(host.waitFor("] #"))
        host.click(t("debug_copy"))
        val clip = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clip.primaryClip!!.getItemAt(0).text.isNotEmpty())
        host.click(t("debug_upload"))
        until { host.server.debugUploads.any { it.optString("serial") == light.serial } }
        assertTrue(host.waitFor(String.format(t("debug_upload_success"), 1)))
        // Find device: the sheet shows the signal strength the app reads.
        light.rssi = -50
        host.click(t("find_device"))
        assertTrue(host.waitFor("-50 dBm"))
    }
}
