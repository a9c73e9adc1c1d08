/*
 * Turns a mode id and a playback progress into animation values through stateless functions:
 * duration gives each id's playback length, frame gives the whole-icon transform, node gives a
 * transform per part index, and reveal gives a clip rectangle. Each of frame, node and reveal
 * returns the identity default once progress reaches 1. Otherwise it clamps progress to 0..1. It
 * also returns the default for ids it does not list, so calls can come in any order.
 */
package com.milerel.hiku.app.ui.components

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Per-mode artwork animation: whole-icon frames, per-part node frames and reveal
 * clips for a playback progress between 0 and 1.
 */
object ModeArtworkMotion {
    fun duration(id: Int): Double = when (id) {
        31, 32 -> 0.75
        239 -> 0.85
        else -> 0.70
    }

    fun frame(id: Int, progress: Double): ModeArtworkMotionFrame {
        // Returning the default here also snaps the rotating ids back to zero, which looks the
        // same as the full 2π turn they approach.
        if (progress >= 1.0) return ModeArtworkMotionFrame()
        val t = progress.coerceIn(0.0, 1.0)
        // sin(πt) is 0 at both ends and 1 at t=0.5, so pulses peak mid-play; for example, id 1 at
        // t=0.5 scales to 1.035.
        val wave = sin(PI * t)
        val ease = t.ease()
        return when (id) {
            // Opacity rises from 0.6 to 1 during the first half: at t=0.25 the capped input is
            // 0.5, which eases to 0.5, giving 0.8.
            1 -> ModeArtworkMotionFrame(scale = 1 + wave * 0.035, opacity = 0.6 + (t * 2).coerceAtMost(1.0).ease() * 0.4)
            4, 5 -> ModeArtworkMotionFrame(scale = 1 + wave * 0.07, opacity = 1 - wave * 0.6)
            50, 62 -> ModeArtworkMotionFrame(opacity = (t * 4).coerceAtMost(1.0).ease())
            60 -> ModeArtworkMotionFrame(rotation = PI * 2 * ease)
            72, 81, 82 -> ModeArtworkMotionFrame(scale = 1 + wave * 0.04, opacity = 1 - sin(PI * 2 * t).let { it * it } * 0.5)
            30, 239 -> ModeArtworkMotionFrame(rotation = PI * 2 * ease)
            31, 32 -> when {
                // Moves toward (-16, 16) while fading to 0.15 by t=0.65, stays hidden until 0.75,
                // then fades back in at rest.
                t < 0.65 -> ModeArtworkMotionFrame(x = -16 * (t / 0.65).ease(), y = 16 * (t / 0.65).ease(), opacity = 1 - (t / 0.65).ease() * 0.85)
                t < 0.75 -> ModeArtworkMotionFrame(opacity = 0.0)
                else -> ModeArtworkMotionFrame(opacity = ((t - 0.75) / 0.25).ease())
            }
            else -> ModeArtworkMotionFrame()
        }
    }

    fun reveal(id: Int, progress: Double): ModeArtworkReveal {
        if (progress >= 1.0) return ModeArtworkReveal()
        val ease = progress.coerceIn(0.0, 1.0).ease()
        return when (id) {
            51 -> ModeArtworkReveal(height = 24 * ease)
            else -> ModeArtworkReveal()
        }
    }

    fun node(id: Int, progress: Double, index: Int): ModeArtworkMotionFrame {
        if (progress >= 1.0) return ModeArtworkMotionFrame()
        val t = progress.coerceIn(0.0, 1.0)
        val wave = sin(PI * t)
        return when (id) {
            62 -> {
                val offset = 4 * (1 - t.ease())
                ModeArtworkMotionFrame(x = if (index < 2) offset else -offset, y = if (index < 2) -offset else offset)
            }
            50 -> {
                val offset = 4 * (1 - t.ease())
                when (index) {
                    0 -> ModeArtworkMotionFrame(x = offset, y = -offset)
                    1 -> ModeArtworkMotionFrame(x = -offset, y = offset)
                    else -> ModeArtworkMotionFrame(scale = t.ease())
                }
            }
            239 -> ModeArtworkMotionFrame(scale = if (index == 2) 1 + wave * 0.1 else 1.0)
            // Each part's phase lags by 0.8 radians per index, so parts dim in turn, by at most
            // 0.32.
            2, 3, 6, 14, 15, 16, 17, 18, 63, 80 -> ModeArtworkMotionFrame(opacity = 1 - wave * 0.32 * (0.5 + 0.5 * sin(PI * 2 * t - index * 0.8)))
            10, 11 -> ModeArtworkMotionFrame(x = wave * 2.5 * sin(PI * 2 * t - 0.75 * index), opacity = 1 - wave * 0.4 * (1 - cos(PI * t - index * 0.65).let { it * it }))
            19, 20 -> when (index) {
                0 -> ModeArtworkMotionFrame()
                else -> ModeArtworkMotionFrame(x = wave * 2.3 * sin(PI * 2 * t - 0.7 * index), opacity = 1 - wave * 0.4 * (1 - cos(PI * t - index * 0.8).let { it * it }))
            }
            12, 13 -> when (index) {
                1 -> ModeArtworkMotionFrame(x = wave * 2)
                else -> ModeArtworkMotionFrame()
            }
            33, 34 -> ModeArtworkMotionFrame(y = wave * 1.6 * sin(PI * 2 * t - index * 0.8))
            71 -> ModeArtworkMotionFrame(y = if (index > 0) wave * 2 else 0.0)
            70 -> ModeArtworkMotionFrame(opacity = 1 - wave * 0.6 * (0.5 + 0.5 * sin(PI * t * 3 - index * 1.2)))
            61 -> ModeArtworkMotionFrame(y = (if (index == 2) 1 else -1) * 1.8 * wave * abs(sin(PI * 2 * t + index * 0.75)))
            else -> ModeArtworkMotionFrame()
        }
    }

    /**
     * Smoothstep maps 0, 0.5 and 1 to themselves with flat ends; every caller keeps its input
     * within 0..1.
     */
    private fun Double.ease(): Double = this * this * (3 - 2 * this)
}
