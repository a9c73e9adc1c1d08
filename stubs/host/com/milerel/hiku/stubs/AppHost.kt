// The host around the app for tests and the start command (not the app's code): Robolectric
// creates HikuApp and MainActivity from the manifest; this starts the backend and light stand-ins,
// points the app's hosts at the backend, turns Bluetooth on with the app's permissions granted,
// runs androidx.startup's initializers (Robolectric makes no content provider), and reads and
// clicks Compose's semantics tree (Compose's ui-test is not served).
package com.milerel.hiku.stubs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.drawToBitmap
import androidx.startup.InitializationProvider
import com.milerel.hiku.app.network.ApiService
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AppHost {
    val server = BackendServer()
    private val roots = mutableListOf<ViewRootForTest>()
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-ins; call first in a test, before the activity is built. */
    fun start(): AppHost {
        server.start()
        System.setProperty("hiku.backend", server.baseUrl)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        return this
    }

    fun stop() {
        ViewRootForTest.onViewCreatedCallback = null
        server.stop()
        System.clearProperty("hiku.backend")
    }

    /** An account on the backend stand-in, stored as logged in earlier on this phone; returns its token. */
    fun storeLogin(email: String = "demo@example.com", password: String = "hiku1234", admin: Boolean = false): String {
        server.createAccount(email, password, nickname = email.substringBefore('@'), admin = admin)
        val token = server.tokenFor(email)
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("authToken", token).commit()
        return token
    }

    /** A request to the backend stand-in as another client (another phone, an admin): its status and body. */
    fun api(token: String, method: String, path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        return code to JSONObject((if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** A light that advertises, saved on the server to the account of the token. */
    fun addLight(token: String, serial: String = "X01A0001", name: String = "Hiku Light"): SimulatedLight {
        val light = SimulatedLight(serial = serial, battery = 80).advertise()
        ApiService.authToken = token
        runBlocking { ApiService.addDevice(light.serial, light.serial, name, bleUuid = light.address) }
        ApiService.authToken = null
        return light
    }

    fun <A : Activity> launch(type: Class<A>): ActivityController<A> =
        Robolectric.buildActivity(type).setup().also { idle() }

    /** Runs the main looper for ms of simulated time, letting background work finish in between. */
    fun idle(ms: Long = 500) {
        var left = ms
        while (left > 0) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            left -= 100
        }
    }

    /** Draws every shown window once: Compose lays out lazy content only for a drawn frame. */
    fun frame() {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        for (n in names) {
            val v = wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, n) as android.view.View
            if (v.isAttachedToWindow && v.width > 0 && v.height > 0) v.drawToBitmap()
        }
    }

    /** Waits (in simulated time, drawing frames) until done() holds, up to ms; fails with the screen's texts if not. */
    fun until(ms: Long = 10_000, done: () -> Boolean) {
        if (!holds(ms, done)) throw AssertionError("not reached in $ms ms; screen: ${texts()}")
    }

    private fun holds(ms: Long, done: () -> Boolean): Boolean {
        var left = ms
        while (left > 0) { frame(); if (done()) return true; idle(200); left -= 200 }
        frame()
        return done()
    }

    private val rootOf = java.util.IdentityHashMap<SemanticsNode, ViewRootForTest>()

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        rootOf.clear()
        fun walk(r: ViewRootForTest, n: SemanticsNode) { out += n; rootOf[n] = r; n.children.forEach { walk(r, it) } }
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it, it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** Clickable nodes in tree order; icon buttons are those without texts. */
    fun clickables(): List<SemanticsNode> = nodes().filter { SemanticsActions.OnClick in it.config }

    fun SemanticsNode.click() { config[SemanticsActions.OnClick].action!!.invoke(); idle() }

    /**
     * Touches the node (from the last nodes() walk) with real touch events: down at its centre, held holdMs,
     * moved by dx, dy pixels in steps, then up. A long press is holdMs 800 with no move.
     */
    fun drag(node: SemanticsNode, dx: Float = 0f, dy: Float = 0f, holdMs: Long = 0, steps: Int = 10) {
        val view = rootOf[node]!!.view
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val c = node.boundsInWindow.center
        val x = c.x - at[0]; val y = c.y - at[1]
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, px: Float, py: Float) =
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, px, py, 0).let { view.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, x, y)
        if (holdMs > 0) idle(holdMs)
        for (i in 1..steps) { idle(16); send(MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps) }
        send(MotionEvent.ACTION_UP, x + dx, y + dy)
        idle()
    }

    fun SemanticsNode.texts(): List<String> =
        config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Waits (in simulated time) until a text shows, up to ms. */
    fun waitFor(text: String, ms: Long = 10_000): Boolean {
        return holds(ms) { texts().any { it.contains(text) } }
    }

    /** Clicks the first clickable node showing the text, or the nearest clickable ancestor of it. */
    fun click(text: String) {
        val node = nodes().firstOrNull { n -> n.texts().any { it == text } } ?: error("no \"$text\" in ${texts()}")
        var n: SemanticsNode? = node
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        (n ?: error("\"$text\" is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the index-th text field on the screen. */
    fun type(index: Int, value: String) {
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
