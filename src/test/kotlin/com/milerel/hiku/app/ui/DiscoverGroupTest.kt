package com.milerel.hiku.app.ui

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.device.wgs84ToGcj02
import com.milerel.hiku.app.t
import com.milerel.hiku.stubs.AppHost
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The discover map and the device groups, driven from the app's start with the backend, light and map stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class DiscoverGroupTest {
    private val host = AppHost()

    @Before fun start() {
        reviveComposeDispatchers()
        host.start()
    }

    private var activity: ActivityController<MainActivity>? = null

    /** Ends the activity (and with its view model the app's coroutines) so that nothing of this test runs into the next. */
    @After fun stop() {
        activity?.pause()?.stop()?.destroy()
        host.stop()
    }

    /**
     * Compose keeps the main thread's dispatcher and its snapshot-apply loop in statics across tests, while Robolectric
     * clears the main looper's queue and makes a new Choreographer for each test: a dispatch the last test left posted
     * never runs, and a later test's clicks never recompose. This drops the last test's queued work (as Robolectric
     * does with the looper's) and lets the dispatcher and the snapshot loop start afresh on this test's Choreographer.
     */
    private fun reviveComposeDispatchers() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        val ui = AndroidUiDispatcher::class.java
        (field(ui, "currentThread").get(null) as ThreadLocal<*>).remove()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        field(ui, "choreographer").set(main, Choreographer.getInstance())
        (field(ui, "toRunTrampolined").get(main) as MutableCollection<*>).clear()
        (field(ui, "toRunOnFrame").get(main) as MutableList<*>).clear()
        field(ui, "scheduledTrampolineDispatch").setBoolean(main, false)
        field(ui, "scheduledFrameDispatch").setBoolean(main, false)
        val snapshots = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
        (field(snapshots, "started").get(null) as AtomicBoolean).set(false)
        (field(snapshots, "sent").get(null) as AtomicBoolean).set(false)
    }

    /** Waits until done, up to ms of simulated time; coroutine delays run on real time, so real time passes too. */
    private fun until(ms: Long = 10_000, what: String = "", done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) { Thread.sleep(20); host.idle(200); left -= 200 }
        assertTrue(what, done())
    }

    private fun see(text: String, ms: Long = 10_000) {
        var left = ms
        while (host.texts().none { it.contains(text) } && left > 0) { Thread.sleep(20); host.idle(200); left -= 200 }
        assertTrue("no \"$text\" in ${host.texts()}", host.texts().any { it.contains(text) })
    }

    private fun launchHome(light: String = "Hiku Light") {
        activity = host.launch(MainActivity::class.java)
        see(light, 15_000)
    }

    private fun SemanticsNode.allTexts(): List<String> = with(host) { this@allTexts.texts() } + children.flatMap { it.allTexts() }

    /** The home top bar's icon buttons (map, groups, messages, settings, add), by position. */
    private fun topBarIcon(index: Int) = with(host) {
        clickables().filter { it.allTexts().isEmpty() && it.boundsInWindow.width > 0 && it.boundsInWindow.bottom < 150 }
            .sortedBy { it.boundsInWindow.left }[index].click()
    }

    private fun <T : View> find(type: Class<T>, v: View): T? =
        if (type.isInstance(v)) type.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(type, g.getChildAt(it)) } }

    private fun <T : View> findView(type: Class<T>): T? =
        WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOfOrNull { find(type, it) }

    /** A request to the backend stand-in as another phone (or this account, to read) would make it. */
    private fun api(token: String, method: String, path: String, body: JSONObject? = null): Any? {
        val c = URL(host.server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText()).opt("data")
    }

    private fun members(token: String, gid: String) =
        (api(token, "GET", "/api/group/$gid/devices") as JSONObject).getJSONArray("devices").let { a -> (0 until a.length()).map { a.getString(it) } }

    @Test fun groupIsJoinedByScanningItsQr() {
        val light = host.addLight(host.storeLogin())
        host.server.createAccount("friend@example.com", "friend123")
        val friend = host.server.tokenFor("friend@example.com")
        val gid = (api(friend, "POST", "/api/group/create", JSONObject().put("name", "Ride Crew")) as JSONObject).getString("group_id")
        api(friend, "POST", "/api/group/$gid/sync", JSONObject().put("name", "Ride Crew").put("serial_numbers", JSONArray().put("X01B0002")))
        launchHome()

        topBarIcon(1)
        host.click(t("join_sync_invite"))
        see(t("qr_scan_hint"))
        // The camera reads the friend's invite QR: the result reaches the callback the sheet gave the BarcodeView.
        val scanner = findView(BarcodeView::class.java)!!
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(gid, null, null, BarcodeFormat.QR_CODE), null))
        host.idle()

        // The checked light joins the group on the server; the sheet shows the group's members and lists the group.
        until(what = "joined") { members(friend, gid) == listOf("X01B0002", light.serial) }
        see("Ride Crew (2)")
        val texts = host.texts()
        assertTrue(texts.toString(), "X01B0002" in texts && "Ride Crew" in texts)
    }
}
