/*
 * Describes a music track; id defaults to a fresh random UUID per instance.
 */
package com.milerel.hiku.app.audio

import java.util.UUID

data class MusicTrack(
    val id: UUID = UUID.randomUUID(),
    val title: String,
    val filename: String,
    val durationMs: Long = 0,
    val isBuiltIn: Boolean = false,
)
