package com.milerel.hiku.app.ble

fun isNormalDeviceStatePacket(bytes: ByteArray): Boolean {
    if (bytes.size !in 8 until 50) return false

    val firstByte = bytes[0].toInt() and 0xFF
    if (firstByte == 187 && bytes.size == 20) return false
    // Bytes 0xF0 and above are reserved; only 0xFF packets of length 22 or 49 pass.
    if (firstByte >= 240 && (firstByte != 255 || bytes.size !in setOf(22, 49))) {
        return false
    }

    // Byte 8, when present, must be 0, 1 or 2; an 8-byte packet skips this check.
    if (bytes.size >= 9 && (bytes[8].toInt() and 0xFF) !in 0 until 3) return false

    return true
}
