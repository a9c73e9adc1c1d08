package com.milerel.hiku.app.ui

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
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
import org.robolectric.annotation.GraphicsMode

/**
 * The dynamic page of the device control overlay, opened from the device card on the home screen,
 * against the light and backend stand-ins: what the light and the server end up with.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
abstract class ControlPageTestBase {
    protected val host = AppHost()
    protected lateinit var light: SimulatedLight
    protected var userId = 0
    protected val id get() = light.serial

    // Compose measures lazy content when a frame is drawn; Robolectric draws none by itself.
    protected fun frame() = host.frame()

    protected fun until(ms: Long = 10_000, real: Boolean = false, done: () -> Boolean) {
        var left = ms
        while (left > 0) { frame(); if (done()) return; host.idle(200); if (real) Thread.sleep(100); left -= 200 }
        assertTrue(done())
    }

    protected fun clickableOf(n: SemanticsNode): SemanticsNode? {
        var c: SemanticsNode? = n
        while (c != null && SemanticsActions.OnClick !in c.config) c = c.parent
        return c
    }

    protected fun node(text: String, last: Boolean = false, clickable: Boolean = false): SemanticsNode {
        var found: SemanticsNode? = null
        until(real = true) {
            val all = host.nodes().filter { n -> with(host) { n.texts() }.any { it == text } }
                .let { if (clickable) it.mapNotNull(::clickableOf) else it }
            found = if (last) all.lastOrNull() else all.firstOrNull()
            found != null
        }
        return found!!
    }

    protected fun tap(text: String, last: Boolean = false) {
        with(host) { node(text, last, clickable = true).click() }
        frame()
    }

    protected fun drag(text: String, dx: Float = 0f, dy: Float = 0f, last: Boolean = false) {
        val n = node(text, last)
        host.drag(n, dx, dy)
        frame()
    }

    @Before fun openDevice() {
        host.start()
        light = host.addLight(host.storeLogin())
        userId = host.server.users.first().id
        // Infinite animations would keep the main looper busy once a sheet's window is up.
        android.provider.Settings.Global.putFloat(host.app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        host.launch(MainActivity::class.java)
        until(15_000, real = true) { host.texts().contains("Hiku Light") }
        host.click("Hiku Light")
        until(15_000) {
            (BleService.isDeviceReady(id) && host.texts().contains(t("my_favorites"))).also {
                if (!it) println("OPEN ready=${BleService.isDeviceReady(id)} texts=${host.texts().take(12)}")
            }
        }
        // The app's what's-new card comes up once after the start.
        host.idle(3000); frame()
        if (host.texts().contains("Get Started")) tap("Get Started")
    }

    // The app's syncs run on their own dispatcher: let them land before the server goes.
    @After fun stop() {
        repeat(20) { host.idle(100); Thread.sleep(100) }
        host.stop()
    }

    // A mode picked from the full list (the strip shows only some).
    protected fun pick(name: String) {
        tap(t("all_modes"))
        tap(name, last = true)
        host.idle(1000)
    }



}

class DynamicModeAndItsParamsReachLightAndServerTest : ControlPageTestBase() {
    @Test fun dynamicModeAndItsParamsReachLightAndServer() {
        // The mode list: the card sends the mode and the light reports it back.
        pick("Color March")
        until { light.mode == 10 && BleService.sessionFor(id)?.currentDeviceState?.mode == 10 }

        drag(t("brightness"), dx = -200f, last = true)
        drag(t("speed"), dx = 150f, last = true)
        drag(t("length"), dx = -100f, last = true)
        // The direction chips (0, 1) show their icons, no raw keys: the clickables just before the first colour.
        val clicks = host.clickables()
        assertTrue(host.texts().none { it.startsWith("direction_") })
        with(host) { clicks[clicks.indexOfFirst { n -> n.texts().contains("${t("color")} 1") } - 1].click() }
        tap("${t("color")} 3")
        val p = loadDeviceParams(id).dynamicModes[10]!!
        assertTrue(p.brightness < 100.0 && p.speed != 10.0 && p.ratio != 1.0)
        until {
            light.brightness == (p.brightness * 255 / 100).toInt() && light.speed == p.speed.toInt() &&
                light.length == (p.ratio * 100).toInt() && light.direction == 1 &&
                Triple(light.red, light.green, light.blue) == Triple(0, 255, 0)
        }

        // The chosen colour edited on the hue bar: three quarters along is violet.
        tap("${t("color")} 3")
        drag(t("hue"), dx = 184f)
        until { light.blue == 255 && light.green == 0 && light.red in 100..160 }
        assertEquals(listOf(light.red shl 16 or 0xFF), listOf(loadDeviceParams(id).dynamicModes[10]!!.colorHexes[2]))

        // The cloud gets the card's params under the effect id.
        // The sync waits for two seconds of quiet on its own (real-time) dispatcher.
        until(real = true) {
            host.server.paramsOf(userId, id)?.optJSONObject("dynamicModes")?.optJSONObject("10")?.let {
                it.getDouble("brightness") == p.brightness && it.getDouble("speed") == p.speed && it.getDouble("ratio") == p.ratio &&
                    it.getInt("direction") == 1 && it.getInt("selectedColorIndex") == 2 &&
                    it.getJSONArray("colorHexes").getInt(2) == (light.red shl 16 or 0xFF)
            } == true
        }
    }
}

class ShareModeToCommunityOnceOnlyTest : ControlPageTestBase() {
    @Test fun shareModeToCommunityOnceOnly() {
        pick("Color Breath")
        tap(t("share"))
        node(t("submit"))
        host.type(0, "Evening ride")
        tap(t("submit"))
        until { host.server.sharedModesOf(userId).map { it.getString("title") to it.getInt("mode_index") } == listOf("Evening ride" to 2) }
        node(t("share_success"))

        // The same mode again: the app finds it among the user's creations and says so.
        tap(t("share"))
        node(t("someone_already_shared"))
        assertEquals(1, host.server.sharedModesOf(userId).size)
    }
}
