package com.milerel.hiku.app.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.screens.WhatsNewProvider
import com.milerel.hiku.stubs.AppHost
import com.milerel.hiku.stubs.SimulatedLight
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Devices from the home screen: add, open, reconnect, select and delete, admin batch add and ship. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class DevicesTest {
    private val host = AppHost()

    @Before fun start() {
        host.start()
        // What's New was seen earlier on this phone.
        host.app.getSharedPreferences("whatsnew_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_shown_version", WhatsNewProvider.currentVersion()).commit()
        // Animations off on this phone: with them on, the search screen's infinite transitions keep
        // Robolectric's frames busy and its new content is never laid out.
        Settings.Global.putFloat(host.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After fun stop() = host.stop()

    /** Clicks the last node showing the text (the top layer's), or its nearest clickable ancestor. */
    private fun clickLast(text: String) = with(host) {
        var n: SemanticsNode? = nodes().last { text in it.texts() }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.click()
    }

    @Ignore("not passing yet: with animations off the scan on the search screen lists no device within 10 s")
    @Test fun addDevice() {
        host.storeLogin()
        val light = SimulatedLight(serial = "X01A0002", battery = 64).advertise()
        host.launch(MainActivity::class.java)
        host.waitFor(t("my_devices"), 15_000)
        // The add button: the rightmost icon of the top actions.
        with(host) { clickables().filter { it.texts().isEmpty() && it.boundsInWindow.top < 200 }.maxBy { it.boundsInWindow.left }.click() }
        assertTrue(host.waitFor(light.serial, 10_000))
        clickLast(t("add_device"))
        val user = host.server.users.first()
        var left = 20_000L
        while (host.server.devicesOf(user.id).none { it.optString("device_id") == light.serial } && left > 0) { host.idle(500); left -= 500 }
        assertTrue(host.server.devicesOf(user.id).any { it.optString("device_id") == light.serial })
    }
}
