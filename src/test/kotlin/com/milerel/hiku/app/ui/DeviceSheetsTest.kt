package com.milerel.hiku.app.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.t
import com.milerel.hiku.stubs.AppHost
import com.milerel.hiku.stubs.SimulatedLight
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The device control screen's feature sheet and the device's sheets, from the home screen's device card. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class DeviceSheetsTest {
    private val host = AppHost()
    private lateinit var light: SimulatedLight

    // Compose lays out lazy content when a frame is drawn, which Robolectric does not do by itself.
    private fun frame() = host.frame()

    private fun until(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (left > 0) { frame(); if (done()) return; host.idle(200); left -= 200 }
        frame()
        assertTrue(done())
    }

    private fun waitFor(text: String, ms: Long = 10_000): Boolean {
        var left = ms
        while (left > 0) { frame(); if (host.texts().any { it.contains(text) }) return true; host.idle(200); left -= 200 }
        return false
    }

    private fun click(text: String) { frame(); host.click(text); frame() }

    // The last node showing the text (the one drawn on top), through its nearest clickable ancestor.
    private fun clickLast(text: String) {
        frame()
        var n: SemanticsNode? = host.nodes().last { node -> with(host) { node.texts() }.any { it == text } }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        with(host) { n!!.click() }
        frame()
    }

    @Before fun setUp() {
        host.start()
        light = host.addLight(host.storeLogin())
    }

    @After fun tearDown() { BleService.disconnect(); host.stop() }  // BleService outlives the test


    // Home -> the device card -> the control overlay (its top bar's back chevron).
    private fun openControl() {
        host.launch(MainActivity::class.java)
        assertTrue(waitFor("Hiku Light", 15_000))
        click("Hiku Light")
        until(20_000) { host.texts().contains(t("back")) && BleService.isDeviceReady(light.serial) }
        // The app's What's New comes up once after the start.
        host.idle(3000); frame()
        if (host.texts().contains("Get Started")) click("Get Started")
    }

    private fun labelled(label: String) = frame().let { host.nodes() }.first { n -> with(host) { n.texts() }.any { it.startsWith(label) } }.boundsInWindow
    // The switch on the row of a label.
    private fun switchOf(label: String): SemanticsNode {
        val row = labelled(label)
        return host.nodes().filter { SemanticsProperties.ToggleableState in it.config }
            .minBy { kotlin.math.abs(it.boundsInWindow.center.y - row.center.y) }
    }

    // Job 7: device info, opened from the name in the control screen's top bar.
    @Test fun deviceInfoRenamesShowsWarrantyAndUploadsTheDebugLog() {
        openControl()
        clickLast("Hiku Light")
        assertTrue(waitFor(t("warranty")))
        // Rename: the light, the account's list and the server take the name.
        click(t("device_name"))
        host.type(0, "Bike Light")
        click(t("save"))
        until { light.name == "Bike Light" && "Hiku Light" !in host.texts() }
        // The account's list is kept for the next start.
        assertTrue(host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("devices", "")!!.contains("Bike Light"))
        val user = host.server.users.first().id
        until { host.server.devicesOf(user).any { it.optString("name") == "Bike Light" } }
        // Warranty: the server's activation date gives a year.
        until { host.texts().any { it.matches(Regex("36[456] ${t("days")}")) } }
        // Three quick taps on the model open the debug section; its log switches the light's debug
        // notifications on, shows the light's record, copies it and uploads it to the server.
        repeat(3) { click(t("model")) }
        click(t("debug_log_title"))
        assertTrue(waitFor(t("debug_capture")))
        with(host) { switchOf(t("debug_capture")).click() }
        until { light.debug }
        assertTrue(waitFor("] #"))
        click(t("debug_copy"))
        val clip = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clip.primaryClip!!.getItemAt(0).text.isNotEmpty())
        click(t("debug_upload"))
        until { host.server.debugUploads.any { it.optString("serial") == light.serial } }
        assertTrue(waitFor(t("debug_upload_success").substringBefore("%d")))
    }
}
