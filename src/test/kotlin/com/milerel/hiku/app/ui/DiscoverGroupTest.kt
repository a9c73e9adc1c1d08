package com.milerel.hiku.app.ui

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.device.wgs84ToGcj02
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.screens.DiscoverScreen
import com.milerel.hiku.app.ui.screens.GroupSetupScreen
import com.milerel.hiku.stubs.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The discover map and the group setup against the backend and map stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiscoverGroupTest {
    private val host = AppHost()
    private lateinit var state: AppState
    private val serial = "X0A100077"

    private fun until(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) { host.idle(200); left -= 200 }
        assertTrue(done())
    }

    private fun mapView(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    @Before fun logIn() {
        host.start()
        ApiService.authToken = null
        host.server.createAccount("map@mail.test", "secret1")
        state = AppState(host.app)
        state.login("map@mail.test", "secret1") {}
        until { state.isLoggedIn && ApiService.authToken != null }
        // The login's first device pull lands before this light is added.
        host.idle(2000)
        state.devices.add(DeviceModel(id = serial, name = "Bike", battery = 90, serialNumber = serial))
        SyncService.pushDevices(state)
        until { host.server.devicesOf(state.userId).any { it.optString("device_id") == serial } }
    }

    @After fun stop() = host.stop()

    @Test fun mapShowsServerLocationsAndLocatesMe() {
        runBlocking { ApiService.uploadDeviceLocation(serial, 31.2304, 121.4737, "Shanghai") }
        val activity = host.launch(ComponentActivity::class.java).get()
        activity.setContent { DiscoverScreen(state, false) }
        host.idle(2000)
        val map = mapView(activity.window.decorView)!!.map
        val (gLat, gLng) = wgs84ToGcj02(31.2304, 121.4737)
        // The pin stands at the server's position converted to the map's GCJ-02.
        until { map.markers.any { it.title == "Bike" && it.position == LatLng(gLat, gLng) } }

        // Locate me: a system fix is geocoded, saved and uploaded as the user's location.
        val lm = host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.0; longitude = 120.0; time = System.currentTimeMillis()
        })
        until { state.lastGeocodedLat == 30.0 && host.server.users.first().location?.optDouble("lat") == 30.0 }
    }

    @Test fun groupIsCreatedWithItsDevicesShownAsQrAndDeleted() {
        val activity = host.launch(ComponentActivity::class.java).get()
        activity.setContent { GroupSetupScreen(state, false) {} }
        host.idle()
        host.click(t("invite_other_devices"))
        until { state.deviceGroups.isNotEmpty() }
        val group = state.deviceGroups.first()
        // The invite QR carries the group id; the server holds the group with this light.
        assertTrue(host.waitFor(group.id))
        until { runBlocking { ApiService.getGroupDevices(group.id) } == listOf(serial) }
        host.click(t("delete"))
        until { runBlocking { ApiService.getGroupList() }.isEmpty() }
    }
}
