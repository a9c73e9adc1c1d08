/*
 * Shows a 3D product model in a TextureView by running an EGL and GLES 3 render loop on its own
 * thread, one RenderSession per surface lifetime. A session starts only when the view is resumed
 * and has a SurfaceTexture. Pause, surface destruction or dispose stop it, and a finished loop
 * posts a restart check. Touches inside the interaction frame become drags, normalized by frame
 * size and passed to the renderer, while short taps become clicks. The loop redraws every 16 ms
 * while the renderer needs animation and otherwise sleeps until requestRender wakes it.
 */
package com.milerel.hiku.app.ui.components

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

internal class DeviceProductTextureView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    private val productRenderer = DeviceProductRenderer(context.applicationContext)
    /**
     * Guards activeSession, which the UI thread and the render thread's cleanup both read and
     * replace.
     */
    private val renderLock = Any()

    private var activeSession: RenderSession? = null
    private var availableTexture: SurfaceTexture? = null
    @Volatile
    private var resumed = false
    /**
     * Written on the UI thread and read by the render loop at the start of each frame; always at
     * least 1.
     */
    private var surfaceWidth = 1
    private var surfaceHeight = 1
    private var disposed = false
    /**
     * When null, the whole view takes touches and drags are normalized by the view's own size.
     */
    private var interactionFrame: Rect? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * Set once the finger strays more than 4 px on either axis from the down point; it suppresses
     * the click on release.
     */
    private var moved = false

    @Volatile
    var onEntranceCompleted: (() -> Unit)? = null

    init {
        isOpaque = false
        surfaceTextureListener = this
        isClickable = true
        isFocusable = true
        // The renderer may report completion from the render thread, so the callback is posted to
        // the UI thread and dropped after dispose.
        productRenderer.onEntranceCompleted = {
            post { if (!disposed) onEntranceCompleted?.invoke() }
        }
    }

    fun updateConfiguration(configuration: ProductRenderConfiguration) {
        interactionFrame = configuration.presentationFrame
        // A frame is requested only when the renderer reports that the new configuration changed
        // something.
        if (productRenderer.updateConfiguration(configuration)) {
            requestRender()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets the gesture fall through to views behind this one.
        if (!productRenderer.allowsInteraction) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val frame = interactionFrame
                // A down outside the frame is declined, so the rest of that gesture never reaches
                // this view.
                if (frame != null && !frame.contains(Offset(event.x, event.y))) return false
                // Stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                downY = event.y
                moved = false
                productRenderer.beginInteraction()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val distanceX = event.x - downX
                val distanceY = event.y - downY
                // For example, a 3 px drift still ends as a tap, but a 5 px move makes it a drag.
                if (abs(distanceX) > 4f || abs(distanceY) > 4f) {
                    moved = true
                }
                val frame = interactionFrame
                val width = frame?.width ?: width.toFloat()
                val height = frame?.height ?: height.toFloat()
                // Offsets are measured from the down point, not the last move, so a 150 px drag
                // across a 300 px frame passes 0.5; coerceAtLeast keeps a zero-sized frame from
                // dividing by zero.
                productRenderer.updateInteraction(
                    distanceX / width.coerceAtLeast(1f),
                    distanceY / height.coerceAtLeast(1f),
                )
                requestRender()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                productRenderer.endInteraction()
                parent?.requestDisallowInterceptTouchEvent(false)
                // A cancelled gesture never clicks.
                if (event.actionMasked == MotionEvent.ACTION_UP && !moved) {
                    performClick()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun onResume() {
        if (disposed) return
        resumed = true
        // This adopts a texture that is already available but was not recorded, using the view's
        // current size.
        if (availableTexture == null && isAvailable) {
            availableTexture = surfaceTexture
            surfaceWidth = width.coerceAtLeast(1)
            surfaceHeight = height.coerceAtLeast(1)
        }
        startRenderingIfReady()
    }

    fun onPause() {
        resumed = false
        // The texture is kept, so a later onResume can start a new session on the same surface.
        stopRendering()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        availableTexture = surface
        surfaceWidth = width.coerceAtLeast(1)
        surfaceHeight = height.coerceAtLeast(1)
        startRenderingIfReady()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceWidth = width.coerceAtLeast(1)
        surfaceHeight = height.coerceAtLeast(1)
        requestRender()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        availableTexture = null
        stopRendering()
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    private fun startRenderingIfReady() {
        val texture = availableTexture ?: return
        // Both a texture and a resumed, undisposed view are needed before a thread starts.
        if (!resumed || disposed) return
        synchronized(renderLock) {
            // At most one session runs at a time, so repeated calls while one is active do
            // nothing.
            if (activeSession != null) return
            val session = RenderSession()
            val thread = Thread({ renderLoop(texture, session) }, "DeviceProduct3D-${hashCode()}")
            session.thread = thread
            activeSession = session
            thread.start()
        }
    }

    private fun stopRendering() {
        val session = synchronized(renderLock) { activeSession }
        // compareAndSet makes stopping idempotent, and only the first caller carries out the
        // shutdown.
        if (session == null || !session.stopRequested.compareAndSet(false, true)) return
        // The request wakes a thread blocked in awaitRenderRequest, and the interrupt cuts short
        // its 16 ms sleep.
        session.requestRender()
        session.thread.interrupt()
        // A join of up to 500 ms happens only off the main thread. The render thread never joins
        // itself, because that wait could only time out.
        if (Thread.currentThread() != session.thread && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                session.thread.join(500)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that the catch cleared, so the caller still sees it.
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun renderLoop(texture: SurfaceTexture, session: RenderSession) {
        val eglDisplay: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
        var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
        val androidSurface = Surface(texture)
        // Starting at -1 forces onSurfaceChanged on the first frame.
        var appliedWidth = -1
        var appliedHeight = -1
        try {
            check(eglDisplay != EGL14.EGL_NO_DISPLAY) { "Unable to get EGL display" }
            val version = IntArray(2)
            // The major version goes into index 0 and the minor into index 1 of the same array.
            check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "Unable to initialize EGL" }

            // RGBA8888 keeps alpha for the non-opaque view; the config also asks for a 24-bit
            // depth buffer, GLES 3 and window surfaces.
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 24,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val configCount = IntArray(1)
            check(EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, configs.size, configCount, 0)) {
                "Unable to choose EGL config"
            }
            val config = configs[0] ?: error("No compatible EGL config")

            val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
            eglContext = EGL14.eglCreateContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
            check(eglContext != EGL14.EGL_NO_CONTEXT) { "Unable to create GLES 3 context" }

            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, androidSurface, intArrayOf(EGL14.EGL_NONE), 0)
            check(eglSurface != EGL14.EGL_NO_SURFACE) { "Unable to create EGL window surface" }
            check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                "Unable to make EGL context current"
            }
            // Swapping at interval 1 ties frames to the display refresh.
            EGL14.eglSwapInterval(eglDisplay, 1)

            // Called only after the context is current, so the renderer can create its GL
            // resources.
            productRenderer.onSurfaceCreated()
            while (!session.stopRequested.get()) {
                val width = surfaceWidth.coerceAtLeast(1)
                val height = surfaceHeight.coerceAtLeast(1)
                // Size changes from the UI thread are picked up here on the next frame.
                if (width != appliedWidth || height != appliedHeight) {
                    productRenderer.onSurfaceChanged(width, height)
                    appliedWidth = width
                    appliedHeight = height
                }

                productRenderer.onDrawFrame()
                // A failed swap, for example on a lost surface, ends the loop and goes to cleanup.
                if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                    break
                }

                if (productRenderer.needsContinuousRendering()) {
                    try {
                        Thread.sleep(16)
                    } catch (_: InterruptedException) {
                        // An interrupt without a stop request just moves on to the next frame.
                        if (session.stopRequested.get()) break
                    }
                } else {
                    session.awaitRenderRequest()
                }
            }
        } catch (e: Throwable) {
            // Failures during a requested stop are part of teardown and are not logged.
            if (!session.stopRequested.get()) {
                Log.e("DeviceProduct3D", "Texture renderer stopped unexpectedly", e)
            }
        } finally {
            // Renderer resources are released before the context is unbound.
            if (eglContext != EGL14.EGL_NO_CONTEXT && eglSurface != EGL14.EGL_NO_SURFACE) {
                productRenderer.release()
                EGL14.eglMakeCurrent(
                    eglDisplay,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT,
                )
            }
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) EGL14.eglTerminate(eglDisplay)
            androidSurface.release()
            synchronized(renderLock) {
                // The identity check keeps a newer session that has already been registered from
                // being cleared.
                if (activeSession === session) {
                    activeSession = null
                }
            }
            // Restart if the view is still resumed with an available texture.
            post { startRenderingIfReady() }
        }
    }

    fun dispose() {
        // Repeated dispose calls have no effect.
        if (disposed) return
        disposed = true
        resumed = false
        stopRendering()
        surfaceTextureListener = null
    }

    private fun requestRender() {
        // With no session the request is dropped; a new session draws a first frame anyway before
        // it waits.
        synchronized(renderLock) { activeSession?.requestRender() }
    }

    /**
     * Couples a stop flag with a coalescing render-request flag for one render thread.
     */
    private class RenderSession {
        val stopRequested = AtomicBoolean(false)
        private val requestLock = Object()
        /**
         * Several requests made before the thread wakes collapse into a single frame.
         */
        private var renderRequested = false
        lateinit var thread: Thread

        fun requestRender() {
            synchronized(requestLock) {
                renderRequested = true
                requestLock.notifyAll()
            }
        }

        fun awaitRenderRequest() {
            synchronized(requestLock) {
                // The loop re-checks after spurious wakeups and interrupts, and it returns at once
                // on stop.
                while (!renderRequested && !stopRequested.get()) {
                    try {
                        requestLock.wait()
                    } catch (_: InterruptedException) {
                        if (stopRequested.get()) return
                    }
                }
                // Cleared so the next wait blocks until a new request arrives.
                renderRequested = false
            }
        }
    }
}
