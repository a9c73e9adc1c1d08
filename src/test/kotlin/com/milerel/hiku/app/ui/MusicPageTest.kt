package com.milerel.hiku.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.app.NotificationManager
import android.content.Context
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.awaitCancellation
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.screens.WhatsNewProvider
import com.milerel.hiku.stubs.AppHost
import com.milerel.hiku.stubs.HostVisualizer
import com.milerel.hiku.stubs.SimulatedLight
import java.io.ByteArrayInputStream
import java.io.File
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.milerel.hiku.app.device.DeviceAllParams
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.musicEffects
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource

/**
 * The music page of the device control overlay (page 1 of its pager), opened from the device card
 * on the home screen, against the light and backend stand-ins: what the light ends up with.
 */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi", shadows = [HostVisualizer::class])
abstract class MusicPageTestBase {
    protected val host = AppHost()
    protected lateinit var light: SimulatedLight
    protected lateinit var activity: ActivityController<MainActivity>
    protected val state get() = ViewModelProvider(activity.get())[AppState::class.java]
    protected val id get() = light.serial

    // Compose measures lazy content when a frame is drawn; Robolectric draws none by itself.
    protected fun frame() = host.frame()

    protected fun until(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        // The app's IO work runs in real time: a little real time passes with each step.
        while (left > 0) { frame(); if (done()) return; host.idle(200); Thread.sleep(50); left -= 200 }
        assertTrue("on the screen: ${host.texts()}", done())
    }

    @Before fun openMusicPage() {
        host.start()
        HostVisualizer.latest = null
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        light = host.addLight(host.storeLogin())
        // What's New was seen earlier on this phone.
        host.app.getSharedPreferences("whatsnew_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_shown_version", WhatsNewProvider.currentVersion()).commit()
        // The built-in tracks as the media framework knows them once they are copied out of the assets.
        for (name in listOf("Warm Up", "Cool Down")) {
            val uri = Uri.fromFile(File(host.app.filesDir, "music/$name.mp3"))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        // The playing row's bars animate endlessly: no animator time, as on a phone with animations off.
        Settings.Global.putFloat(host.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A popup (the add menu) polls its place on the screen every frame, which would keep the
        // looper's frames going for ever: infinite frame work waits, as under Compose's own test rule.
        WindowRecomposerPolicy.setFactory { root ->
            root.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            })
        }
        activity = host.launch(MainActivity::class.java)
        until(30_000) { host.texts().contains("Hiku Light") }
        host.click("Hiku Light")
        until(15_000) { BleService.isDeviceReady(id) }
        // The swipe onto the music page.
        swipe(-600f)
        until { host.texts().contains(t("microphone")) }
    }

    @After fun stop() { host.stop(); ShadowAudioRecord.clearSource(); WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware) }

    // A swipe across the control pager: to the left the music page, to the right the dynamic page.
    protected fun swipe(dx: Float) {
        val pager = host.nodes().filter { SemanticsProperties.HorizontalScrollAxisRange in it.config }.maxBy { it.boundsInWindow.height }
        host.drag(pager, dx = dx)
        frame()
    }

    // Real touch events on the topmost window at (x, y) of that window, moved by dy in steps.
    protected fun touch(x: Float, y: Float, dy: Float) {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        val view = names.map { wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, it) as View }.last { it.isAttachedToWindow }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, py: Float) =
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, py, 0).let { view.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, y)
        for (i in 1..10) { host.idle(16); send(MotionEvent.ACTION_MOVE, y + dy * i / 10) }
        send(MotionEvent.ACTION_UP, y + dy)
        host.idle()
        frame()
    }

    protected fun node(text: String): SemanticsNode {
        var found: SemanticsNode? = null
        until { found = host.nodes().firstOrNull { n -> with(host) { n.texts() }.any { it == text } }; found != null }
        return found!!
    }

    protected fun tap(text: String) {
        var n: SemanticsNode? = node(text)
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        with(host) { n!!.click() }
        frame()
    }

    protected fun notificationTitle(): String? =
        (host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
            .firstOrNull { it.id == 1001 }?.notification?.extras?.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString()

    // The library sheet from the player bar (music as the input).
    protected fun openLibrary() {
        tap(t("music"))
        tap(t("music_library"))
        node(t("edit"))
    }

    // The clickable row of the library that shows title.
    protected fun rowOf(title: String): SemanticsNode {
        var n: SemanticsNode? = host.nodes().last { n -> with(host) { n.texts() }.contains(title) }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        return n!!
    }

    // The add button right of the library's edit button, then one of its menu's items.
    protected fun addMenu(item: String) {
        val edit = node(t("edit")).boundsInWindow
        val add = host.clickables().first { with(host) { it.texts() }.isEmpty() && it.boundsInWindow.left >= edit.right && it.boundsInWindow.center.y in edit.top..edit.bottom }
        with(host) { add.click() }
        tap(item)
    }

    protected fun roots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.javaClass.getMethod("getViewRootNames").invoke(wmg) as Array<String>
        return names.map { wmg.javaClass.getMethod("getRootView", String::class.java).invoke(wmg, it) as View }
    }

    protected fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    protected fun frameVolume() = light.audioFrames.toList().count { it[0] != 0.toByte() }
}

class MicrophoneDrivesTheLightWhileThePageIsShownTest : MusicPageTestBase() {
    @Test fun microphoneDrivesTheLightWhileThePageIsShown() {
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(buf: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) buf[offset + i] = 0.5f * sin(2 * PI * 440 * phase++ / 44100).toFloat()
                return size
            }
        })
        // The microphone is the page's first input: with RECORD_AUDIO granted its sound drives the light.
        until { frameVolume() > 5 }

        // Leaving the page stops the microphone: nothing more reaches the light.
        swipe(600f)
        assertFramesStopped(1000)

        // Back on the page it drives the light again.
        swipe(-600f)
        val back = frameVolume()
        until { frameVolume() > back + 5 }

        // Going to the background stops it too (HikuApp's process lifecycle asks the page to stop the microphone).
        activity.pause().stop()
        assertFramesStopped(2000)
    }

    // After settleMs (and the real-time fade), no more frames reach the light.
    private fun assertFramesStopped(settleMs: Long) {
        host.idle(settleMs)
        Thread.sleep(300)
        val count = light.audioFrames.size
        host.idle(1000)
        Thread.sleep(300)
        assertEquals(count, light.audioFrames.size)
    }
}

class EffectAndColoursReachTheLightAndStayWithTheDeviceTest : MusicPageTestBase() {
    @Test fun effectAndColoursReachTheLightAndStayWithTheDevice() {
        val spectrum = musicEffects.indexOfFirst { it.id == 202 }
        tap(musicEffects[spectrum].localizedName)
        until { light.mode == 202 && loadDeviceParams(id).lastMusicId == 202 }

        // The card's colours: a tap on another one sends it.
        val title = node(musicEffects[spectrum].localizedSub).boundsInWindow.bottom
        val mic = node(t("microphone")).boundsInWindow.top
        val circles = host.clickables().filter { with(host) { it.texts() }.isEmpty() && it.boundsInWindow.top in title..mic }
        val other = circles.indexOfFirst { it.boundsInWindow.width < circles.maxOf { c -> c.boundsInWindow.width } }
        with(host) { circles[other].click() }
        val hex = loadDeviceParams(id).musicModes[202]!!.colorHexes[other]
        until {
            loadDeviceParams(id).musicModes[202]!!.selectedColorIndex == other &&
                Triple(light.red, light.green, light.blue) == Triple(hex shr 16 and 0xFF, hex shr 8 and 0xFF, hex and 0xFF)
        }

        // A tap on the chosen colour opens the picker: half way down the hue bar, then save.
        frame()
        val chosen = host.clickables().filter { with(host) { it.texts() }.isEmpty() && it.boundsInWindow.top in title..mic }[other]
        with(host) { chosen.click() }
        node(t("save"))
        val hexRow = host.nodes().first { n -> with(host) { n.texts() }.any { it.startsWith("#") } }.boundsInWindow
        // The hue bar is 28dp wide at the right of the sheet's content, 220dp high above the hex row.
        touch(activity.get().window.decorView.width - hexRow.left - 28f, hexRow.top - 32f - 420f, 200f)
        tap(t("save"))
        until {
            val saved = loadDeviceParams(id).musicModes[202]!!
            val now = saved.colorHexes[other]
            now != hex && saved.selectedColorIndex == other &&
                Triple(light.red, light.green, light.blue) == Triple(now shr 16 and 0xFF, now shr 8 and 0xFF, now and 0xFF)
        }
        // Stored for the device under the account: what the page starts from next time.
        val stored = DeviceAllParams.fromJson(host.app.getSharedPreferences("device_params", Context.MODE_PRIVATE)
            .getString("u${host.server.users.first().id}_params_$id", null)!!)
        assertEquals(202, stored.lastMusicId)
        assertEquals(other, stored.musicModes[202]!!.selectedColorIndex)
        assertEquals(loadDeviceParams(id).musicModes[202]!!.colorHexes, stored.musicModes[202]!!.colorHexes)
    }
}

class BuiltInTrackPlaysToTheLightTest : MusicPageTestBase() {
    @Test fun builtInTrackPlaysToTheLight() {
        // The page's activation sends its effect: the light runs a music mode.
        until { light.mode in 200..236 }
        until { state.musicLibrary.size == 2 }
        val titles = state.musicLibrary.map { it.title }

        // Music as the input: the first track plays, the notification shows it, and the
        // player's spectrum reaches the light as FFF8 frames.
        tap(t("music"))
        until { host.texts().contains(t("pause")) && host.texts().contains(titles[0]) && notificationTitle() == titles[0] }
        // The page's audio sync restarts on the input change and, 500 ms later in real time, resumes the track.
        repeat(3) { Thread.sleep(300); host.idle(200) }
        until { HostVisualizer.latest != null }
        HostVisualizer.latest!!.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getSamplingRate() = 44_100_000
            override fun getFft(fft: ByteArray): Int { fft.fill(60); return 0 }
        })
        HostVisualizer.latest!!.triggerDataCapture()
        until { frameVolume() > 0 }

        // Pause fades the light out to a zero frame, and no more frames follow.
        tap(t("pause"))
        until { host.texts().contains(t("play")) }
        // The fade runs in real time: wait until no frame came in 300 ms.
        var seen = -1
        until { Thread.sleep(300); (light.audioFrames.size == seen).also { seen = light.audioFrames.size } }
        assertEquals(listOf<Byte>(0, 0, 0, 0), light.audioFrames.last().take(4))
        val frames = light.audioFrames.size
        host.idle(1000)
        Thread.sleep(300)
        assertEquals(frames, light.audioFrames.size)

        // Next and previous move through the library and play.
        tap(t("next"))
        until { host.texts().contains(titles[1]) && host.texts().contains(t("pause")) && notificationTitle() == titles[1] }
        tap(t("previous"))
        until { host.texts().contains(titles[0]) && notificationTitle() == titles[0] }
        until { light.audioFrames.size > frames }
    }
}

class LibraryTracksAreSelectedReorderedAndRemovedTest : MusicPageTestBase() {
    @Test fun libraryTracksAreSelectedReorderedAndRemoved() {
        until { state.musicLibrary.size == 2 }
        val (first, second) = state.musicLibrary.map { it.title }
        openLibrary()
        // Selecting a track plays it: the second, then the first (its library row; the player bar names it too).
        tap(second)
        until { notificationTitle() == second && host.texts().contains(t("pause")) }
        with(host) { rowOf(first).click() }
        until { notificationTitle() == first && host.texts().contains(t("pause")) }

        // In edit mode the first row's handle drags it below the second; the order is saved.
        tap(t("edit"))
        frame()
        val row = rowOf(first).boundsInWindow
        touch(row.right - 24f - 22f, row.center.y, row.height * 1.3f)
        until { state.musicLibrary.map { it.title } == listOf(second, first) }
        assertTrue(host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("musicLibrary", "")!!.let { it.indexOf(second) in 0 until it.indexOf(first) })

        // The remove button of a row takes it out of the library: above the playing track, that one plays on;
        // the playing track itself is paused.
        fun remove(title: String) {
            frame()
            val r = rowOf(title).boundsInWindow
            with(host) { clickables().first { it.texts().isEmpty() && it.boundsInWindow.center.y in r.top..r.bottom && it.boundsInWindow.right < r.center.x }.click() }
        }
        remove(second)
        until { state.musicLibrary.map { it.title } == listOf(first) && !host.texts().contains(second) }
        assertTrue(!host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("musicLibrary", "")!!.contains(second))
        assertTrue(host.texts().contains(t("pause")) && notificationTitle() == first)
        remove(first)
        until { state.musicLibrary.isEmpty() && host.texts().contains(t("play")) }
    }
}

class MusicIsImportedFromAFileAUrlAndTheWebTest : MusicPageTestBase() {
    @Test fun musicIsImportedFromAFileAUrlAndTheWeb() {
        until { state.musicLibrary.size == 2 }
        val mp3 = host.app.assets.open("music/Warm Up.mp3").readBytes()
        openLibrary()

        // From a file: the system picker's result (a document of a provider) comes back to the activity.
        addMenu(t("import_from_files"))
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/Night%20Ride.mp3")
        shadowOf(host.app.contentResolver).registerInputStream(picked, ByteArrayInputStream(mp3))
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        until { state.musicLibrary.any { it.title == "Night Ride" && File(it.filename).length() == mp3.size.toLong() } }

        // From a URL served by the backend stand-in; a missing file shows the failure.
        host.server.files["/files/music/Sunrise.mp3"] = mp3
        addMenu(t("import_from_url"))
        host.type(0, host.server.baseUrl + "/files/music/Sunrise.mp3")
        tap(t("download"))
        until { state.musicLibrary.any { it.title == "Sunrise" && File(it.filename).length() == mp3.size.toLong() } }
        addMenu(t("import_from_url"))
        host.type(0, host.server.baseUrl + "/files/music/missing.mp3")
        tap(t("download"))
        node(t("download_failed"))
        tap(t("cancel"))
        assertEquals(4, state.musicLibrary.size)

        // From the web page: a tapped audio link downloads into the library.
        host.server.files["/files/music/Evening.mp3"] = mp3
        addMenu(t("download_from_web"))
        host.type(0, host.server.baseUrl + "/files/")
        tap(t("open"))
        var web: WebView? = null
        until { web = roots().firstNotNullOfOrNull { webView(it) }; web != null }
        val link = Uri.parse(host.server.baseUrl + "/files/music/Evening.mp3")
        val clicked = shadowOf(web!!).webViewClient.shouldOverrideUrlLoading(web!!, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(clicked)
        until { state.musicLibrary.any { it.title == "Evening" } && host.texts().any { it.contains("Evening") } }
        // The library is saved with every import.
        val saved = host.app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("musicLibrary", "")!!
        assertTrue(listOf("Night Ride", "Sunrise", "Evening").all { saved.contains(it) })
    }
}
