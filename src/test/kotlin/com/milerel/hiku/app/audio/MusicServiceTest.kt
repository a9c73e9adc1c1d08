/*
 * Checks that MusicService reports levels through its onAudioPacket callback as five bytes, both
 * from a synthetic microphone tone fed through ShadowAudioRecord and from a played track whose
 * Visualizer is given a spectrum. Stopping the microphone or pausing the track must end in an
 * all-zero packet. A noisy-output broadcast must pause the player and the app's media-action
 * broadcast must resume it. Tests wait by idling the main looper, and teardown releases the
 * service and clears the recording source.
 */
package com.milerel.hiku.app.audio

import android.media.AudioManager
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.Collections
import kotlin.math.PI
import kotlin.math.sin
import com.milerel.hiku.stubs.HostVisualizer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource

/** MusicService turning microphone input and a played track into the 5-byte audio packets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [HostVisualizer::class])
class MusicServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = MusicService(context)
    /**
     * A synchronized list whose reads take a toList snapshot, so the callback can add packets from
     * another thread while the test iterates.
     */
    private val packets = Collections.synchronizedList(mutableListOf<ByteArray>())

    /**
     * The five callback values are stored in order. The tests count a packet as having volume when
     * index 0 is nonzero. Index 4 is 1 after the microphone stops and 5 in track packets.
     */
    init { service.onAudioPacket = { v, b, m, t, s -> packets.add(byteArrayOf(v, b, m, t, s)) } }

    @After fun tearDown() { service.teardown(); ShadowAudioRecord.clearSource() }

    /**
     * Waits up to 5 s of real time for any packet with a nonzero first byte, idling the looper
     * every 20 ms. It then requires that some such packet also has 5 as its last byte.
     */
    private fun awaitLoudPacket() {
        val deadline = System.currentTimeMillis() + 5_000
        while (packets.toList().none { it[0] != 0.toByte() } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue("no packet with volume", packets.toList().any { it[0] != 0.toByte() && it[4] == 5.toByte() })
    }

    @Test fun microphoneToneBecomesPacketsAndStopSendsSilence() {
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(buf: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                // A 440 Hz sine at half amplitude sampled at 44100 Hz. phase keeps counting across
                // reads, so the wave runs on without a jump from one buffer to the next.
                for (i in 0 until size) buf[offset + i] = 0.5f * sin(2 * PI * 440 * phase++ / 44100).toFloat()
                return size
            }
        })
        service.startMic()
        awaitLoudPacket()

        service.stopMic()
        shadowOf(Looper.getMainLooper()).idle()
        // One looper pass after stopMic, the newest packet is all zero with 1 as its last byte.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 1), packets.last())
    }

    @Test fun playedTrackFeedsPacketsAndPauseFadesToZero() {
        // Sixteen bytes are enough because ShadowMediaPlayer plays from the media info registered
        // below, 60000 ms long with no preparation delay, rather than from the file's content.
        val file = File(context.cacheDir, "song.mp3").apply { writeBytes(ByteArray(16)) }
        val uri = Uri.fromFile(file)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val tracks = listOf(MusicTrack(title = "song", filename = file.path))
        assertTrue(service.loadTrack(uri, tracks, 0))
        service.play()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.isPlaying)

        // The audio hardware's part: the Visualizer of the player's session delivers a spectrum.
        val visualizer = MusicService::class.java.getDeclaredField("visualizer")
            .apply { isAccessible = true }.get(service) as Visualizer
        val shadow = Shadow.extract<ShadowVisualizer>(visualizer)
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
            // Visualizer reports sampling rates in milliHertz, so this is 44.1 kHz. Every FFT byte
            // is 60, so all bands carry the same nonzero magnitude.
            override fun getSamplingRate() = 44_100_000
            override fun getFft(fft: ByteArray): Int { fft.fill(60); return 0 }
        })
        shadow.triggerDataCapture()
        awaitLoudPacket()

        val beforePause = packets.size
        service.pause()
        // Half a second of looper time lets the fade run its scheduled steps before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The light fades from the last level over several packets, then gets silence.
        assertTrue(packets.drop(beforePause).count { p -> p.take(4).any { it != 0.toByte() } } >= 5)
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 5), packets.last())
        assertTrue(!service.isPlaying)
    }

    @Test fun noisyOutputAndNotificationButtonsReachThePlayer() {
        val file = File(context.cacheDir, "song.mp3").apply { writeBytes(ByteArray(16)) }
        val uri = Uri.fromFile(file)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        service.loadTrack(uri, listOf(MusicTrack(title = "song", filename = file.path)), 0)
        shadowOf(Looper.getMainLooper()).idle()
        service.play()

        context.sendBroadcast(android.content.Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!service.isPlaying)

        context.sendBroadcast(android.content.Intent("com.milerel.hiku.MEDIA_ACTION")
            .setPackage(context.packageName).putExtra("action", "play"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.isPlaying)
    }
}
