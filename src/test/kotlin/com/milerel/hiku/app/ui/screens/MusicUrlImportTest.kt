/*
 * Runs MusicUrlDownloadTask against a local BackendServer and checks what the task writes into
 * shared Compose states and the AppState's music library. download launches the task on
 * Dispatchers.IO, then pumps the main looper until the task clears downloading or a 10-second
 * budget runs out. The assertions read the states only after that wait.
 */
package com.milerel.hiku.app.ui.screens

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.stubs.BackendServer
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Importing a track from a URL served by the backend stand-in, and the message of a failed download. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@OptIn(DelicateCoroutinesApi::class)
class MusicUrlImportTest {
    /**
     * Started as the class is constructed, and JUnit builds a new instance per test, so each test
     * gets its own server and port. stop ends it after the test.
     */
    private val server = BackendServer().also { it.start() }
    private val context = RuntimeEnvironment.getApplication()
    private val state = AppState(context)
    /**
     * Starts as true so the wait loop in download runs until the task sets it to false.
     */
    private val downloading = mutableStateOf(true)
    /**
     * Non-empty at the start, so a successful import can be seen clearing it to "".
     */
    private val urlText = mutableStateOf("x")
    private val urlError = mutableStateOf<String?>(null)
    private val showDialog = mutableStateOf(false)

    @After fun stop() = server.stop()

    private fun download(path: String) {
        GlobalScope.launch(Dispatchers.IO) {
            MusicUrlDownloadTask(context, server.baseUrl + path, state, downloading, urlText, urlError, showDialog).run()
        }
        var left = 10_000
        // Each round sleeps 50 ms of real time so the IO thread can make progress, then advances
        // the main looper by 50 ms of simulated time. That gives at most 200 rounds. If the budget
        // runs out, the method returns anyway and the assertions see whatever state exists then.
        while (downloading.value && left > 0) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); left -= 50 }
    }

    @Test fun urlTrackJoinsTheLibrary() {
        // Any bundled asset's bytes will do. The expected title below comes from the served file
        // name, not from the asset.
        server.files["/files/music/NightRide.mp3"] = context.assets.open("music/Warm Up.mp3").readBytes()
        download("/files/music/NightRide.mp3")
        assertEquals(null, urlError.value)
        val track = state.musicLibrary.last()
        assertEquals("NightRide", track.title)
        assertTrue(java.io.File(track.filename).length() > 0)
        assertEquals("", urlText.value)
    }

    @Test fun failedDownloadShowsTheMessage() {
        // No file is stored under this path, so the server answers with 404.
        download("/files/music/missing.mp3")
        assertEquals(t("download_failed"), urlError.value)
        assertTrue(showDialog.value)
    }
}
