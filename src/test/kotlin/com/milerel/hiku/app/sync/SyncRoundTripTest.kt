/*
 * Runs SyncService against a BackendServer with a logged-in AppState and one light already on the
 * server. It checks favourites going up and coming back, an LED-count upload retried after the
 * server was down, and mode parameters and device pulls. Network work runs off the test thread, so
 * idle sleeps in real time while advancing the main looper, and until fails the test if its
 * condition is still false after ten seconds.
 */
package com.milerel.hiku.app.sync

import android.os.Looper
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.stubs.BackendServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SyncService against the backend stand-in: devices, favourites, LED counts and mode parameters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncRoundTripTest {
    private val server = BackendServer()
    private lateinit var state: AppState
    private val serial = "X0A100042"

    /**
     * Each round sleeps 50 ms and idles 100 ms of looper time, and only the looper time counts
     * against ms.
     */
    private fun idle(ms: Long) {
        var left = ms
        while (left > 0) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); left -= 100 }
    }

    private fun until(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) { idle(100); left -= 100 }
        assertTrue(done())
    }

    /**
     * The raw favourites array from the response's data field.
     */
    private fun serverFavorites() = runBlocking { ApiService.request("/api/sync/favorites") }.getJSONArray("data")

    private fun serverParams() = runBlocking { ApiService.fetchDeviceParamsList(serial) }[serial]

    private fun fav(name: String) = FavoriteMode(index = 15, name = name, nameEn = name, brightness = 60.0, speed = 40.0,
        ratio = 50.0, direction = 0, colorIndex = 0, colorHex = 0x00FF00, deviceId = serial)

    @Before fun logIn() {
        server.start(); System.setProperty("hiku.backend", server.baseUrl)
        ApiService.authToken = null
        server.createAccount("rider@mail.test", "secret1")
        state = AppState(RuntimeEnvironment.getApplication())
        state.login("rider@mail.test", "secret1") {}
        // The token is awaited as well, because the sync calls that follow need it.
        until { state.isLoggedIn && ApiService.authToken != null && !state.loading }
        idle(1_000)  // the login's own device pull finishes before the test adds a light
        state.devices.add(DeviceModel(id = serial, name = "Bike", battery = 90, serialNumber = serial))
        SyncService.pushDevices(state)
        // Setup goes on only once the server lists the light under this user's id.
        until { server.devicesOf(state.userId).any { it.optString("device_id") == serial } }
    }

    @After fun stop() { server.stop(); System.clearProperty("hiku.backend") }

    @Test fun favouritesArePushedAndPulled() {
        // After save, the test polls the server until a favourite named Forest appears there.
        state.favorites.add(fav("Forest")); state.save()
        until { (0 until serverFavorites().length()).any { serverFavorites().getJSONObject(it).optString("name") == "Forest" } }

        // Another install replaces this light's list; a refresh brings it here.
        val other = SyncService.favoriteJSON(fav("Ocean"))
        runBlocking {
            ApiService.request("/api/sync/favorites", "POST",
                mapOf("deviceId" to serial, "favorites" to JSONArray().put(other)))
        }
        // The refresh replaces the local list with the server's, so Forest is gone and only Ocean
        // remains.
        SyncService.refreshFavorites(state)
        until { state.favorites.map { it.name } == listOf("Ocean") }
    }

    @Test fun ledCountUploadIsRetriedAfterAFailure() {
        server.stop()
        SyncService.recordLedCount(state, serial, 120)
        idle(500)
        // The local device takes the new count even though the upload cannot reach the stopped
        // server.
        assertEquals(120, state.devices.first { it.id == serial }.ledCount)

        server.start(); System.setProperty("hiku.backend", server.baseUrl)
        // No second recordLedCount call is made; the earlier upload reaches the restarted server
        // on its own.
        until { serverParams()?.optInt("ledCount") == 120 }
    }

    @Test fun modeParametersAndPulledDevicesReachTheServerAndBack() {
        SyncService.scheduleSync(serial, "dynamic", 15, com.milerel.hiku.app.device.ModeParams(brightness = 80.0))
        // The server keeps mode parameters under dynamicModes, keyed by the mode number as a
        // string.
        until { serverParams()?.optJSONObject("dynamicModes")?.optJSONObject("15")?.optDouble("brightness") == 80.0 }

        // With the local list emptied first, the light can only come back through the pull.
        state.devices.clear()
        SyncService.pullDevices(state)
        until { state.devices.any { it.serialNumber == serial } }
    }
}
