package com.milerel.hiku.app.ble

import java.util.UUID

/**
 * OTA GATT identifiers:
 *   - OTA data service: 5833FF01
 *   - OTA command char: 5833FF02
 *   - OTA response char: 5833FF03
 *   - OTA data char: 5833FF04
 */

private val OTA_SVC_UUID: UUID = UUID.fromString("5833FF01-9B8B-5191-6142-22A4536EF123")
/**
 * These share the service UUID's suffix and differ only in the first group.
 */
private val OTA_CMD_UUID: UUID = UUID.fromString("5833FF02-9B8B-5191-6142-22A4536EF123")
private val OTA_RESP_UUID: UUID = UUID.fromString("5833FF03-9B8B-5191-6142-22A4536EF123")
private val OTA_DATA_UUID: UUID = UUID.fromString("5833FF04-9B8B-5191-6142-22A4536EF123")
/**
 * This is the standard Client Characteristic Configuration Descriptor, written to enable
 * notifications.
 */
private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

// OTA commands
private const val OTA_CMD_START_OTA: Byte = 0x01
private const val OTA_CMD_PARTITION_INFO: Byte = 0x02
private const val OTA_CMD_REBOOT: Byte = 0x04

// Response commands
private const val OTA_RSP_START_OTA: Byte = 0x81.toByte()
private const val OTA_RSP_PARTITION_INFO: Byte = 0x84.toByte()
private const val OTA_RSP_BLOCK_BURST: Byte = 0x87.toByte()
private const val OTA_RSP_BLOCK_COMPLETE: Byte = 0x88.toByte()
private const val OTA_RSP_PARTITION_COMPLETE: Byte = 0x85.toByte()
private const val OTA_RSP_OTA_COMPLETE: Byte = 0x83.toByte()

// App-layer OTA protocol ops
private const val OTAAPP_CMD_START_OTA: Byte = 0x01
private const val OTA_MODE_OTA: Byte = 0x02

/** Minimum time between consecutive OTA data writes (ms). */
private const val DATA_WRITE_INTERVAL_MS: Long = 10

/** Maximum number of Phase 2 connection retry attempts. */
private const val MAX_PHASE2_CONNECT_ATTEMPTS: Int = 3
