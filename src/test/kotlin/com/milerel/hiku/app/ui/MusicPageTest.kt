package com.milerel.hiku.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.app.NotificationManager
import android.content.Context
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MainActivity
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.t
import com.milerel.hiku.stubs.AppHost
import com.milerel.hiku.stubs.HostVisualizer
import com.milerel.hiku.stubs.SimulatedLight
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
        while (left > 0) { frame(); if (done()) return; host.idle(200); left -= 200 }
        assertTrue(done())
    }

    @Before fun openMusicPage() {
        host.start()
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        light = host.addLight(host.storeLogin())
        // The built-in tracks as the media framework knows them once they are copied out of the assets.
        for (name in listOf("Warm Up", "Cool Down")) {
            val uri = Uri.fromFile(File(host.app.filesDir, "music/$name.mp3"))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        activity = host.launch(MainActivity::class.java)
        until(15_000) { host.texts().contains("Hiku Light") }
        host.click("Hiku Light")
        until(15_000) { BleService.isDeviceReady(id) }
        // The swipe onto the music page.
        swipe(-600f)
        until { host.texts().contains(t("microphone")) }
    }

    @After fun stop() { host.stop(); ShadowAudioRecord.clearSource() }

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
        host.idle(1000)
        val left = light.audioFrames.size
        host.idle(1000)
        assertEquals(left, light.audioFrames.size)

        // Back on the page it drives the light again. (Going to the background: not yet checked.)
        swipe(-600f)
        val back = frameVolume()
        until { frameVolume() > back + 5 }
    }
}
