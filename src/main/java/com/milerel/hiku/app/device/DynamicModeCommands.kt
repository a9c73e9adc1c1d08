/*
 * Chooses a direction value the device will accept for a dynamic mode and builds the byte packets
 * for that mode. persistentDynamicDirection tries the requested direction, then the fallback, then
 * the supported list, using isValidDirection. dynamicModeCommandPackets returns one 8-byte
 * parameter packet, with a palette packet in front of it when a palette is given.
 */
package com.milerel.hiku.app.device

fun persistentDynamicDirection(
    mode: Int,
    supported: List<Int>,
    direction: Int,
    fallback: Int
): Int {
    // For any mode other than 0x00EF: with supported [3, 1] and both direction and fallback 3, the
    // result is 1, the first entry that is not 0x03, or 0 if there is none.
    if (mode != 0x00EF) {
        return when {
            isValidDirection(supported, mode, direction) -> direction
            isValidDirection(supported, mode, fallback) -> fallback
            else -> supported.firstOrNull { it != 0x03 } ?: 0
        }
    }
    // Mode 0x00EF ignores the supported list; any value outside this fixed set becomes 255.
    return if (direction in listOf(0, 1, 2, 4, 5, 8, 9, 12, 13, 255)) {
        direction
    } else {
        255
    }
}

private fun isValidDirection(supportedDirections: List<Int>, mode: Int, direction: Int): Boolean {
    if (direction == 0x03) return false
    if (direction in supportedDirections) return true

    // In these listed modes, 12 is accepted when 12 and 7, which is 4, is supported.
    val coreMode = mode in listOf(0x13, 0x14, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x32)
    val movingDirection = direction in listOf(8, 9, 12, 13)
    return coreMode && movingDirection && (direction and 0x07) in supportedDirections
}

fun dynamicModeCommandPackets(
    mode: Int,
    speed: Int,
    brightness: Int,
    length: Int,
    direction: Int,
    color: Triple<Int, Int, Int>,
    palette: List<Triple<Int, Int, Int>>? = null
): List<ByteArray> {
    fun paramsPacket(): ByteArray {
        val (r1, g1, b1) = color
        // toByte keeps only the low 8 bits, so values above 255 wrap around.
        return byteArrayOf(
            mode.toByte(), speed.toByte(), brightness.toByte(), length.toByte(),
            r1.toByte(), g1.toByte(), b1.toByte(), direction.toByte()
        )
    }
    if (palette == null) return listOf(paramsPacket())

    // The color packet is sent ahead of the parameter packet.
    val safeColors = palette.take(7).ifEmpty { listOf(Triple(255, 0, 0)) }
    // The packet is 0xf5, the color count, then three bytes per color, so three colors make 11
    // bytes.
    val colorCommand = ByteArray(2 + safeColors.size * 3).apply {
        this[0] = 0xf5.toByte()
        this[1] = safeColors.size.toByte()
        safeColors.forEachIndexed { index, (r1, g1, b1) ->
            this[2 + index * 3] = r1.toByte()
            this[3 + index * 3] = g1.toByte()
            this[4 + index * 3] = b1.toByte()
        }
    }
    return listOf(colorCommand, paramsPacket())
}
