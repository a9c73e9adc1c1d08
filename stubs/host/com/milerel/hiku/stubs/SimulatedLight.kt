// Stand-in for the light itself (tests and the start only): a plain simulated BLE light over
// Robolectric's Bluetooth shadows, speaking the protocol of the app's ble/ code. It advertises
// its serial and battery, accepts connectGatt, offers FFF0 / 180A / the OTA service, applies the
// app's commands to its own state and answers with state packets (the 49-byte one with its settings
// on connect and after each settings write), brake acks and the bootloader's
// OTA replies. Everything runs on the main looper; tests advance it with ShadowLooper.idleFor.
@file:Suppress("DEPRECATION")

package com.milerel.hiku.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SimulatedLight(
    val serial: String,
    var battery: Int = 80,
    var firmware: String = "26.1.0",
    val address: String = "D0:" + "%08X".format(serial.hashCode()).chunked(2).joinToString(":") + ":01",
    var name: String = "myHome Light",
) {
    // Light state, as the 22-byte state packet reports it.
    var mode = 1; var speed = 10; var brightness = 255; var length = 50
    var red = 255; var green = 0; var blue = 0; var direction = 0
    var power = 1; var ledCount = 60; var channelMap = intArrayOf(0, 1, 2)
    var favIdx = 0; var favCycling = 0; var allRepeat = 1
    var hazard = false; var fall = false; var brake = true; var charging = false
    var gyroThreshold = 1200; var gyroConfirm = 3; var gyroHoldMs = 2000
    var sleepMin = 0; var stillThreshold = 0; var wakeThreshold = 0; var wakeConfirm = 0; var autoOffMin = 0
    var debug = false
    // Mount calibration: direction code, and the state it reports (0 none, 1 measuring, 2 awaiting a push, 3 done).
    var mountDir = 0; var mountCalib = 0
    /** The LED output shown alone during a colour calibration, or null. */
    var calibrationOutput: Int? = null
    var colours = listOf(Triple(255, 0, 0))
    var favourites = listOf<ByteArray>()

    // Test knobs: signal strength, brake acks on/off, an error status for the bootloader's
    // PARTITION_INFO reply, and the version the light runs after an OTA (default: patch + 1).
    var rssi = -55
    var ackBrake = true
    var otaErrorStatus: Int? = null
    var nextFirmware: String? = null

    /** Every write to FFF5, in order. */
    val commands = mutableListOf<ByteArray>()
    /** The FFF8 audio frames written to the light: [vol, bass, mid, treble, sensitivity]. */
    val audioFrames = java.util.Collections.synchronizedList(mutableListOf<ByteArray>())
    /** The partitions taken in the last OTA, joined. */
    var image = ByteArray(0); private set
    var bootloader = false; private set
    val connected get() = links.any { it.alive }

    private val main = Handler(Looper.getMainLooper())
    private val adapter = (RuntimeEnvironment.getApplication()
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val links = mutableListOf<Link>()
    private var inRange = false
    private var booting = false
    private val flash = ByteArrayOutputStream()
    private val part = ByteArrayOutputStream()
    private var partSize = 0
    private var partCrc = 0

    private val advertiser = object : Runnable {
        override fun run() {
            advertiseOnce()
            main.postDelayed(this, AD_INTERVAL_MS)
        }
    }

    /** Comes into range: advertises every 500 ms while no central is connected, and takes connections. */
    fun advertise(): SimulatedLight {
        inRange = true
        for (d in listOf(device, adapter.getRemoteLeDevice(address, BluetoothDevice.ADDRESS_TYPE_RANDOM))) {
            shadowOf(d).setGattConnectionInterceptor { onNewGatt(it) }
        }
        setNames()
        main.removeCallbacks(advertiser)
        main.post(advertiser)
        return this
    }

    /** Goes out of range: links drop, advertising stops. */
    fun stop() {
        inRange = false
        main.removeCallbacks(advertiser)
        dropLinks()
    }

    fun statePacket(): ByteArray {
        val v = (firmware.split('.').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)).take(3)
        val flags = (if (hazard) 1 else 0) or (if (fall) 2 else 0) or (mountCalib shl 5) or (if (brake) 0x80 else 0)
        return listOf(
            mode, speed, brightness, length, red, green, blue, direction, power,
            ledCount shr 8, ledCount, channelMap[0], channelMap[1], channelMap[2],
            if (mode == 239) allRepeat else favIdx, favCycling, flags,
            v[0], v[1], v[2], battery, if (charging) 1 else 0,
        ).map { it.toByte() }.toByteArray()
    }

    // The long (49-byte) state packet with the light's own settings: bytes 0-16 as above but 14 sleep minutes and
    // 15 fall, then 17-21 the gyro (mount) settings and 44-48 the still and wake thresholds and the wake count.
    private fun settingsPacket(): ByteArray = statePacket().copyOf(49).also { p ->
        listOf(14 to sleepMin, 15 to (if (fall) 1 else 0), 17 to (gyroThreshold shr 8), 18 to gyroThreshold, 19 to gyroConfirm,
            20 to (gyroHoldMs shr 8), 21 to gyroHoldMs, 44 to (stillThreshold shr 8), 45 to stillThreshold,
            46 to (wakeThreshold shr 8), 47 to wakeThreshold, 48 to wakeConfirm).forEach { (i, v) -> p[i] = v.toByte() }
    }

    // ── Advertising ──────────────────────────────────────────────────────────

    private fun advertiseOnce() {
        if (!inRange || booting || connected) return
        val scanner = adapter.bluetoothLeScanner ?: return
        val callbacks = shadowOf(scanner).scanCallbacks
        if (callbacks.isEmpty()) return
        val record = ScanRecord.parseFromBytes(advertisement())
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    // Flags, complete local name, manufacturer data 0x0504: serial, connect address, bit0 address
    // known, battery.
    private fun advertisement(): ByteArray {
        val nameBytes = advertisedName().toByteArray()
        val mac = address.split(':').map { it.toInt(16).toByte() }.toByteArray()
        val payload = serial.toByteArray(Charsets.US_ASCII) + mac + byteArrayOf(1, battery.toByte())
        return byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), 0x04, 0x05) + payload
    }

    private fun advertisedName() = if (bootloader) "myHome-OTA" else name

    private fun setNames() {
        for (d in listOf(device, adapter.getRemoteLeDevice(address, BluetoothDevice.ADDRESS_TYPE_RANDOM))) {
            shadowOf(d).setName(advertisedName())
        }
    }

    // ── Links ────────────────────────────────────────────────────────────────

    private fun onNewGatt(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val link = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(link)
        shadow.setRssi(rssi)
        for (svc in services()) {
            shadow.addDiscoverableService(svc)
            svc.characteristics.filter { it.properties and PROPERTY_NOTIFY != 0 }
                .forEach { shadow.allowCharacteristicNotification(it) }
        }
        links += link
        connectWhenAdvertising(link)
    }

    // A pending connect completes once the light is in range and booted, until the app closes it.
    private fun connectWhenAdvertising(link: Link) {
        main.postDelayed({
            val shadow = shadowOf(link.gatt)
            when {
                shadow.isClosed || link !in links -> {}
                inRange && !booting -> { link.up = true; shadow.notifyConnection(address) }
                else -> connectWhenAdvertising(link)
            }
        }, CONNECT_MS)
    }

    private fun dropLinks() {
        for (link in links) {
            shadowOf(link.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED)
            if (link.up) shadowOf(link.gatt).notifyDisconnection(address)
            link.up = false
        }
        links.clear()
    }

    // Takes the shadow's synchronous callbacks and hands them to the app's callback through the
    // main looper, as the stack does; applies writes after their completion.
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        var up = false
        val subscribed = mutableSetOf<UUID>()
        val alive get() = up && !shadowOf(gatt).isClosed

        private fun toApp(block: BluetoothGattCallback.() -> Unit) { main.post { app.block() } }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) up = false
            toApp { onConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = toApp { onServicesDiscovered(g, status) }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = toApp { onMtuChanged(g, minOf(mtu, MAX_MTU), status) }

        override fun onReadRemoteRssi(g: BluetoothGatt, r: Int, status: Int) {
            if (alive) toApp { onReadRemoteRssi(g, rssi, status) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (!alive) return
            val uuid = d.characteristic.uuid
            if ((d.value?.firstOrNull()?.toInt() ?: 0) != 0) subscribed += uuid else subscribed -= uuid
            toApp { onDescriptorWrite(g, d, status) }
            // Once the app listens for state, the light reports its settings.
            if (uuid == STATUS && uuid in subscribed) send(STATUS, settingsPacket())
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            if (!alive) return
            val value = ch.value?.copyOf() ?: ByteArray(0)
            toApp { onCharacteristicWrite(g, ch, status) }
            main.post { onWrite(ch.uuid, value) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (!alive) return
            val v = valueOf(ch.uuid) ?: value
            ch.value = v
            toApp { onCharacteristicRead(g, ch, v, status) }
        }

        fun notify(uuid: UUID, value: ByteArray) {
            if (!alive || uuid !in subscribed) return
            val ch = gatt.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return
            ch.value = value
            app.onCharacteristicChanged(gatt, ch, value.copyOf())
        }
    }

    private fun send(uuid: UUID, value: ByteArray) {
        main.postDelayed({ links.toList().forEach { it.notify(uuid, value) } }, REPLY_MS)
    }

    private fun sendState() = send(STATUS, statePacket())

    /** The rider pushes the bike forward: a light awaiting the push is calibrated. */
    fun push() {
        if (mountCalib == 2) { mountCalib = 3; sendState() }
    }

    // ── GATT database ────────────────────────────────────────────────────────

    private fun services(): List<BluetoothGattService> {
        val wnr = PROPERTY_WRITE_NO_RESPONSE
        val ota = if (bootloader) {
            service(OTA_SVC, OTA_CMD to (PROPERTY_WRITE or wnr), OTA_RSP to PROPERTY_NOTIFY, OTA_DATA to wnr)
        } else {
            service(OTA_SVC, OTA_CMD to (PROPERTY_WRITE or wnr), OTA_RSP to PROPERTY_NOTIFY)
        }
        if (bootloader) return listOf(ota)
        return listOf(
            service(SERVICE, COMMAND to (wnr or PROPERTY_NOTIFY or PROPERTY_READ),
                STATUS to (wnr or PROPERTY_NOTIFY or PROPERTY_READ), AUDIO to wnr),
            service(DIS, FIRMWARE_REV to PROPERTY_READ, SERIAL to PROPERTY_READ,
                MANUFACTURER to PROPERTY_READ, MODEL to PROPERTY_READ),
            ota,
        )
    }

    private fun service(uuid: UUID, vararg chars: Pair<UUID, Int>) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for ((u, props) in chars) {
                val ch = BluetoothGattCharacteristic(u, props,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
                if (props and PROPERTY_NOTIFY != 0) {
                    ch.addDescriptor(BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                }
                // The shadow answers a read only when the characteristic holds a value.
                ch.value = valueOf(u) ?: byteArrayOf(0)
                addCharacteristic(ch)
            }
        }

    private fun valueOf(uuid: UUID): ByteArray? = when (uuid) {
        COMMAND, STATUS -> statePacket()
        FIRMWARE_REV -> firmware.toByteArray()
        SERIAL -> serial.toByteArray()
        MANUFACTURER -> "myHome Labs".toByteArray()
        MODEL -> serial.take(3).toByteArray()
        else -> null
    }

    // ── Commands ─────────────────────────────────────────────────────────────

    private fun onWrite(uuid: UUID, value: ByteArray) {
        val u = value.map { it.toInt() and 0xFF }
        when (uuid) {
            STATUS -> if (u == listOf(0)) sendState()
            COMMAND -> {
                commands += value
                if (apply(value, u)) sendState()
                // After a settings write (F1, F3) it also reports its settings.
                if (u.firstOrNull() == 0xF1 || u.firstOrNull() == 0xF3) send(STATUS, settingsPacket())
            }
            OTA_CMD -> otaCommand(u)
            OTA_DATA -> otaData(value)
            AUDIO -> audioFrames += value
        }
    }

    // Applies one FFF5 command; true when the light reports its state afterwards.
    private fun apply(c: ByteArray, u: List<Int>): Boolean {
        if (u.isEmpty()) return false
        when (u[0]) {
            0xEF -> if (u.size >= 6) {
                mode = 239; allRepeat = u[1]; brightness = u[2]; length = u[3]; direction = u[4]; speed = u[5]
            }
            0xF0 -> if (u.size >= 2) {
                name = String(c, 2, minOf(u[1], c.size - 2), Charsets.UTF_8)
                setNames()
            }
            // Extended config: sleep minutes, fall, still and wake thresholds, wake count, auto-off,
            // brake at 9; with a two-byte token after it, the change is acked.
            0xF1 -> if (u.size >= 6) {
                gyroThreshold = (u[1] shl 8) or u[2]; gyroConfirm = u[3]; gyroHoldMs = (u[4] shl 8) or u[5]
                // With a direction and command 1 or 2: measures at rest for a second, then is done or awaits a push.
                if (u.size >= 8 && u[7] in 1..2) {
                    mountDir = u[6]; mountCalib = 1
                    main.postDelayed({ mountCalib = if (u[7] == 2) 2 else 3; sendState() }, 1_000)
                }
            }
            0xF3 -> if (u.size >= 10) {
                sleepMin = u[1]; stillThreshold = (u[3] shl 8) or u[4]; wakeThreshold = (u[5] shl 8) or u[6]
                wakeConfirm = u[7]; autoOffMin = u[8]
                fall = u[2] != 0
                brake = u[9] != 0
                if (u.size >= 12 && ackBrake) {
                    send(STATUS, byteArrayOf(0xF3.toByte(), 0xAC.toByte(), if (brake) 1 else 0, c[10], c[11]))
                }
            }
            0xF4 -> hazard = u.getOrNull(1) == 1
            0xF5 -> if (u.size >= 2) {
                colours = (0 until minOf(u[1], (u.size - 2) / 3)).map { Triple(u[2 + it * 3], u[3 + it * 3], u[4 + it * 3]) }
                colours.firstOrNull()?.let { (r, g, b) -> red = r; green = g; blue = b }
            }
            0xF6 -> { reboot(toBootloader = false); return false }
            // Debug notifications: on, the light reports its info [FB 00 serial(8) mac(6) ...] and one record [FB 01 ...].
            0xF9 -> {
                debug = u.getOrNull(1) == 1
                if (debug) {
                    send(STATUS, byteArrayOf(0xFB.toByte(), 0) + serial.toByteArray().copyOf(8) + ByteArray(6) { it.toByte() } + ByteArray(3) + byteArrayOf(26, 1, 0))
                    send(STATUS, byteArrayOf(0xFB.toByte(), 1, 1, 0xC4.toByte()) + ByteArray(18))
                }
                return false
            }
            0xFB -> favourite(u)
            0xFC -> if (u.size >= 9) setMode(u.drop(1))
            0xFD -> power = if (power == 1) 0 else 1
            0xFE -> if (u.size >= 3) ledCount = (u[1] shl 8) or u[2]
            0xFF -> if (u.size >= 5 && u[1] == 1) {
                channelMap = intArrayOf(u[2], u[3], u[4]); calibrationOutput = null
            } else if (u.size >= 2 && u[1] >= 2) calibrationOutput = u[1] - 2
            in 0 until 0xEF -> if (u.size >= 8) setMode(u) else return false
            else -> return false
        }
        return true
    }

    private fun setMode(u: List<Int>) {
        mode = u[0]; speed = u[1]; brightness = u[2]; length = u[3]
        red = u[4]; green = u[5]; blue = u[6]; direction = u[7]
        power = 1
    }

    // Favourites: [FB 07 count] + 30-byte entries, [FB 09 start], [FB 03 jump], [FB 01] stop.
    private fun favourite(u: List<Int>) {
        when (u.getOrNull(1)) {
            0x07 -> favourites = u.drop(3).chunked(30).take(u.getOrElse(2) { 0 })
                .filter { it.size >= 8 }.map { e -> e.map { it.toByte() }.toByteArray() }
            0x09, 0x03 -> favourites.getOrNull(u.getOrElse(2) { 0 })?.let { entry ->
                favIdx = u[2]
                favCycling = 1
                setMode(entry.map { it.toInt() and 0xFF })
            }
            0x01, 0x02 -> favCycling = 0
        }
    }

    // ── Reboots and OTA ──────────────────────────────────────────────────────

    // Drops every link, then advertises again after the boot time; leaving the bootloader the
    // light runs the new version.
    private fun reboot(toBootloader: Boolean) {
        main.postDelayed({
            dropLinks()
            booting = true
            if (bootloader && !toBootloader) firmware = nextFirmware ?: firmware.split('.').let { v ->
                (v.take(2) + ((v.getOrNull(2)?.toIntOrNull() ?: 0) + 1).toString()).joinToString(".")
            }
            bootloader = toBootloader
            setNames()
            main.postDelayed({ booting = false }, BOOT_MS)
        }, DROP_MS)
    }

    private fun otaReply(status: Int, code: Int) = send(OTA_RSP, byteArrayOf(status.toByte(), code.toByte()))

    private fun otaCommand(u: List<Int>) {
        if (!bootloader) {
            if (u == listOf(0x01, 0x02)) reboot(toBootloader = true)
            return
        }
        when (u.getOrNull(0)) {
            0x01 -> { flash.reset(); partSize = 0; otaReply(0, 0x81) }
            0x02 -> if (u.size >= 18) {
                partSize = u32(u, 10)
                partCrc = u32(u, 14)
                part.reset()
                otaReply(otaErrorStatus ?: 0, 0x84)
            }
            0x04 -> { image = flash.toByteArray(); reboot(toBootloader = false) }
        }
    }

    private fun otaData(c: ByteArray) {
        if (!bootloader || partSize <= 0) return
        part.write(c, 0, minOf(c.size, partSize - part.size()))
        if (part.size() < partSize) return
        val ok = crc16(part.toByteArray()) == partCrc
        if (ok) flash.write(part.toByteArray())
        partSize = 0
        otaReply(if (ok) 0 else 0x69, 0x85)
    }

    private fun u32(u: List<Int>, at: Int) = u[at] or (u[at + 1] shl 8) or (u[at + 2] shl 16) or (u[at + 3] shl 24)

    // CRC-16/ARC, initial value 0.
    private fun crc16(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return crc
    }

    private companion object {
        const val AD_INTERVAL_MS = 500L
        const val CONNECT_MS = 50L
        const val REPLY_MS = 20L
        const val DROP_MS = 100L
        const val BOOT_MS = 1000L
        const val MAX_MTU = 247

        fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")
        val SERVICE = uuid("FFF0"); val COMMAND = uuid("FFF5"); val STATUS = uuid("FFF7"); val AUDIO = uuid("FFF8")
        val DIS = uuid("180A"); val FIRMWARE_REV = uuid("2A26"); val SERIAL = uuid("2A25")
        val MANUFACTURER = uuid("2A29"); val MODEL = uuid("2A24"); val CCCD = uuid("2902")
        val OTA_SVC: UUID = UUID.fromString("5833FF01-9B8B-5191-6142-22A4536EF123")
        val OTA_CMD: UUID = UUID.fromString("5833FF02-9B8B-5191-6142-22A4536EF123")
        val OTA_RSP: UUID = UUID.fromString("5833FF03-9B8B-5191-6142-22A4536EF123")
        val OTA_DATA: UUID = UUID.fromString("5833FF04-9B8B-5191-6142-22A4536EF123")
    }
}
