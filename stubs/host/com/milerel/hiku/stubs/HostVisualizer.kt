// Stand-in for the audio hardware's Visualizer on the host (tests and the start only): Robolectric's
// ShadowVisualizer plus the capture size range, which the platform reads natively (null on the JVM).
// Register with @Config(shadows = [HostVisualizer::class]); feed spectra with setSource and
// triggerDataCapture as on ShadowVisualizer; latest is the one whose capture listener was set last.
package com.milerel.hiku.stubs

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class HostVisualizer : ShadowVisualizer() {
    @Implementation
    override fun setDataCaptureListener(l: Visualizer.OnDataCaptureListener?, rate: Int, waveform: Boolean, fft: Boolean): Int {
        latest = this
        return super.setDataCaptureListener(l, rate, waveform, fft)
    }

    companion object {
        @Volatile var latest: HostVisualizer? = null

        @JvmStatic @Implementation
        fun getCaptureSizeRange(): IntArray = intArrayOf(128, 1024)

        @JvmStatic @Implementation
        fun getMaxCaptureRate(): Int = 20_000
    }
}
