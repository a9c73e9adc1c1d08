/*
 * Renders a 3D product model with OpenGL ES 3.0 and animates it through drag rotation, a timed
 * reset to rest, idle sway and bob, two entrance styles, and a steady or breathing indicator
 * light. Gesture and configuration calls change shared state under stateLock. The render thread
 * reads that state once per frame into a RenderSnapshot and turns it into matrices and shader
 * uniforms. Volatile flags defer variant reloads and projection rebuilds to the next onDrawFrame,
 * where GL work can run. onSurfaceCreated sets up the GL state, onSurfaceChanged builds the
 * camera, onDrawFrame draws, and release deletes the GL objects. Top-level helpers compile the
 * shader program, convert colors, upload the texture and copy vertex floats into native buffers.
 */
package com.milerel.hiku.app.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import com.milerel.hiku.app.ui.theme.AppTheme
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/**
 * Draws the device product model with OpenGL ES from batches of interleaved
 * position, normal and UV vertices.
 */
internal class DeviceProductRenderer(private val context: Context) {
    /**
     * Lock-free copy of configuration.allowsInteraction for callers. It is assigned only inside
     * updateConfiguration, while the lock is held.
     */
    @Volatile
    var allowsInteraction: Boolean = true
        private set

    /**
     * Guards configuration and every orientation, drag, reset and showcase field. Gesture callers
     * and the render thread both read and write these fields.
     */
    private val stateLock = Any()
    /**
     * Starting configuration. updateConfiguration replaces it as a whole and compares the whole
     * value to detect a change.
     */
    private var configuration = ProductRenderConfiguration(
        DeviceProductVariant.X01_SEATPOST,
        AppTheme.deviceIndicatorBlue.toArgb(),
        DeviceIndicatorBehavior.Steady(),
        false,
        true,
        true,
        5f,
        0.18f,
        true,
        0.8f,
        0f,
        DeviceProductHorizontalAlignment.CENTER,
        false,
    )
    /**
     * Base rotation of the model. Idle yaw and showcase rotation are layered on top of it only for
     * each frame's snapshot, except in beginInteraction, which folds them in.
     */
    private var orientation = Quaternion.Identity
    /**
     * Orientation when the drag began. updateInteraction always rotates from here, so drag
     * fractions are totals since the drag started, not increments.
     */
    private var dragStartOrientation = Quaternion.Identity
    /**
     * Start point of the slerp back to identity.
     */
    private var resetStartOrientation = Quaternion.Identity
    /**
     * Long.MAX_VALUE means no reset is scheduled. Any other value is the time at which the reset
     * animation may start.
     */
    private var resetAtNanos = Long.MAX_VALUE
    private var dragging = false
    /**
     * True only while the eased slerp to identity is running, between resetStartNanos and
     * RESET_DURATION_NANOS later.
     */
    private var isResetting = false
    private var resetStartNanos = 0L
    /** Monotonic zero-point for the shared "alive" cadence. */
    private var idleEpochNanos = System.nanoTime()
    /**
     * One entry per geometry batch, each holding its own GL buffer name.
     */
    private val gpuBatches = mutableListOf<GpuBatch>()
    /**
     * A value of 0 means no usable program. onDrawFrame then only clears the surface.
     */
    private var program = 0
    private var carbonTexture = 0
    /**
     * Kept at 1 or more so the aspect ratio in onSurfaceChanged never divides by zero.
     */
    private var surfaceWidth = 1
    private var surfaceHeight = 1
    /**
     * X extent of the loaded geometry in model units. LEADING and TRAILING alignment use it.
     */
    private var geometryMinX = 0f
    private var geometryMaxX = 0f
    /**
     * Half width of the orthographic volume, used to push the model to the left or right edge.
     */
    private var projectionHalfWidth = 1.25f
    /**
     * Time zero for the entrance and showcase timings. onSurfaceCreated resets it, so the entrance
     * replays on each new surface.
     */
    private var sceneStartNanos = System.nanoTime()
    /**
     * Pose captured when a drag cut the showcase short. Together with showcaseCancelledNanos,
     * where 0 means not cancelled, it drives the short descent into place.
     */
    private var interruptedShowcasePose: DeviceProductShowcasePose? = null
    private var showcaseCancelledNanos = 0L
    /**
     * Makes onEntranceCompleted fire at most once until onSurfaceCreated clears this flag.
     */
    private var entranceCompletionDelivered = false
    /**
     * Invoked once per surface, on the render thread, when a showcase-style
     * entrance has ended, was interrupted by a drag, or is not animated at all.
     */
    @Volatile
    var onEntranceCompleted: (() -> Unit)? = null

    /**
     * Scratch matrices reused every frame instead of being allocated.
     */
    private val projection = FloatArray(16)
    private val view = FloatArray(16)
    private val model = FloatArray(16)
    /**
     * After onDrawFrame this holds translation × rotation × scale without the view, and it is sent
     * as uModel.
     */
    private val viewModel = FloatArray(16)
    private val mvp = FloatArray(16)

    /**
     * Set under the lock in updateConfiguration and consumed by onDrawFrame, which reloads GPU
     * resources for the new variant.
     */
    @Volatile
    private var variantReloadRequested = false

    /**
     * Set when the presentation frame changes. onDrawFrame then reruns onSurfaceChanged with the
     * stored size.
     */
    @Volatile
    private var projectionReloadRequested = false

    /**
     * Returns whether anything changed; an equal configuration is ignored.
     */
    fun updateConfiguration(newConfiguration: ProductRenderConfiguration): Boolean {
        synchronized(stateLock) {
            if (configuration == newConfiguration) return false
            // Only a variant change requires new geometry and texture. The GL work is deferred to
            // the render thread through the flag.
            if (configuration.variant != newConfiguration.variant) {
                variantReloadRequested = true
            }
            if (configuration.presentationFrame != newConfiguration.presentationFrame) {
                projectionReloadRequested = true
            }
            configuration = newConfiguration
            allowsInteraction = newConfiguration.allowsInteraction
            // The reset is scheduled from now, as endInteraction would do, so the model returns to
            // rest after resetDelaySeconds.
            if (!newConfiguration.allowsInteraction && dragging) {
                // Interaction was disabled mid-drag: end the drag and schedule
                // the usual reset.
                dragging = false
                scheduleResetLocked(System.nanoTime())
            }
            return true
        }
    }

    /**
     * A pending or running reset keeps frames coming even under reduceMotion, because the reset
     * still snaps the orientation.
     */
    fun needsContinuousRendering(): Boolean = synchronized(stateLock) {
        if (dragging || isResetting || resetAtNanos != Long.MAX_VALUE) return true
        if (configuration.reduceMotion) return false
        val now = System.nanoTime()
        // With a 0.5 s delay and the 1.2 s showcase, this is sceneStartNanos + 1.7e9 ns.
        val entranceEnd = sceneStartNanos +
            ((configuration.entranceDelaySeconds + entranceDurationLocked()) * 1_000_000_000f).toLong()
        (configuration.entranceAnimationEnabled && now < entranceEnd) ||
            configuration.allowsInteraction ||
            configuration.idleMotionEnabled ||
            configuration.indicatorBehavior is DeviceIndicatorBehavior.Breathing
    }

    fun beginInteraction() {
        synchronized(stateLock) {
            if (!configuration.allowsInteraction) return
            val now = System.nanoTime()
            // Read before showcaseCancelledNanos and dragging change, because both feed
            // currentIdleYawLocked. While the showcase is active this yields 0.
            val idleYaw = currentIdleYawLocked(now)
            if (showcaseEntranceActiveLocked(now)) {
                // Seconds into the showcase. For example, 0.9 s after scene start with a 0.3 s
                // delay gives 0.6 s, which is pose fraction 0.5.
                val elapsed = (now - sceneStartNanos) / 1_000_000_000.0 -
                    configuration.entranceDelaySeconds
                val pose = DeviceProductShowcasePose((elapsed / SHOWCASE_DURATION_SECONDS).toFloat())
                // Same composition order as animationSnapshotLocked. The baked orientation
                // therefore equals what was last shown, and the drag starts without a jump.
                orientation = showcaseRotation(pose) * orientation
                orientation = orientation.normalized()
                interruptedShowcasePose = pose
                // A non-zero value ends the showcase for this surface. It also starts the descent
                // in the snapshot and lets entrance completion fire.
                showcaseCancelledNanos = now
            }
            // Idle yaw is folded in on the right, matching the snapshot, before being frozen by
            // dragging.
            orientation =
                (orientation * Quaternion.fromAxisAngle(0f, 1f, 0f, idleYaw)).normalized()
            dragStartOrientation = orientation
            dragging = true
            // A new drag cancels any pending or running reset.
            isResetting = false
            resetAtNanos = Long.MAX_VALUE
        }
    }

    fun updateInteraction(horizontalFraction: Float, verticalFraction: Float) {
        synchronized(stateLock) {
            if (!dragging || !configuration.allowsInteraction) return
            // A horizontal fraction of 0.25 gives a yaw of π/2. Both rotations are premultiplied
            // onto dragStartOrientation.
            val yaw = Quaternion.fromAxisAngle(0f, 1f, 0f, horizontalFraction * MAX_DRAG_RADIANS)
            val pitch = Quaternion.fromAxisAngle(1f, 0f, 0f, verticalFraction * MAX_DRAG_RADIANS)
            orientation = (yaw * pitch * dragStartOrientation).normalized()
        }
    }

    fun endInteraction() {
        synchronized(stateLock) {
            if (!dragging) return
            dragging = false
            // The model stays where it was dropped until the reset delay elapses.
            scheduleResetLocked(System.nanoTime())
        }
    }

    private fun scheduleResetLocked(nowNanos: Long) {
        // With a 5 s delay this is now + 5e9 ns. isResetting stays false until the snapshot
        // reaches that time.
        resetAtNanos = nowNanos + (configuration.resetDelaySeconds * 1_000_000_000f).toLong()
        isResetting = false
    }

    /**
     * Runs on the render thread with a GL context current, and must come before onSurfaceChanged
     * and onDrawFrame.
     */
    fun onSurfaceCreated() {
        // Names from any previous surface are dropped without glDelete calls.
        gpuBatches.clear()
        program = 0
        carbonTexture = 0

        // Clears to fully transparent. Depth uses LEQUAL, both faces are drawn, and alpha blending
        // is on so uOpacity can fade the model.
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_LEQUAL)
        GLES30.glDisable(GLES30.GL_CULL_FACE)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        // The flag is cleared in the same locked block that reads the variant. An update arriving
        // afterwards therefore sets it again and is loaded on the next frame.
        loadVariantResources(synchronized(stateLock) {
            variantReloadRequested = false
            configuration.variant
        })
        // Restarts the idle phase and the entrance timeline for the new surface.
        idleEpochNanos = System.nanoTime()

        sceneStartNanos = idleEpochNanos
        showcaseCancelledNanos = 0L
        interruptedShowcasePose = null
        entranceCompletionDelivered = false
    }

    /**
     * Deletes the previous buffers and texture before uploading, so a variant switch does not keep
     * both sets alive.
     */
    private fun loadVariantResources(variant: DeviceProductVariant) {
        if (gpuBatches.isNotEmpty()) {
            val oldBuffers = gpuBatches.map { it.vertexBuffer }.toIntArray()
            GLES30.glDeleteBuffers(oldBuffers.size, oldBuffers, 0)
            gpuBatches.clear()
        }
        if (carbonTexture != 0) {
            GLES30.glDeleteTextures(1, intArrayOf(carbonTexture), 0)
            carbonTexture = 0
        }

        val geometry = DeviceProductGeometryCache.load(context, variant)
        geometryMinX = geometry.minX
        geometryMaxX = geometry.maxX
        geometry.batches.forEach { batch ->
            val buffer = IntArray(1)
            GLES30.glGenBuffers(1, buffer, 0)
            // The vertex floats are copied into a direct buffer in native byte order before
            // upload.
            val vertexData = batch.vertices.toNativeBuffer()
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffer[0])
            GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER,
                batch.vertices.size * Float.SIZE_BYTES,
                vertexData,
                GLES30.GL_STATIC_DRAW,
            )
            // vertexCount is the number of floats divided by 8. For example, 2400 floats make 300
            // vertices, which is 100 triangles.
            gpuBatches += GpuBatch(
                material = batch.material,
                vertexBuffer = buffer[0],
                vertexCount = batch.vertices.size / FLOATS_PER_VERTEX,
            )
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        // loadTexture returns 0 when the image fails to decode, and drawing then binds texture 0.
        carbonTexture = context.loadTexture(variant.carbonTextureAsset)
    }

    /**
     * A frame 500 px tall on a 2000 px surface gives a visibleHeight of 5. The 10-unit span then
     * covers 2000 px, so the frame's height is 2.5 units.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        surfaceWidth = width.coerceAtLeast(1)
        surfaceHeight = height.coerceAtLeast(1)
        GLES30.glViewport(0, 0, surfaceWidth, surfaceHeight)
        // Frames with zero or negative height are ignored, and the view falls back to a fixed half
        // height of 1.25 units.
        val frame = configuration.presentationFrame?.takeIf {
            it.bottom - it.top > 0f
        }
        val visibleHeight = frame
            ?.let {
                surfaceHeight * 1.25f / (it.bottom - it.top)
            } ?: 1.25f
        val aspect = surfaceWidth.toFloat() / surfaceHeight.toFloat()
        // Scaled by the aspect ratio so one unit is the same number of pixels horizontally and
        // vertically.
        val halfWidth = visibleHeight * aspect
        projectionHalfWidth = halfWidth
        // With a presentation frame, 2.5 model units span the frame's height
        // and the camera is centred on the frame.
        Matrix.orthoM(
            projection,
            0,
            -halfWidth,
            halfWidth,
            -visibleHeight,
            visibleHeight,
            0.1f,
            20f,
        )

        // For a surface 1000 px wide, a frame centred at x 300 and a frame height of 500: (500 −
        // 300) × 2.5 / 500 = 1 unit. The camera moves right by 1 unit, so the origin appears 200
        // px left of centre, at the frame's centre.
        val horizontalViewCenter = if (frame == null) 0f else {
            (surfaceWidth * 0.5f - frame.center.x) * 2.5f / (frame.bottom - frame.top)
        }
        // The sign is reversed because pixel y grows downward. A frame centred at y 1200 on a 2000
        // px surface lifts the camera by 1 unit, so the origin appears 200 px below centre.
        val verticalViewCenter = if (frame == null) 0f else {
            (frame.center.y - surfaceHeight * 0.5f) * 2.5f / (frame.bottom - frame.top)
        }
        // The camera sits 4 units in front of the view centre and looks straight down −Z with Y
        // up. This lies inside the 0.1 to 20 depth range.
        Matrix.setLookAtM(
            view,
            0,
            horizontalViewCenter,
            verticalViewCenter,
            4f,
            horizontalViewCenter,
            verticalViewCenter,
            0f,
            0f,
            1f,
            0f,
        )
        // Cleared here, so a normal layout pass also satisfies a pending reload request.
        projectionReloadRequested = false
    }

    /**
     * Order per frame: apply pending reloads, clear, snapshot the animation, draw each batch, then
     * check whether the entrance has completed.
     */
    fun onDrawFrame() {
        if (projectionReloadRequested) {
            onSurfaceChanged(surfaceWidth, surfaceHeight)
        }
        if (variantReloadRequested) {
            val requestedVariant = synchronized(stateLock) {
                variantReloadRequested = false
                configuration.variant
            }
            loadVariantResources(requestedVariant)
        }
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        // Without a program or geometry only the clear happens, and the completion check below is
        // skipped as well.
        if (program == 0 || gpuBatches.isEmpty()) return
        val now = System.nanoTime()
        // The state is copied under the lock once per frame. All GL work then runs without holding
        // it.
        val snapshot = synchronized(stateLock) {
            animationSnapshotLocked(now)
        }
        val scale = snapshot.entryScale * configuration.modelScale

        Matrix.setIdentityM(model, 0)
        val horizontalTranslation = when (configuration.horizontalAlignment) {
            // Places the model's minimum x at the left edge. For example, half width 2, minX −0.5
            // and scale 0.8 give −2 + 0.4 = −1.6, and the scaled edge sits at −2. The value is
            // computed from the unrotated extents.
            DeviceProductHorizontalAlignment.LEADING ->
                -projectionHalfWidth - geometryMinX * scale
            DeviceProductHorizontalAlignment.CENTER -> 0f
            DeviceProductHorizontalAlignment.TRAILING ->
                projectionHalfWidth - geometryMaxX * scale
        }
        Matrix.translateM(
            model,
            0,
            horizontalTranslation + configuration.modelOffsetX,
            snapshot.verticalOffset + snapshot.entryOffset,
            0f,
        )
        // translateM and multiplyMM leave viewModel as translation × rotation. scaleM then
        // post-multiplies, so vertices are scaled, rotated and translated in that order.
        val productRotation = snapshot.orientation.toMatrix()
        Matrix.multiplyMM(viewModel, 0, model, 0, productRotation, 0)
        Matrix.scaleM(viewModel, 0, scale, scale, scale)
        // model is reused to hold view × viewModel, and mvp becomes projection × view × viewModel.
        Matrix.multiplyMM(model, 0, view, 0, viewModel, 0)
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0)

        GLES30.glUseProgram(program)
        // Uniform locations are looked up by name each frame. A missing name yields −1, and GL
        // ignores sets to −1.
        GLES30.glUniformMatrix4fv(
            GLES30.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0,
        )
        GLES30.glUniformMatrix4fv(
            GLES30.glGetUniformLocation(program, "uModel"), 1, false, viewModel, 0,
        )
        // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call below.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uTexture"), 0)
        GLES30.glUniform1f(
            GLES30.glGetUniformLocation(program, "uOpacity"),
            snapshot.entryAlpha,
        )
        GLES30.glUniform1f(
            GLES30.glGetUniformLocation(program, "uDarkMode"),
            if (configuration.darkMode) 1f else 0f,
        )

        val positionLocation = GLES30.glGetAttribLocation(program, "aPosition")
        val normalLocation = GLES30.glGetAttribLocation(program, "aNormal")
        val uvLocation = GLES30.glGetAttribLocation(program, "aUv")
        val colorLocation = GLES30.glGetUniformLocation(program, "uBaseColor")
        val roughnessLocation = GLES30.glGetUniformLocation(program, "uRoughness")
        val useTextureLocation = GLES30.glGetUniformLocation(program, "uUseTexture")
        val indicatorLocation = GLES30.glGetUniformLocation(program, "uIsIndicator")
        // 32 bytes per vertex: 3 position, 3 normal and 2 UV floats.
        val stride = FLOATS_PER_VERTEX * Float.SIZE_BYTES

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, carbonTexture)
        // The texture flag is set only for Carbon and the indicator flag only for Indicator. For
        // the indicator, the fragment shader skips lighting and outputs the flat color.
        gpuBatches.forEach { batch ->
            val appearance = batch.material.appearance(
                indicatorColor = snapshot.indicatorColor,
                indicatorBrightness = snapshot.indicatorBrightness,
            )
            GLES30.glUniform4fv(colorLocation, 1, appearance.color, 0)
            GLES30.glUniform1f(roughnessLocation, appearance.roughness)
            GLES30.glUniform1i(
                useTextureLocation,
                if (batch.material == ProductMaterial.Carbon) 1 else 0,
            )
            GLES30.glUniform1i(
                indicatorLocation,
                if (batch.material == ProductMaterial.Indicator) 1 else 0,
            )
            // Attribute pointers are re-specified for each batch because each batch has its own
            // buffer. Byte offsets are 0, 12 and 24.
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, batch.vertexBuffer)

            GLES30.glEnableVertexAttribArray(positionLocation)
            GLES30.glVertexAttribPointer(
                positionLocation,
                3,
                GLES30.GL_FLOAT,
                false,
                stride,
                0,
            )
            GLES30.glEnableVertexAttribArray(normalLocation)
            GLES30.glVertexAttribPointer(
                normalLocation,
                3,
                GLES30.GL_FLOAT,
                false,
                stride,
                3 * Float.SIZE_BYTES,
            )
            GLES30.glEnableVertexAttribArray(uvLocation)
            GLES30.glVertexAttribPointer(
                uvLocation,
                2,
                GLES30.GL_FLOAT,
                false,
                stride,
                6 * Float.SIZE_BYTES,
            )
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, batch.vertexCount)
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

        // Only the SHOWCASE style ever reports completion. It counts as complete when motion is
        // off, a drag cancelled it, or its end time has passed. The flag flips under the lock, and
        // the callback runs outside it.
        val completedNow = synchronized(stateLock) {
            val entranceCompleted =
                configuration.entranceStyle == DeviceProductEntranceStyle.SHOWCASE &&
                    (
                        configuration.reduceMotion ||
                            !configuration.entranceAnimationEnabled ||
                            showcaseCancelledNanos != 0L ||
                            now >= showcaseEntranceEndNanosLocked()
                    )
            if (entranceCompleted && !entranceCompletionDelivered) {
                entranceCompletionDelivered = true
                true
            } else {
                false
            }
        }
        if (completedNow) onEntranceCompleted?.invoke()
    }

    /**
     * Resolves reset, idle motion, entrance animation and indicator brightness
     * into one snapshot per frame.
     */
    private fun animationSnapshotLocked(now: Long): RenderSnapshot {
        // A due reset under reduceMotion snaps straight to identity. Otherwise it starts the
        // slerp. The !isResetting check keeps a running slerp from restarting.
        if (!dragging && resetAtNanos != Long.MAX_VALUE &&
            now >= resetAtNanos && !isResetting
        ) {
            if (configuration.reduceMotion) {
                orientation = Quaternion.Identity
                resetAtNanos = Long.MAX_VALUE
                idleEpochNanos = now
            } else {
                resetStartOrientation = orientation
                resetStartNanos = now
                isResetting = true
            }
        }
        if (isResetting) {
            // Ease-out cubic. Halfway, at 360 of 720 ms, progress 0.5 gives eased 1 − 0.125 =
            // 0.875.
            val progress = ((now - resetStartNanos) / RESET_DURATION_NANOS.toDouble()).toFloat()
                .coerceIn(0f, 1f)
            val eased = 1f - (1f - progress).let { it * it * it }
            orientation = Quaternion.slerp(resetStartOrientation, Quaternion.Identity, eased)
            // Snaps exactly to identity, clears the schedule and restarts the idle epoch, so the
            // idle sway resumes from zero phase.
            if (progress >= 1f) {
                orientation = Quaternion.Identity
                isResetting = false
                resetAtNanos = Long.MAX_VALUE
                idleEpochNanos = now
            }
        }

        val idleYaw = currentIdleYawLocked(now)
        var actualOrientation = (orientation * Quaternion.fromAxisAngle(0f, 1f, 0f, idleYaw))
            .normalized()
        // Clamped at 0 because the idle start can lie in the future while the showcase has not yet
        // ended.
        val idleSeconds = max(0.0, (now - idleStartNanosLocked()) / 1_000_000_000.0)
        // Suppressed under the same conditions as idle yaw. An amplitude of 0.022 units at 1.36
        // rad/s repeats about every 4.62 s.
        val idleBob = if (
            configuration.reduceMotion ||
            dragging ||
            isResetting ||
            resetAtNanos != Long.MAX_VALUE ||
            showcaseEntranceActiveLocked(now) ||
            !configuration.idleMotionEnabled
        ) 0f else (
            sin(idleSeconds * IDLE_BOB_FREQUENCY_RADIANS_PER_SECOND) * IDLE_BOB_AMPLITUDE
            ).toFloat()
        val elapsedSeconds = (now - sceneStartNanos) / 1_000_000_000.0
        val entranceTime = elapsedSeconds - configuration.entranceDelaySeconds
        // Each branch yields the entrance scale, vertical offset in units, and opacity.
        val (entryScale, entryOffset, entryAlpha) = when {
            configuration.reduceMotion || !configuration.entranceAnimationEnabled ->
                Triple(1f, 0f, 1f)
            configuration.entranceStyle == DeviceProductEntranceStyle.SHOWCASE -> {
                val interruptedPose = interruptedShowcasePose
                val interruptedAt = showcaseCancelledNanos
                // After an interruption, scale and lift ease out cubically from the captured pose
                // over 180 ms, while opacity jumps to 1. At 90 ms, remaining is 0.125, so a
                // captured scale of 0.6 becomes 0.95.
                if (interruptedAt != 0L && interruptedPose != null) {
                    val progress = (
                        (now - interruptedAt) /
                            SHOWCASE_INTERRUPT_DESCENT_NANOS.toDouble()
                        ).toFloat().coerceIn(0f, 1f)
                    val remaining = (1f - progress).let { it * it * it }
                    Triple(
                        1f - (1f - interruptedPose.scale) * remaining,
                        -showcaseLiftDistanceLocked() * interruptedPose.lift * remaining,
                        1f,
                    )
                } else {
                    // The fraction is passed as is: negative before the delay ends and above 1
                    // afterwards.
                    val pose = DeviceProductShowcasePose(
                        (entranceTime / SHOWCASE_DURATION_SECONDS).toFloat(),
                    )
                    // The showcase rotation is applied on top of the current
                    // orientation for this frame only.
                    actualOrientation = (showcaseRotation(pose) * actualOrientation).normalized()
                    Triple(
                        pose.scale,
                        -showcaseLiftDistanceLocked() * pose.lift,
                        pose.opacity,
                    )
                }
            }
            // Before its delay the cinematic entrance is hidden, at 74% scale and 0.16 units low.
            entranceTime < 0.0 -> Triple(0.74f, -0.16f, 0f)
            // A damped oscillation, fastPart = 1 − e^(−7.2p)·cos(10.5p). It is 0 at p = 0 and
            // about 1.0004 at p = 1, and the final branch then settles it exactly at 1. Opacity
            // reaches 1 at p ≈ 0.357, about 0.31 s.
            entranceTime < CINEMATIC_ENTRANCE_DURATION_SECONDS -> {
                val progress = (
                    entranceTime / CINEMATIC_ENTRANCE_DURATION_SECONDS
                    ).toFloat().coerceIn(0f, 1f)
                val fastPart = 1f - exp((-7.2f * progress).toDouble()).toFloat() *
                    cos((10.5f * progress).toDouble()).toFloat()
                Triple(
                    0.74f + 0.26f * fastPart,
                    -0.16f * (1f - fastPart),
                    (progress * 2.8f).coerceAtMost(1f),
                )
            }
            else -> Triple(1f, 0f, 1f)
        }

        val baseColor = argbToFloats(configuration.indicatorColorArgb)
        // Steady brightness is clamped to 0..1. For breathing, the maximum is raised to at least
        // the minimum, and reduceMotion holds the light at the maximum.
        val indicatorBrightness = when (val behavior = configuration.indicatorBehavior) {
            is DeviceIndicatorBehavior.Steady -> behavior.brightness.coerceIn(0f, 1f)
            is DeviceIndicatorBehavior.Breathing -> {
                val minimum = behavior.minimumBrightness.coerceIn(0f, 1f)
                val maximum = behavior.maximumBrightness.coerceIn(0f, 1f).coerceAtLeast(minimum)
                if (configuration.reduceMotion) maximum else {
                    // The period is at least 0.2 s. The phase comes from time since scene start,
                    // so it restarts with each surface.
                    val period = behavior.periodSeconds.coerceAtLeast(0.2f).toDouble()
                    val phase = (elapsedSeconds % period / period).toFloat()
                    // Shifted by −π/2, so phase 0 is the dimmest point and phase 0.5 the
                    // brightest. Smoothstep then flattens both ends. With min 0.2, max 1 and a 2 s
                    // period at 0.5 s: phase 0.25, normalized 0.5, result 0.6.
                    val angle = phase * Math.PI.toFloat() * 2f - Math.PI.toFloat() / 2f
                    val normalized = (sin(angle.toDouble()).toFloat() + 1f) * 0.5f
                    val smooth = normalized * normalized * (3f - 2f * normalized)
                    minimum + (maximum - minimum) * smooth
                }
            }
        }
        return RenderSnapshot(
            orientation = actualOrientation,
            verticalOffset = idleBob,
            entryScale = entryScale,
            entryOffset = entryOffset,
            entryAlpha = entryAlpha,
            indicatorColor = baseColor,
            indicatorBrightness = indicatorBrightness,
        )
    }

    /** Slow idle yaw sway, only while no drag, reset or showcase entrance is in progress. */
    private fun currentIdleYawLocked(now: Long): Float {
        // Zero whenever the user or another animation owns the orientation. Otherwise the sway
        // swings ±0.18 rad with a period of about 6.16 s.
        if (
            configuration.reduceMotion ||
            !configuration.idleMotionEnabled ||
            dragging ||
            isResetting ||
            resetAtNanos != Long.MAX_VALUE ||
            showcaseEntranceActiveLocked(now)
        ) return 0f
        val elapsedSeconds = max(0.0, (now - idleStartNanosLocked()) / 1_000_000_000.0)
        return (sin(elapsedSeconds * IDLE_YAW_FREQUENCY_RADIANS_PER_SECOND) *
            IDLE_YAW_MAX_RADIANS).toFloat()
    }

    /**
     * Entrance length used by needsContinuousRendering for either style.
     */
    private fun entranceDurationLocked(): Float =
        if (configuration.entranceStyle == DeviceProductEntranceStyle.SHOWCASE) {
            SHOWCASE_DURATION_SECONDS
        } else {
            CINEMATIC_ENTRANCE_DURATION_SECONDS.toFloat()
        }

    /**
     * Converts the presentation frame's position, plus a pixel margin, into the
     * showcase lift distance in model units. Without a usable frame a fixed
     * distance is used.
     */
    private fun showcaseLiftDistanceLocked(): Float {
        // Example: surface 2000 px tall, frame centred at y 1200, frame height 500. topY = 2000 −
        // 1200 + 250 = 1050 px; adding 24 px gives 1074 × 2.5 / 500 ≈ 5.37 units. Pose lift scales
        // this downward offset.
        val frame = configuration.presentationFrame?.takeIf {
            it.bottom - it.top > 0f
        } ?: return SHOWCASE_FALLBACK_LIFT_DISTANCE
        val renderedHalfHeight = (frame.bottom - frame.top) / 2f
        val topY = surfaceHeight - frame.center.y + renderedHalfHeight
        return (topY + SHOWCASE_OFFSCREEN_MARGIN_PIXELS) * 2.5f /
            (frame.bottom - frame.top)
    }

    /**
     * Also true during the entrance delay, before the showcase visibly moves.
     */
    private fun showcaseEntranceActiveLocked(now: Long): Boolean =
        configuration.entranceStyle == DeviceProductEntranceStyle.SHOWCASE &&
            configuration.entranceAnimationEnabled &&
            !configuration.reduceMotion &&
            showcaseCancelledNanos == 0L &&
            now < showcaseEntranceEndNanosLocked()

    /**
     * With a 0.4 s delay this is sceneStartNanos + 1.6e9 ns.
     */
    private fun showcaseEntranceEndNanosLocked(): Long =
        sceneStartNanos +
            ((configuration.entranceDelaySeconds + SHOWCASE_DURATION_SECONDS) * 1_000_000_000f)
                .toLong()

    /**
     * While an uncancelled showcase entrance is configured, idle motion only
     * starts once that entrance has ended.
     */
    private fun idleStartNanosLocked(): Long {
        // Once a drag cancels the showcase, idle motion counts from idleEpochNanos alone.
        val shouldAnchorAfterShowcase =
            configuration.entranceStyle == DeviceProductEntranceStyle.SHOWCASE &&
                configuration.entranceAnimationEnabled &&
                showcaseCancelledNanos == 0L
        return if (shouldAnchorAfterShowcase) {
            maxOf(idleEpochNanos, showcaseEntranceEndNanosLocked())
        } else {
            idleEpochNanos
        }
    }

    /**
     * Yaw about Y multiplied by pitch about X, both taken from the pose.
     */
    private fun showcaseRotation(pose: DeviceProductShowcasePose): Quaternion =
        Quaternion.fromAxisAngle(0f, 1f, 0f, pose.yaw) *
            Quaternion.fromAxisAngle(1f, 0f, 0f, pose.pitch)

    /**
     * Deletes buffers, texture and program and zeroes their names, so a repeated call does
     * nothing. Animation state is kept.
     */
    fun release() {
        if (gpuBatches.isNotEmpty()) {
            val oldBuffers = gpuBatches.map { it.vertexBuffer }.toIntArray()
            GLES30.glDeleteBuffers(oldBuffers.size, oldBuffers, 0)
            gpuBatches.clear()
        }
        if (carbonTexture != 0) {
            GLES30.glDeleteTextures(1, intArrayOf(carbonTexture), 0)
            carbonTexture = 0
        }
        if (program != 0) {
            GLES30.glDeleteProgram(program)
            program = 0
        }
    }

    private companion object {
        /**
         * Matches the 3 + 3 + 2 float layout and the stride in onDrawFrame.
         */
        const val FLOATS_PER_VERTEX = 8
        /** A drag across the full surface turns the model by one full revolution. */
        const val MAX_DRAG_RADIANS = 6.2831855f
        /**
         * Length of the slerp back to identity: 0.72 s.
         */
        const val RESET_DURATION_NANOS = 720_000_000L
        // Idle yaw sway: amplitude in radians and angular frequency.
        const val IDLE_YAW_MAX_RADIANS = 0.18
        const val IDLE_YAW_FREQUENCY_RADIANS_PER_SECOND = 1.02
        // Gentle vertical bob of the idle model.
        const val IDLE_BOB_AMPLITUDE = 0.022
        const val IDLE_BOB_FREQUENCY_RADIANS_PER_SECOND = 1.36
        /**
         * Length of the cinematic entrance animation: 0.86 s.
         */
        const val CINEMATIC_ENTRANCE_DURATION_SECONDS = 0.86
        const val SHOWCASE_DURATION_SECONDS = 1.2f
        /**
         * Lift in model units used when there is no usable presentation frame.
         */
        const val SHOWCASE_FALLBACK_LIFT_DISTANCE = 2.8f
        const val SHOWCASE_OFFSCREEN_MARGIN_PIXELS = 24f
        /**
         * The descent after a drag interrupts the showcase takes 0.18 s.
         */
        const val SHOWCASE_INTERRUPT_DESCENT_NANOS = 180_000_000L

        /**
         * Normals are transformed by mat3(uModel) and renormalized. Lighting therefore works in
         * the space of uModel, which is the model transform without the view.
         */
        const val VERTEX_SHADER = """
    #version 300 es
    precision highp float;

    in vec3 aPosition;
    in vec3 aNormal;
    in vec2 aUv;

    uniform mat4 uMvp;
    uniform mat4 uModel;

    out vec3 vNormal;
    out vec3 vPosition;
    out vec2 vUv;

    void main() {
        vec4 worldPosition = uModel * vec4(aPosition, 1.0);
        vPosition = worldPosition.xyz;
        vNormal = normalize(mat3(uModel) * aNormal);
        vUv = aUv;
        gl_Position = uMvp * vec4(aPosition, 1.0);
    }
"""

        /**
         * The indicator is unlit. Other surfaces get ambient, key, fill and rim light plus a key
         * specular term whose sharpness and strength fall as uRoughness rises. Carbon uses the
         * texture tiled ×1.15, darkened but never below 0.018. Dark mode raises ambient and rim
         * and adds a grazing-angle edge term.
         */
        const val FRAGMENT_SHADER = """
    #version 300 es
    precision highp float;

    in vec3 vNormal;
    in vec3 vPosition;
    in vec2 vUv;

    uniform vec4 uBaseColor;
    uniform float uRoughness;
    uniform bool uUseTexture;
    uniform bool uIsIndicator;
    uniform float uOpacity;
    uniform float uDarkMode;
    uniform sampler2D uTexture;

    out vec4 fragColor;

    void main() {
        if (uIsIndicator) {
            fragColor = vec4(uBaseColor.rgb, uBaseColor.a * uOpacity);
            return;
        }

        vec3 normal = normalize(vNormal);
        vec3 albedo = uBaseColor.rgb;
        if (uUseTexture) {
            vec3 carbon = texture(uTexture, vUv * 1.15).rgb;
            albedo = max(carbon * 0.72, vec3(0.018));
        }

        vec3 keyDirection = normalize(vec3(-0.55, 0.78, 0.72));
        vec3 fillDirection = normalize(vec3(0.82, 0.24, 0.55));
        vec3 rimDirection = normalize(vec3(-0.45, -0.18, -0.88));
        float key = max(dot(normal, keyDirection), 0.0);
        float fill = max(dot(normal, fillDirection), 0.0);
        float rim = max(dot(normal, rimDirection), 0.0);

        vec3 viewDirection = normalize(vec3(0.0, 0.0, 4.0) - vPosition);
        vec3 halfDirection = normalize(keyDirection + viewDirection);
        float specularPower = mix(70.0, 12.0, uRoughness);
        float specular = pow(max(dot(normal, halfDirection), 0.0), specularPower);
        float specularStrength = mix(0.30, 0.07, uRoughness);

        float frontAmbient = mix(0.58, 0.64, uDarkMode);
        float rimStrength = mix(0.24, 0.44, uDarkMode);
        float edge = pow(1.0 - max(dot(normal, viewDirection), 0.0), 2.2);
        vec3 lit = albedo * (frontAmbient + key * 0.90 + fill * 0.42 + rim * rimStrength);
        lit += vec3(specular * specularStrength);
        // 暗黑模式仅提亮斜面轮廓，不改变机身中性黑的基础色，也不会影响状态灯。
        lit += vec3(edge * 0.055 * uDarkMode);
        fragColor = vec4(lit, uBaseColor.a * uOpacity);
    }
"""
    }
}

/** Compiles and links the two shaders; 0 when either fails, which leaves the surface blank. */
private fun createProgram(vertexSource: String, fragmentSource: String): Int {
    // Logs the info log, deletes the shader and returns 0 when compilation fails.
    fun compile(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        // trimIndent drops the leading blank line and the indentation, so "#version 300 es" is the
        // first line of the source as GLSL ES 3.00 requires.
        GLES30.glShaderSource(shader, source.trimIndent())
        GLES30.glCompileShader(shader)
        val status = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
        if (status[0] != 0) return shader
        Log.e("DeviceProduct3D", "Shader compile failed: ${GLES30.glGetShaderInfoLog(shader)}")
        GLES30.glDeleteShader(shader)
        return 0
    }
    val vertexShader = compile(GLES30.GL_VERTEX_SHADER, vertexSource)
    val fragmentShader = compile(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
    if (vertexShader == 0 || fragmentShader == 0) return 0
    val program = GLES30.glCreateProgram()
    GLES30.glAttachShader(program, vertexShader)
    GLES30.glAttachShader(program, fragmentShader)
    GLES30.glLinkProgram(program)
    // Once the program is linked, the shaders are only flagged for deletion. GL frees them
    // together with the program.
    GLES30.glDeleteShader(vertexShader)
    GLES30.glDeleteShader(fragmentShader)
    val status = IntArray(1)
    GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0)
    if (status[0] != 0) return program
    Log.e("DeviceProduct3D", "Program link failed: ${GLES30.glGetProgramInfoLog(program)}")
    GLES30.glDeleteProgram(program)
    return 0
}

/** ARGB int to RGBA floats in 0..1. */
private fun argbToFloats(argb: Int) = floatArrayOf(
    AndroidColor.red(argb) / 255f,
    AndroidColor.green(argb) / 255f,
    AndroidColor.blue(argb) / 255f,
    AndroidColor.alpha(argb) / 255f,
)

/** Uploads an asset image as a repeating, mipmapped 2D texture and returns its name. */
private fun Context.loadTexture(asset: String): Int {
    // Returns 0 when the image cannot be decoded.
    val bitmap = assets.open(asset).use { BitmapFactory.decodeStream(it) } ?: return 0
    val texture = IntArray(1)
    GLES30.glGenTextures(1, texture, 0)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture[0])
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT)
    GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
    // Mipmaps are required by the LINEAR_MIPMAP_LINEAR minification filter set above.
    GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
    // GL holds its own copy of the pixels after upload, so the bitmap is recycled.
    bitmap.recycle()
    return texture[0]
}

private fun FloatArray.toNativeBuffer(): FloatBuffer =
    ByteBuffer.allocateDirect(size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(this@toNativeBuffer)
        // put advances the position to the end, so it is rewound for glBufferData to read from the
        // start.
        position(0)
    }
