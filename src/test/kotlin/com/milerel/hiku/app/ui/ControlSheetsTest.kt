package com.milerel.hiku.app.ui

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.ble.OTAState
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.t
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The sheets the control screen's feature sheet opens (brake, features, firmware, smart settings), from the
 * home screen's device card, against the light and backend stand-ins.
 */
abstract class ControlSheetsTestBase : ControlPageTestBase() {
    // The feature sheet from the top bar's settings icon, then one of its entries (its sheet opens 300 ms later).
    protected fun feature(entry: String) {
        tap(t("settings"))
        tap(entry, last = true)
        host.idle(600); frame()
    }

    // The back key to the top window: closes the sheet shown.
    protected fun back() {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        val top = wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, names.last()) as View
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        host.idle(1000); frame()
    }

    // The switch on the row of a label.
    protected fun switchOf(label: String): SemanticsNode {
        val row = node(label, last = true).boundsInWindow
        return host.nodes().filter { SemanticsProperties.ToggleableState in it.config }
            .minBy { kotlin.math.abs(it.boundsInWindow.center.y - row.center.y) }
    }

    protected fun toggle(label: String) { with(host) { switchOf(label).click() }; frame() }

    // The last node whose text starts with the prefix, through its nearest clickable ancestor.
    protected fun starting(prefix: String): SemanticsNode {
        var found: SemanticsNode? = null
        until(real = true) {
            found = host.nodes().lastOrNull { n -> with(host) { n.texts() }.any { it.startsWith(prefix) } }
            found != null
        }
        return found!!
    }

    protected fun tapStarting(prefix: String) {
        with(host) { clickableOf(starting(prefix))!!.click() }
        frame()
    }

    protected fun shown(text: String) = frame().let { host.texts().contains(text) }
}

class BrakeEffectAndSwitchTest : ControlSheetsTestBase() {
    // The brake card's brightness slider (the card's sliders are the sheet's last three: brightness, speed, length).
    private fun brightness(value: Float) {
        host.nodes().filter { SemanticsActions.SetProgress in it.config }.takeLast(3)[0].config[SemanticsActions.SetProgress].action!!.invoke(value)
    }

    @Test fun brakeEffectIsPickedAndTheSwitchWaitsForTheLightsAck() {
        // A brake effect from the brake sheet's list: the light takes its mode, the server its params.
        feature(t("brake_light"))
        tap(t("mode_name_100"), last = true)
        until(real = true) { light.mode == 100 }
        // Switched to Breath, the card's brightness slider edits Breath, not Static (equal while untouched).
        tap(t("mode_name_102"), last = true)
        until(real = true) { light.mode == 102 }
        brightness(19.4f)
        until(real = true) {
            val modes = loadDeviceParams(id).brakeModes
            light.mode == 102 && light.brightness == 49 && modes[2].brightness < 20 && modes[0].brightness == 100.0 && shown("19%")
        }
        // Warning Strobe (the list scrolled to it): the light takes its id (108), and its card stays picked.
        host.nodes().last { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!.invoke(6)
        tap(t("mode_name_108"), last = true)
        until(real = true) { light.mode == 108 && BleService.sessionFor(id)?.currentDeviceState?.mode == 108 }
        assertEquals(6, loadDeviceParams(id).lastBrakeIndex)
        until(real = true) { host.server.paramsOf(userId, id)?.optJSONArray("brakeModes")?.optJSONObject(6)?.has("brightness") == true }
        // Opened again, the sheet shows the light's effect: an edit goes to Warning Strobe.
        back()
        feature(t("brake_light"))
        brightness(50f)
        until(real = true) { light.brightness == 128 && light.mode == 108 }
        back()

        // The brake switch in the smart sheet: off and on again, each settled by the light's ack.
        feature(t("smart_settings"))
        toggle(t("brake_function"))
        until { !light.brake && BleService.brakeTarget(id) == null && shown(t("brake_disabled_hint")) }
        assertTrue(!loadDeviceParams(id).brakeEnabled && BleService.brakeError(id) == null)
        toggle(t("brake_function"))
        until { light.brake && BleService.brakeTarget(id) == null && !shown(t("brake_disabled_hint")) }

        // No ack: the app resends, then shows its error with a retry, which the acking light settles.
        light.ackBrake = false
        val sent = light.commands.size
        toggle(t("brake_function"))
        until { shown(t("brake_switch_failed")) }
        assertEquals(4, light.commands.drop(sent).count { it.size == 12 && it[0] == 0xF3.toByte() })
        light.ackBrake = true
        tap(t("btn_retry"))
        until { !shown(t("brake_switch_failed")) && BleService.brakeTarget(id) == null && !light.brake }
    }
}

class FeatureSheetTest : ControlSheetsTestBase() {
    private fun isOn(label: String) = switchOf(label).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    // Every shown view, through all windows.
    private fun views(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        fun walk(v: View): List<View> = listOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return names.flatMap { walk(wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, it) as View) }
    }

    @Test fun featureSheetReachesTheLightAndTheServer() {
        host.server.ledPresets += listOf("Short" to 30, "Long" to 90)
        tap(t("settings"))

        // Hazard and SOS (the light's fall detection) switches and the LED count show what the light reports
        // (off, off, 60), not the saved defaults.
        until { !isOn(t("hazard")) && !isOn(t("sos")) && shown("${t("led_count")} 60") }
        toggle(t("hazard"))
        until { light.hazard && isOn(t("hazard")) && loadDeviceParams(id).hazardEnabled }
        toggle(t("sos"))
        until { light.fall && isOn(t("sos")) && loadDeviceParams(id).fallDetectEnabled }

        // Group role: kept for the device.
        tap("2", last = true)
        until { shown("[2]") && loadDeviceParams(id).pppRole == 2 }

        // Global brightness: every dynamic card takes it and the light shows the current one.
        val bar = starting(t("global_brightness")).let { label ->
            host.nodes().filter { SemanticsProperties.ProgressBarRangeInfo in it.config }
                .minBy { kotlin.math.abs(it.boundsInWindow.top - label.boundsInWindow.bottom) }
        }
        host.drag(bar, dx = -120f); frame()
        val gb = loadDeviceParams(id).globalBrightness
        assertTrue(gb < 50.0)
        until(real = true) { light.brightness == (gb * 255 / 100).toInt() }
        // (The shown card takes the light's report back, in the light's steps.)
        assertTrue(loadDeviceParams(id).dynamicModes.values.all { kotlin.math.abs(it.brightness - gb) < 0.5 })

        // LED count from the server's length presets: the light and the server take it.
        tap("Long", last = true)
        until(real = true) { light.ledCount == 90 && host.server.paramsOf(userId, id)?.optInt("ledCount") == 90 }

        // The manual opens in the app's web sheet.
        tap(t("manual"), last = true)
        until { views().filterIsInstance<WebView>().any { shadowOf(it).lastLoadedUrl == "https://app.example/manual.html" } }
        back()

        // Reboot, confirmed: the light restarts and the app connects to it again.
        tap(t("reboot"), last = true)
        host.idle(600); frame()
        tap(t("reboot"), last = true)
        until { !light.connected }
        until(20_000) { light.connected && BleService.isDeviceReady(id) }
    }
}

class FirmwareUpdateTest : ControlSheetsTestBase() {
    @Test fun newerFirmwareIsDownloadedPutOnTheLightAndReported() {
        val image = ByteArray(30_000) { (it * 7).toByte() }
        val fw = host.server.addFirmware("26.1.5", image)
        val path = fw.getString("download_url")
        light.nextFirmware = "26.1.5"

        // The feature sheet's entry opens the update sheet, whose check finds the server's newer firmware.
        tap(t("settings"))
        tapStarting(t("firmware_update"))
        host.idle(600)
        node("26.1.5")

        // A download whose bytes miss the checksum shows the code's error.
        host.server.files[path] = image.copyOf().also { it[0] = 1 }
        tap(t("ota_confirm_update"), last = true)
        node(t("download_failed"))

        // The right bytes: the safety warning, its start after the countdown, then the OTA to the light.
        host.server.files[path] = image
        tap(t("ota_confirm_update"), last = true)
        node(t("update_now"))
        tap(t("update_now"), last = true)
        until(30_000) { OTAService.state is OTAState.Phase2Transferring && host.texts().any { it.matches(Regex("\\d+%")) && it != "${light.battery}%" } }
        until(60_000, real = true) { OTAService.state is OTAState.Done && shown(t("done")) }
        assertArrayEquals(image, light.image)

        // The light is back with the new version, and the server has the install.
        until(20_000) { BleService.isDeviceReady(id) && loadDeviceParams(id).firmwareVersion == "26.1.5" }
        until(real = true) { host.server.devicesOf(userId).any { it.optString("firmware_version") == "26.1.5" } }
        tap(t("ok"), last = true)
        until { OTAService.state is OTAState.Idle }
    }
}

class SmartSettingsTest : ControlSheetsTestBase() {
    // The top window's root view: the sheet shown.
    private fun topView(): View {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        return wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, names.last()) as View
    }

    // A touch at a fraction across the slider of a titled slider row (the bar between its title and its hint).
    // The sheet scrolled to bring the row of a title to its middle.
    // (A row out of view has empty bounds: the sheet scrolls on down until it shows.)
    private fun show(title: String) = repeat(6) {
        val n = node(title, last = true)
        val scroller = sheet()
        val dy = if (n.boundsInWindow.height == 0f) 300f else n.boundsInWindow.center.y - scroller.boundsInWindow.center.y
        scroller.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
        host.idle(300); frame()
    }

    private fun sheet() = host.nodes().last { SemanticsActions.ScrollBy in it.config && it.boundsInWindow.height > 0f }

    private fun slide(title: String, hintText: String, fraction: Float) {
        show(title)
        val row = node(title, last = true).boundsInWindow
        val hint = node(hintText, last = true).boundsInWindow
        // The bar spans the sheet less the sheet's and the row's 20 dp paddings (2 px a dp here).
        val sheet = sheet().boundsInWindow
        val x = sheet.left + 80f + (sheet.width - 160f) * fraction
        val y = (row.bottom + hint.top) / 2
        val view = topView()
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).let { view.dispatchTouchEvent(it); it.recycle() }
            host.idle(50)
        }
        frame()
    }

    // A picker row's value (right of its title) opens its menu, whose option is then tapped; the looper is run
    // task by task while the menu is open (idling with it open does not return).
    private fun pick(title: String, option: String) {
        show(title)
        val row = node(title, last = true).boundsInWindow
        val value = host.clickables().filter { it.boundsInWindow.left > row.right && it.boundsInWindow.height > 0f }
            .minBy { kotlin.math.abs(it.boundsInWindow.center.y - row.center.y) }
        value.config[SemanticsActions.OnClick].action!!.invoke()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        var item: SemanticsNode? = null
        for (i in 0 until 5000) {
            if (i % 20 == 0) item = host.nodes().lastOrNull { n -> with(host) { n.texts() }.contains(option) }?.let(::clickableOf)
            if (item != null) break
            looper.runOneTask()
        }
        item!!.config[SemanticsActions.OnClick].action!!.invoke()
        repeat(2000) { looper.runOneTask() }
        host.idle(500); frame()
    }

    @Test fun smartSettingsReachTheLightAndAreReadBack() {
        feature(t("smart_settings"))
        val before = light.gyroThreshold
        val wakeBefore = light.wakeThreshold
        slide(t("threshold_title"), t("threshold_hint"), 0.75f)
        until { light.gyroThreshold != before && light.gyroThreshold == loadDeviceParams(id).gyroThreshold }
        val threshold = light.gyroThreshold
        slide(t("wake_threshold_title"), t("wake_threshold_hint"), 0.5f)
        // The extended config carries the sheet's sleep and auto-off along.
        until {
            val p = loadDeviceParams(id)
            light.wakeThreshold == p.wakeThreshold && light.wakeThreshold != wakeBefore &&
                light.sleepMin == p.sleepTimeoutMin && light.autoOffMin == p.autoOffMin
        }
        val wake = light.wakeThreshold

        // Sleep timeout and auto-off from their pickers' menus: the light and the params take them.
        pick(t("sleep_timeout"), "10 min")
        until { light.sleepMin == 10 && loadDeviceParams(id).sleepTimeoutMin == 10 }
        pick(t("auto_off"), "120 min")
        until { light.autoOffMin == 120 && loadDeviceParams(id).autoOffMin == 120 && light.sleepMin == 10 }

        // Opened again, the sheet shows what the light took.
        back()
        feature(t("smart_settings"))
        until { shown("$threshold") && host.texts().any { it.endsWith("  $wake") } }
        show(t("auto_off"))
        until { shown("10 min") && shown("120 min") }

        // The mount calibration keeps the light's motion settings (the app reads them from the light's state).
        back()
        feature(t("gyro_calibration"))
        tap(t("mount_vertical"), last = true)
        tap(t("start"), last = true)
        until(real = true) { light.mountDir == 1 && light.mountCalib == 3 }
        assertEquals(threshold, light.gyroThreshold)
    }
}

class FavouritesOnTheControlPageTest : ControlSheetsTestBase() {
    @Test fun favouritesArePlayedJumpedReorderedAndDeletedWithTheServer() {
        val fav = t("favorite")
        pick("Auto Loop"); tap(fav)
        pick("Static"); tap(fav)
        pick("Color Breath"); tap(fav)
        until(real = true) { host.server.favoritesOf(userId).map { it.getInt("index") } == listOf(239, 1, 2) }

        // The list played on the light, then a jump to the second favourite.
        tap(t("play_all"))
        until { light.favourites.size == 3 && light.favCycling == 1 && !BleService.isFavoritePlaybackStarting(id) }
        tap("Static", last = true)
        until { light.favIdx == 1 && light.mode == 1 }

        // The first favourite dragged one place down by its handle: the app keeps the order through its sync.
        drag(t("reorder"), dy = 200f)
        until(real = true) { loadOrder() == listOf(1, 239, 2) }
        repeat(10) { host.idle(200); Thread.sleep(100) }
        assertEquals(listOf(1, 239, 2), loadOrder())

        // Swiped away and confirmed: the server loses it.
        drag("Color Breath", dx = -500f, last = true)
        tap(t("delete"), last = true)
        until(real = true) { host.server.favoritesOf(userId).map { it.getInt("index") }.sorted() == listOf(1, 239) && loadOrder() == listOf(1, 239) }
    }

    // The favourites of the control page, in the order shown.
    private fun loadOrder(): List<Int> {
        frame()
        val names = mapOf("Auto Loop" to 239, "Static" to 1, "Color Breath" to 2)
        val handles = host.nodes().filter { n -> with(host) { n.texts() }.contains(t("reorder")) }.map { it.boundsInWindow.center.y }
        return host.nodes().mapNotNull { n -> with(host) { n.texts() }.firstOrNull { it in names }?.let { it to n.boundsInWindow.center.y } }
            .filter { (_, y) -> handles.any { kotlin.math.abs(it - y) < 30 } }
            .sortedBy { it.second }.map { names[it.first]!! }
    }
}

class CalibrationTest : ControlSheetsTestBase() {
    @Test fun colourAndMountCalibrationsReachTheLight() {
        // Colour: the strip's outputs show green, red and blue; each named as the light shows it, the map follows.
        val strip = listOf("green", "red", "blue")
        feature(t("color_calibration"))
        for (output in 0..2) {
            until { light.calibrationOutput == output }
            tap(t(strip[output]), last = true)
        }
        until { light.channelMap.toList() == listOf(1, 0, 2) && shown(t("saved")) }
        loadDeviceParams(id).let { assertEquals(listOf(1, 0, 2), listOf(it.chMapR, it.chMapG, it.chMapB)) }
        tap(t("done"), last = true)

        // Mount: a flat light waits for a push; with none in time the sheet offers a retry, then the push completes it.
        feature(t("gyro_calibration"))
        tap(t("mount_horizontal"), last = true)
        tap(t("start"), last = true)
        // (The sheet's countdown and timeout run in real time.)
        until(real = true) { shown(t("gyro_calib_push")) && light.mountDir == 3 }
        until(30_000, real = true) { shown(t("gyro_push_timeout")) }
        tap(t("retry"), last = true)
        tap(t("start"), last = true)
        until(real = true) { shown(t("gyro_calib_push")) }
        light.push()
        until { shown(t("gyro_calib_done")) && light.mountCalib == 3 }
        tap(t("done"), last = true)

        // Opened again it shows the light calibrated; an upright mount needs no push.
        feature(t("gyro_calibration"))
        node(t("mount_calibrated"))
        tap(t("mount_vertical"), last = true)
        tap(t("start"), last = true)
        until(real = true) { shown(t("gyro_calib_done")) && light.mountDir == 1 }
    }
}
