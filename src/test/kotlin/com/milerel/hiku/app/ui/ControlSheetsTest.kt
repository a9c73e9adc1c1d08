package com.milerel.hiku.app.ui

import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.t
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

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

    protected fun shown(text: String) = frame().let { host.texts().contains(text) }
}

class BrakeEffectAndSwitchTest : ControlSheetsTestBase() {
    @Test fun brakeEffectIsPickedAndTheSwitchWaitsForTheLightsAck() {
        // A brake effect from the brake sheet's list: the light takes its mode, the server its params.
        feature(t("brake_light"))
        tap(t("mode_name_102"), last = true)
        until(real = true) { light.mode == 102 }
        assertEquals(2, loadDeviceParams(id).lastBrakeIndex)
        until(real = true) { host.server.paramsOf(userId, id)?.optJSONArray("brakeModes")?.optJSONObject(2)?.has("brightness") == true }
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
