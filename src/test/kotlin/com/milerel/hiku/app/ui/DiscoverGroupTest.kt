package com.milerel.hiku.app.ui

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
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
import com.milerel.hiku.app.ui.screens.WhatsNewProvider
import com.milerel.hiku.stubs.AppHost
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The discover map and the device groups, driven from the app's start with the backend, light and map stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
abstract class DiscoverGroupTestBase {
    protected val host = AppHost()

    @Before fun start() {
        host.start()
    }

    private var activity: ActivityController<MainActivity>? = null

    /** Ends the activity (and with its view model the app's coroutines) before the server goes. */
    @After fun stop() {
        activity?.pause()?.stop()?.destroy()
        host.stop()
    }

    /** Waits until done, up to ms of simulated time; coroutine delays run on real time, so real time passes too. */
    protected fun until(ms: Long = 10_000, what: String = "", done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) { Thread.sleep(20); host.frame(); host.idle(200); left -= 200 }
        assertTrue(what, done())
    }

    protected fun see(text: String, ms: Long = 10_000) {
        var left = ms
        while (host.texts().none { it.contains(text) } && left > 0) { Thread.sleep(20); host.frame(); host.idle(200); left -= 200 }
        assertTrue("no \"$text\" in ${host.texts()}", host.texts().any { it.contains(text) })
    }

    protected fun launchHome(light: String = "Hiku Light") {
        host.app.getSharedPreferences("whatsnew_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_shown_version", WhatsNewProvider.currentVersion()).commit()
        activity = host.launch(MainActivity::class.java)
        see(light, 30_000)
    }

    protected fun SemanticsNode.allTexts(): List<String> = with(host) { this@allTexts.texts() } + children.flatMap { it.allTexts() }

    /** The home top bar's icon buttons (map, groups, messages, settings, add), by position. */
    protected fun topBarIcon(index: Int) = with(host) {
        clickables().filter { it.allTexts().isEmpty() && it.boundsInWindow.width > 0 && it.boundsInWindow.bottom < 150 }
            .sortedBy { it.boundsInWindow.left }[index].click()
    }

    /** Clicks the last node showing the text (the sheet on top), or its nearest clickable ancestor. */
    protected fun clickLast(text: String) = with(host) {
        host.frame()
        var n: SemanticsNode? = nodes().last { n -> n.texts().any { it == text } }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n!!.click()
    }

    private fun <T : View> find(type: Class<T>, v: View): T? =
        if (type.isInstance(v)) type.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(type, g.getChildAt(it)) } }

    protected fun <T : View> findView(type: Class<T>): T? =
        WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOfOrNull { find(type, it) }

    /** A fix from the phone's GPS, as the system delivers it. */
    protected fun fix(lat: Double, lng: Double) {
        val lm = host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        host.idle()
    }

    /** A request to the backend stand-in as another phone (or this account, to read) would make it. */
    protected fun api(token: String, method: String, path: String, body: JSONObject? = null): Any? {
        val c = URL(host.server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText()).opt("data")
    }

    protected fun groups(token: String) = api(token, "GET", "/api/group/list") as JSONArray
    protected fun members(token: String, gid: String) =
        (api(token, "GET", "/api/group/$gid/devices") as JSONObject).getJSONArray("devices").let { a -> (0 until a.length()).map { a.getString(it) } }
}

class GroupIsJoinedByScanningItsQrTest : DiscoverGroupTestBase() {
    @Test fun groupIsJoinedByScanningItsQr() {
        val light = host.addLight(host.storeLogin())
        host.server.createAccount("friend@example.com", "friend123")
        val friend = host.server.tokenFor("friend@example.com")
        val gid = (api(friend, "POST", "/api/group/create", JSONObject().put("name", "Ride Crew")) as JSONObject).getString("group_id")
        api(friend, "POST", "/api/group/$gid/sync", JSONObject().put("name", "Ride Crew").put("serial_numbers", JSONArray().put("X01B0002")))
        launchHome()

        topBarIcon(1)
        // The camera reads a QR: the result reaches the callback the sheet gave the BarcodeView.
        fun scan(text: String) {
            host.click(t("join_sync_invite"))
            see(t("qr_scan_hint"))
            val scanner = findView(BarcodeView::class.java)!!
            val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner) as BarcodeCallback
            callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
            host.idle()
        }
        // A web link's QR is no group: the server's error shows, until the friend's invite is joined.
        scan("https://example.com/x")
        see("Not found")
        scan(gid)

        // The checked light joins the group on the server; the sheet shows the group's members and lists the group.
        until(what = "joined") { members(friend, gid) == listOf("X01B0002", light.serial) }
        see("Ride Crew (2)")
        val texts = host.texts()
        assertTrue(texts.toString(), "X01B0002" in texts && "Ride Crew" in texts && "Not found" !in texts)
    }
}

class MapShowsSelectsLocatesAndUploadsDeviceLocationsTest : DiscoverGroupTestBase() {
    @Test fun mapShowsServerLocationsSelectsLocatesAndUploadsDeviceLocations() {
        val light = host.addLight(host.storeLogin())
        val user = host.server.users.first()
        val stored = host.server.devicesOf(user.id).first()
        stored.put("last_lat", 31.2304).put("last_lng", 121.4737).put("last_city", "Shanghai")
        launchHome()
        // The light connects when tapped.
        with(host) { clickables().first { "Hiku Light" in it.allTexts() }.click() }
        until(what = "light connected") { light.connected }
        host.idle(1500)

        topBarIcon(0)
        see(String.format(t("devices_online"), 1, 1))
        val map = findView(MapView::class.java)!!.map
        // The pin stands at the server's position converted to the map's GCJ-02.
        val (gLat, gLng) = wgs84ToGcj02(31.2304, 121.4737)
        until(what = "pin") { map.markers.any { it.title == "Hiku Light" && it.position == LatLng(gLat, gLng) } }

        // A fix of the phone is uploaded as the user's location and, the light being online, as the light's.
        fix(30.0, 120.0)
        until(what = "fix uploaded") { user.location?.optDouble("lat") == 30.0 && stored.optDouble("last_lat") == 30.0 }

        // Selecting the online light in the list uploads the phone's position as its location.
        stored.remove("last_lat"); stored.remove("last_lng")
        clickLast(t("my_devices"))
        clickLast("Hiku Light")
        until(what = "selection uploaded") { stored.optDouble("last_lat") == 30.0 && stored.optDouble("last_lng") == 120.0 }
        host.idle(2500)

        // Locate me: after a later fix the camera stays on the light until the locate button brings it to the phone.
        fix(30.5, 120.5)
        until(what = "second fix uploaded") { stored.optDouble("last_lat") == 30.5 }
        assertEquals(wgs84ToGcj02(30.0, 120.0).let { LatLng(it.first, it.second) }, map.cameraPosition.target)
        with(host) {
            clickables().last { it.allTexts().isEmpty() && it.boundsInWindow.top > 200 && it.boundsInWindow.width in 60f..120f }.click()
        }
        assertEquals(wgs84ToGcj02(30.5, 120.5).let { LatLng(it.first, it.second) }, map.cameraPosition.target)

        // When the light drops, the phone's last position is uploaded as its location.
        stored.remove("last_lat"); stored.remove("last_lng")
        light.stop()
        until(what = "disconnect uploaded") { stored.optDouble("last_lat") == 30.5 && stored.optDouble("last_lng") == 120.5 }
    }
}

class GroupIsCreatedShownListedSyncedControlledAndDeletedTest : DiscoverGroupTestBase() {
    @Test fun groupIsCreatedShownAsQrListedSyncedControlledAndDeleted() {
        val token = host.storeLogin()
        val light = host.addLight(token)
        host.server.createAccount("friend@example.com", "friend123")
        val friend = host.server.tokenFor("friend@example.com")
        launchHome()

        // Create a group from the checked light: the server holds it with the light; its invite QR carries its id.
        topBarIcon(1)
        host.click(t("invite_other_devices"))
        until(what = "group created") { groups(token).length() == 1 }
        val gid = groups(token).getJSONObject(0).getString("group_id")
        assertEquals("Hiku Light", groups(token).getJSONObject(0).getString("name"))
        until(what = "group synced") { members(token, gid) == listOf(light.serial) }
        see(gid)

        // The offline member reconnects from its row.
        host.click("Reconnect")
        until(what = "member reconnected") { light.connected }
        host.click(t("done"))
        until(what = "setup closed") { t("done") !in host.texts() }

        // Home lists the group; another phone joins a light to it; opening the group syncs its members.
        see("Hiku Light · 1")
        api(friend, "POST", "/api/group/$gid/join", JSONObject().put("serial_numbers", JSONArray().put("X01B0002")))
        host.click("Hiku Light · 1")
        see("X01B0002")

        // Swiping a member away takes it out of the group on the server.
        host.frame()
        with(host) { drag(nodes().last { light.serial in it.texts() }, dx = -600f) }
        until(what = "member removed") { members(token, gid) == listOf("X01B0002") }
        host.click("Close")
        host.idle(1000)

        // The group setup lists the group; deleting it deletes it on the server.
        topBarIcon(1)
        see("Hiku Light (1)")
        host.click(t("delete"))
        until(what = "group deleted") { groups(token).length() == 0 }
    }
}
