package com.milerel.hiku.app.ui.components

/**
 * Motion state for the product intro.
 */
internal class DeviceProductShowcasePose(progress: Float) {
    private val p = progress.coerceIn(0f, 1f)

    private val remaining = (1f - p) * (1f - p) * (1f - p)
    private val turn = p * p * (3f - 2f * p)

    // One full turn that settles as progress reaches 1.
    val yaw = (1f - turn) * -FULL_TURN
    val pitch = -0.65f * remaining
    val scale = 1f - 0.14f * remaining
    val lift = remaining
    val opacity = 1f

    companion object {
        // Length of the intro animation in seconds.
        const val DurationSeconds = 1.2f
        private const val FULL_TURN = 2f * Math.PI.toFloat()
    }
}
