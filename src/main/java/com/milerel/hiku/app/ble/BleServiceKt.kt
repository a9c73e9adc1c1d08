/*
 * Utility functions for BLE addresses and advertisement bytes: they validate MAC strings, format
 * bytes as hex, name address types, pull candidate addresses out of manufacturer payloads and
 * split raw scan records into type/value pairs. Addresses pulled from payload bytes pass through
 * isUsableBluetoothAddress before they are returned.
 */
package com.milerel.hiku.app.ble

import android.bluetooth.BluetoothDevice
import android.os.Build

private val bluetoothAddressRegex = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$", RegexOption.IGNORE_CASE)

/**
 * Requires six colon-separated hex pairs in either case, then rejects the all-FF broadcast address
 * and the all-zero address.
 */
internal fun isUsableBluetoothAddress(address: String?): Boolean {
    if (address == null || !bluetoothAddressRegex.matches(address)) return false
    val upper = address.uppercase()
    return upper != "FF:FF:FF:FF:FF:FF" && upper != "00:00:00:00:00:00"
}

/**
 * Each byte is masked to 0..255 so negative values print as two digits, e.g. -1 prints as FF.
 */
internal fun ByteArray.hexString(): String =
    joinToString(" ") { "%02X".format(it.toInt() and 0xff) }

internal fun addressTypeName(addressType: Int?): String = when (addressType) {
    null -> "unknown"
    0 -> "public"
    1 -> "random"
    255 -> "anonymous"
    0xFFFF -> "unknown"
    else -> addressType.toString()
}

@Suppress("NewApi")
internal fun BluetoothDevice.safeAddressType(): Int? {
    // Read only on API 35 and above; older releases, or a read that throws, give null.
    if (Build.VERSION.SDK_INT < 35) return null
    return runCatching { addressType }.getOrNull()
}

private fun isLikelyRandomStaticAddress(address: String): Boolean {
    val firstOctet = address.substringBefore(":").toIntOrNull(16) ?: return false
    // Random static BLE addresses have the two most-significant address bits set to 1.
    return firstOctet and 0xC0 == 0xC0
}

/**
 * Returns null when the six bytes starting at offset don't fit in the array or the formatted
 * result fails validation.
 */
private fun bluetoothAddressFrom(bytes: ByteArray, offset: Int, reversed: Boolean = false): String? {
    if (offset < 0 || offset + 6 > bytes.size) return null
    return bytes.copyOfRange(offset, offset + 6)
        .let { raw -> if (reversed) raw.reversedArray() else raw }
        .joinToString(":") { "%02X".format(it.toInt() and 0xff) }
        .takeIf { isUsableBluetoothAddress(it) }
}

internal fun manufacturerPayloadAddresses(bytes: ByteArray?): List<String> {
    if (bytes == null || bytes.size < 14) return emptyList()
    // The payload may carry a device address at offset 8 in either byte order;
    // both readings are returned as candidates.
    return buildList {
        bluetoothAddressFrom(bytes, 8)?.let(::add)
        bluetoothAddressFrom(bytes, 8, reversed = true)?.let(::add)
    }.distinct()
}

/**
 * Each field starts with a length byte that counts the type byte plus the value, so a length of 3
 * gives one type byte and two value bytes and advances by 4; a zero length or a field that runs
 * past the end stops parsing and keeps the fields read so far.
 */
fun scanRecordPayloads(rawBytes: ByteArray?): List<Pair<Int, ByteArray>> {
    if (rawBytes == null) return emptyList()
    val out = mutableListOf<Pair<Int, ByteArray>>()
    var i = 0
    while (i < rawBytes.size) {
        val field = rawBytes[i].toInt() and 0xff
        if (field == 0) break
        val typeIndex = i + 1
        val nextIndex = i + 1 + field
        if (typeIndex >= rawBytes.size || nextIndex > rawBytes.size) break
        val type = rawBytes[typeIndex].toInt() and 0xff
        val value = rawBytes.copyOfRange(typeIndex + 1, nextIndex)
        out += type to value
        i = nextIndex
    }
    return out
}

@JvmName("hexStringOf")
internal fun hexString(bytes: ByteArray): String = bytes.hexString()

@JvmName("safeAddressTypeOf")
internal fun safeAddressType(device: BluetoothDevice): Int? = device.safeAddressType()
