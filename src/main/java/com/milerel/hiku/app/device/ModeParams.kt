package com.milerel.hiku.app.device

/**
 * Current slider / colour selections for a single mode.
 */
data class ModeParams(
    var brightness: Double        = 100.0,
    var speed: Double             = 10.0,
    var ratio: Double             = 1.0,
    var direction: Int            = 0,
    var baseDirection: Int        = 0,
    var selectedColorIndex: Int   = 0,
    var colorHexes: MutableList<Int> = mutableListOf(
        0xFF0000, 0xFF8000, 0x00FF00, 0x0000FF, 0xFF00CE
    ),
    var colorGroup: Int           = 0,
    var disabledColorIndices: MutableList<Int> = mutableListOf(),
    var sensitivity: Int          = 5,
    var allRepeat: Int            = 3
)
