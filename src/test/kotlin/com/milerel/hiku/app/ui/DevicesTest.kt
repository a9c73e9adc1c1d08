package com.milerel.hiku.app.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.ble.BleForegroundService
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.screens.WhatsNewProvider
import com.milerel.hiku.stubs.AppHost
import com.milerel.hiku.stubs.SimulatedLight
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Devices from the home screen against the light and backend stand-ins: add, open, reconnect, select and delete, admin batch add and ship. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
abstract class DevicesTestBase {
    protected val host = AppHost()
    protected var activity: ActivityController<MainActivity>? = null
    protected val userId get() = host.server.users.first().id

    @Before fun setUp() {
        host.start()
        // What's New was seen earlier on this phone.
        host.app.getSharedPreferences("whatsnew_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_shown_version", WhatsNewProvider.currentVersion()).commit()
        // Animations off on this phone: the search, connecting and boot screens' infinite transitions
        // would keep the main looper busy.
        Settings.Global.putFloat(host.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    // The activity and the sync work it started go before the backend does.
    @After fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        SyncService.scope.coroutineContext[Job]?.cancelChildren()
        host.idle()
        host.stop()
    }

    protected fun launch() {
        activity = host.launch(MainActivity::class.java)
        until(15_000) { t("my_devices") in host.texts() }
    }

    /** Waits in simulated time (and a little real time, for the app's coroutine delays) until done() holds. */
    protected fun until(ms: Long = 10_000, step: Long = 200, real: Long = 50, done: () -> Boolean) {
        var left = ms
        while (left > 0) { host.frame(); if (done()) return; host.idle(step); Thread.sleep(real); left -= step }
        host.frame()
        assertTrue("not reached; texts: ${host.texts()}", done())
    }

    private fun clickableOf(n: SemanticsNode): SemanticsNode? {
        var c: SemanticsNode? = n
        while (c != null && SemanticsActions.OnClick !in c.config) c = c.parent
        return c
    }

    /** The node showing the text (the last one: the top layer's), waiting for it. */
    protected fun node(text: String, clickable: Boolean = false): SemanticsNode {
        var found: SemanticsNode? = null
        until {
            found = host.nodes().filter { n -> with(host) { n.texts() }.any { it == text } }
                .let { if (clickable) it.mapNotNull(::clickableOf) else it }.lastOrNull()
            found != null
        }
        return found!!
    }

    /** Opens the search screen: the add button is the rightmost icon of the home screen's top actions. */
    protected fun openSearch() = with(host) {
        clickables().filter { it.texts().isEmpty() && it.boundsInWindow.top < 200 }.maxBy { it.boundsInWindow.left }.click()
    }

    protected fun tap(text: String) {
        with(host) { node(text, clickable = true).click() }
        host.frame()
    }

    protected fun connecting(name: String) = t("connecting_device_format").format(name)

    /** Opens a saved device that is not connected yet from its card: the connecting sheet, then its control. */
    protected fun open(name: String, light: SimulatedLight) {
        tap(name)
        node(connecting(name))
        until(20_000) { light.connected && t("my_favorites") in host.texts() && connecting(name) !in host.texts() }
    }
}

/** Job 1: the add button opens the scan, the light shows with its serial, a tap connects and saves it here and on the server. */
class AddDeviceTest : DevicesTestBase() {
    @Test fun addDevice() {
        host.storeLogin()
        val light = SimulatedLight(serial = "X01A0002", battery = 64).advertise()
        launch()
        openSearch()
        node("Searching for nearby devices...")
        node(light.serial)
        node("${t("manufacturer")}: myHome Labs")
        // An ordinary account has no batch add and no shipping.
        assertFalse(t("batch_add") in host.texts() || t("ship") in host.texts())
        tap(t("add_device"))
        until(30_000) {
            host.server.devicesOf(userId).any { it.getString("device_id") == light.serial && it.optString("ble_uuid") == light.address } &&
                "${t("add_device")} (1)" !in host.texts() && "myHome Light" in host.texts() && "64%" in host.texts()
        }
        assertTrue(light.connected && BleService.isDeviceReady(light.serial))
    }
}

/**
 * Job 2: a saved device opens from its card: through the connecting sheet to its control while it is not
 * connected yet; the boot screen when it is off, whose power button turns it on; the sheet's error after
 * 30 s when it is gone, and a retry that connects once the light is back.
 */
class OpenSavedDeviceTest : DevicesTestBase() {
    @Test fun openSavedDevice() {
        val token = host.storeLogin()
        val on = host.addLight(token)
        val off = host.addLight(token, serial = "X01A0002", name = "Desk Light").apply { power = 0 }
        val gone = host.addLight(token, serial = "X01A0003", name = "Porch Light").apply { stop() }
        launch()

        // Not connected yet: the connecting sheet, then the control once the light is ready.
        open("Hiku Light", on)
        assertTrue(BleService.isDeviceReady(on.serial))
        tap(t("back"))

        // The reconnect scan brings the other saved light that is in range; it is off: the boot screen.
        until(20_000) { BleService.sessionFor(off.serial)?.let { it.isReady && it.powerState == 0 } == true }
        tap("Desk Light")
        host.drag(node(t("power_on")))
        until { off.power == 1 && BleService.sessionFor(off.serial)?.powerState == 1 && t("my_favorites") in host.texts() }
        assertTrue(off.commands.any { (it[0].toInt() and 0xFF) == 0xFD })
        tap(t("back"))

        // Gone: the sheet's error after its timeout, which runs 30 s on the app's clock and in real time.
        tap("Porch Light")
        node(connecting("Porch Light"))
        until(300_000, step = 1000, real = 150) { t("connection_failed_format").format("Porch Light") in host.texts() }
        gone.advertise()
        tap(t("retry"))
        until(30_000) {
            BleService.isDeviceReady(gone.serial) && t("my_favorites") in host.texts() &&
                host.texts().none { it == connecting("Porch Light") || it == t("retry") }
        }
    }
}

/**
 * Job 3: with a ready device the foreground service starts when the app goes to the background and stops
 * when it returns; a light that came back while the app was away is reconnected on the return.
 */
class ReconnectOnForegroundTest : DevicesTestBase() {
    @Test fun reconnectOnForeground() {
        val light = host.addLight(host.storeLogin())
        launch()
        open("Hiku Light", light)
        tap(t("back"))
        val shadow = shadowOf(host.app)
        shadow.clearStartedServices()
        while (shadow.nextStoppedService != null) Unit

        activity!!.pause().stop()
        host.idle(1000)
        assertEquals(BleForegroundService::class.java.name, shadow.nextStartedService?.component?.className)
        // Out of range while away, back after the app's reconnect scan has ended.
        light.stop()
        until { !BleService.isDeviceReady(light.serial) }
        host.idle(90_000)
        light.advertise()
        host.idle(5_000)
        assertFalse(BleService.isDeviceReady(light.serial))

        activity!!.restart().resume()
        until(20_000) { BleService.isDeviceReady(light.serial) && light.connected }
        assertEquals(BleForegroundService::class.java.name, shadow.nextStoppedService?.component?.className)
    }
}

/**
 * Job 4: a long press selects a device, taps add and drop others, delete removes the selected ones here
 * (their link too) and on the server.
 */
class SelectAndDeleteDevicesTest : DevicesTestBase() {
    @Test fun selectAndDeleteDevices() {
        val token = host.storeLogin()
        host.addLight(token)
        val desk = host.addLight(token, serial = "X01A0002", name = "Desk Light")
        launch()
        open("Desk Light", desk)
        tap(t("back"))
        // A long press: Compose times it on its own dispatcher in real time, and the host sleeps 5 ms
        // for each 100 ms it holds, so 16 s held is about 0.8 s of real time.
        host.drag(node("Hiku Light"), holdMs = 16_000)
        node("1 ${t("selected")}")
        tap("Desk Light")
        node("2 ${t("selected")}")
        tap("Hiku Light")
        node("1 ${t("selected")}")
        tap(t("delete"))
        until {
            "Desk Light" !in host.texts() && "Hiku Light" in host.texts() && !desk.connected &&
                host.server.devicesOf(userId).map { it.getString("device_id") } == listOf("X01A0001")
        }
    }
}

/** Job 5: an admin (with shipping) ships a found light to a seller picked by search, and adds all found lights at once. */
class AdminBatchAddAndShipTest : DevicesTestBase() {
    @Test fun adminBatchAddAndShip() {
        val seller = host.server.createAccount("shop@example.com", "secret1", nickname = "Bike Shop")
        val admin = host.server.createAccount("admin@example.com", "secret1", admin = true, shipping = true)
        host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("authToken", host.server.tokenFor(admin.email!!)).commit()
        val a = SimulatedLight(serial = "X01A0002", battery = 64, name = "Shop Light 1").advertise()
        val b = SimulatedLight(serial = "X01A0003", battery = 50, name = "Shop Light 2").advertise()
        launch()
        openSearch()
        node("${t("add_device")} (2)")

        tap(t("ship"))
        tap(b.serial)
        host.type(0, "shop")
        tap("Bike Shop")
        tap(t("ship"))
        until { host.server.devicesOf(seller.id).map { it.getString("device_id") } == listOf(b.serial) }

        tap(t("batch_add"))
        tap(t("add"))
        until(90_000) {
            host.server.devicesOf(admin.id).map { it.getString("device_id") }.toSet() == setOf(a.serial, b.serial) &&
                t("search_add_all_result").format(2, 0) in host.texts()
        }
    }
}
