package com.milerel.hiku.app.audio

/**
 * The generated equals compares bands by reference, not by contents.
 */
data class AudioFrame(
    val vol: Float = 0f,       // volume level
    val bass: Float = 0f,      // low-frequency energy
    val mid: Float = 0f,       // mid-frequency energy
    val tre: Float = 0f,       // high-frequency energy
    val bands: FloatArray = FloatArray(32), // 32-band frequency spectrum
)
