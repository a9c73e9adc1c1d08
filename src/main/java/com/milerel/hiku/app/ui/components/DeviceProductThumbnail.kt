/*
 * Produces cached still images of the 3D product model by running DeviceProductRenderer once on a
 * throwaway offscreen GLES 3 context. renderDeviceProduct3DThumbnail builds a motion-free
 * configuration and looks its key up in a process-wide map. On a miss it calls renderOffscreen,
 * which sets up EGL, draws one frame, reads the pixels back and flips them upright. When rendering
 * fails, the function returns a blank bitmap that is not cached, so the next call with the same
 * key tries again.
 */
package com.milerel.hiku.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES30
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Every read and write is wrapped in synchronized on this map. Nothing removes entries, so each
 * distinct key keeps its bitmap for the life of the process.
 */
private val thumbnailCache = mutableMapOf<ProductThumbnailKey, Bitmap>()

/**
 * Renders one still, square frame of the product offscreen, with breathing indicators frozen at
 * their brightest. Rendered frames are kept per [ProductThumbnailKey]. Without a GPU the result is
 * a blank bitmap of the same size, which the callers draw as an empty image.
 */
fun renderDeviceProduct3DThumbnail(
    context: Context,
    variant: DeviceProductVariant,
    sizePx: Int,
    indicators: DeviceIndicatorConfiguration,
    elevation: Float,
    isDark: Boolean,
): Bitmap {
    // A zero or negative size becomes 1, so EGL and Bitmap always get a valid dimension.
    val size = sizePx.coerceAtLeast(1)
    val indicator = indicators.staticThumbnail()
    val configuration = ProductRenderConfiguration(
        variant = variant,
        indicatorColorArgb = indicator.color.toArgb(),
        indicatorBehavior = indicator.behavior,
        reduceMotion = true,
        allowsInteraction = false,
        idleMotionEnabled = false,
        resetDelaySeconds = 0f,
        entranceDelaySeconds = 0f,
        entranceAnimationEnabled = false,
        modelScale = elevation,
        modelOffsetX = 0f,
        horizontalAlignment = DeviceProductHorizontalAlignment.CENTER,
        darkMode = isDark,
    )
    // The key lists only the configuration fields that can differ between calls. The motion,
    // interaction and delay fields are fixed in the configuration above.
    val key = ProductThumbnailKey(
        variant, size, configuration.indicatorColorArgb, configuration.indicatorBehavior,
        configuration.modelScale, configuration.modelOffsetX, configuration.horizontalAlignment, isDark,
    )
    // The lock is released while rendering. Two threads that miss on the same key both render, and
    // the later put replaces the earlier bitmap.
    synchronized(thumbnailCache) { thumbnailCache[key]?.let { return it } }
    val bitmap = try {
        // Passing applicationContext means the renderer never receives the caller's activity.
        renderOffscreen(context.applicationContext, configuration, size)
    } catch (e: Throwable) {
        Log.w("DeviceProduct3D", "Thumbnail rendering unavailable", e)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    }
    synchronized(thumbnailCache) { thumbnailCache[key] = bitmap }
    return bitmap
}

/** One frame through DeviceProductRenderer on a pbuffer surface of its own EGL context. */
private fun renderOffscreen(context: Context, configuration: ProductRenderConfiguration, size: Int): Bitmap {
    // eglInitialize writes the EGL major and minor versions into version[0] and version[1].
    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    check(display != EGL14.EGL_NO_DISPLAY) { "Unable to get EGL display" }
    val version = IntArray(2)
    check(EGL14.eglInitialize(display, version, 0, version, 1)) { "Unable to initialize EGL" }
    // Requests 8-bit RGBA with a 24-bit depth buffer, a GLES 3 renderable config and pbuffer
    // support, matching the RGBA bytes read back later.
    val attributes = intArrayOf(
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_DEPTH_SIZE, 24,
        EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGLExt.EGL_OPENGL_ES3_BIT_KHR,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
        EGL14.EGL_NONE,
    )
    // Only the first matching config is kept. If nothing matches, the slot stays null and error
    // throws.
    val configs = arrayOfNulls<EGLConfig>(1)
    val configCount = IntArray(1)
    check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.size, configCount, 0)) {
        "Unable to choose EGL config"
    }
    val config = configs[0] ?: error("No compatible EGL config")
    // The context shares no objects with other contexts (EGL_NO_CONTEXT) and asks for client
    // version 3 to match the config's ES3 bit.
    val eglContext = EGL14.eglCreateContext(
        display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0,
    )
    check(eglContext != EGL14.EGL_NO_CONTEXT) { "Unable to create GLES 3 context" }
    // The pbuffer is the same square used for the viewport and the readback.
    val surface = EGL14.eglCreatePbufferSurface(
        display, config, intArrayOf(EGL14.EGL_WIDTH, size, EGL14.EGL_HEIGHT, size, EGL14.EGL_NONE), 0,
    )
    // From here on, the finally block unbinds and destroys the surface and context whether drawing
    // succeeds or throws, including when the surface was never created.
    try {
        check(surface != EGL14.EGL_NO_SURFACE) { "Unable to create EGL pbuffer surface" }
        // The context must be current on this thread before any renderer or GLES call runs.
        check(EGL14.eglMakeCurrent(display, surface, surface, eglContext)) { "Unable to make EGL context current" }
        // The configuration is set first, and then the surface callbacks run in
        // GLSurfaceView.Renderer order to draw exactly one frame.
        val renderer = DeviceProductRenderer(context)
        renderer.updateConfiguration(configuration)
        renderer.onSurfaceCreated()
        renderer.onSurfaceChanged(size, size)
        renderer.onDrawFrame()
        // Uses 4 bytes per pixel in native order. For example, a 256 px thumbnail needs 256 × 256
        // × 4 = 262,144 bytes.
        val pixels = ByteBuffer.allocateDirect(size * size * 4).order(ByteOrder.nativeOrder())
        GLES30.glReadPixels(0, 0, size, size, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels)
        // The renderer is released while its context is still current, after the pixels have been
        // read.
        renderer.release()
        val frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // copyPixelsFromBuffer copies the bytes unchanged, and ARGB_8888 stores its pixels as RGBA
        // bytes in memory, so the channels line up.
        frame.copyPixelsFromBuffer(pixels)
        // GL rows run bottom-up; bitmap rows top-down.
        val flip = android.graphics.Matrix().apply { preScale(1f, -1f) }
        return Bitmap.createBitmap(frame, 0, 0, size, size, flip, false)
    } finally {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, eglContext)
    }
}
