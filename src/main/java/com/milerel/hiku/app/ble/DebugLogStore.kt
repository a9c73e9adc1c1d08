/*
 * Keeps a bounded, Compose-observable in-memory log of sensor records, system messages and brake
 * diagnostics for the selected device, and exports them as text or JSON. append adds a record and
 * remembers it with its capture object, and attachBrakeDiagnostic then tries to merge a diagnostic
 * into that remembered record, or files it as unpaired. setDevice resets per-device state, while
 * system logs persist across devices and are filtered by device only at export time. The disk
 * helpers store nothing, so no data survives a process restart.
 */
package com.milerel.hiku.app.ble

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Central debug log store for all sensor data + system events.
 */
object DebugLogStore {

    /**
     * Both caps trim from the front, so the oldest entries drop first; the record cap also bounds
     * the unpaired diagnostics.
     */
    private const val maxRecords = 1_000
    private const val maxSystemLogs = 200

    val records = mutableStateListOf<DebugRecord>()
    val unpairedBrakeDiagnostics = mutableStateListOf<BrakeDiagnostic>()
    /**
     * Last appended record paired with the object it was captured with; it is the only record a
     * diagnostic can attach to.
     */
    private var lastDebugFrame: PendingFrame? = null

    var deviceInfo by mutableStateOf<DebugDeviceInfo?>(null)
    /**
     * The var above already compiles to a JVM setter with this name and signature, so JvmName
     * renames this method to avoid the clash.
     */
    @JvmName("updateDeviceInfo") fun setDeviceInfo(info: DebugDeviceInfo?) { deviceInfo = info }
    val systemLogs: SnapshotStateList<BbLineEntry> = mutableStateListOf()
    private var deviceId = ""
    private var file: File? = null

    /** Switch to a different device and reset its state. */
    fun setDevice(id: String) {
        // Selecting the same id again is a no-op, so the current records are kept.
        if (id == deviceId) return
        deviceId = id
        // Clear all state when switching devices
        deviceInfo = null
        lastDebugFrame = null
        unpairedBrakeDiagnostics.clear()
        // loadFromDisk only clears records, so the new device starts empty; systemLogs are left
        // untouched.
        loadFromDisk()
    }

    fun sysLog(msg: String, deviceId: String = "") {
        systemLogs += BbLineEntry(System.currentTimeMillis(), msg, deviceId)
        if (systemLogs.size > maxSystemLogs)
            // Example: the 201st entry makes the size 201, and removeRange(0, 1) drops the single
            // oldest entry.
            systemLogs.removeRange(0, systemLogs.size - maxSystemLogs)
    }

    fun clearSystemLogs() { systemLogs.clear() }

    fun append(record: DebugRecord, capture: Any? = null) {
        records += record
        if (records.size > maxRecords)
            records.removeRange(0, records.size - maxRecords)
        // Appending without a capture clears the pending frame, so a later diagnostic cannot pair
        // with an older record.
        lastDebugFrame = capture?.let { PendingFrame(record, it) }
        saveToDisk()
    }

    fun attachBrakeDiagnostic(
        diagnostic: BrakeDiagnostic,
        capture: Any,
    ) {
        val pending = lastDebugFrame
        // Identity search, giving -1 when the pending record has been trimmed away or cleared.
        val recordIndex = pending?.record
            ?.let { record -> records.indexOfLast { it === record } }
            ?: -1
        // All conditions must hold, and the diagnostic must come 0 to 2000 ms after the record:
        // record ts 1000 pairs with diagnostic ts 2500 but not with 900 or 3001.
        val pairedFrame = pending?.takeIf { frame ->
            frame.capture === capture &&
                recordIndex >= 0 &&
                frame.record.deviceId == diagnostic.deviceId &&
                frame.record.seq == diagnostic.sampleSeq &&
                frame.record.uptimeMs == diagnostic.sampleUptimeTicks &&
                diagnostic.ts - frame.record.ts in 0..2000
        }
        if (pairedFrame == null) {
            unpairedBrakeDiagnostics += diagnostic
            if (unpairedBrakeDiagnostics.size > maxRecords) {
                unpairedBrakeDiagnostics.removeRange(
                    0,
                    unpairedBrakeDiagnostics.size - maxRecords,
                )
            }
            return
        }
        val updated = pairedFrame.record.copy(brakeDiagnostic = diagnostic)
        records[recordIndex] = updated
        // The list now holds the copy, so the pending frame must point at it too; otherwise the
        // next identity lookup returns -1 and further diagnostics for this frame become unpaired.
        lastDebugFrame = PendingFrame(updated, capture)
        saveToDisk()
    }

    fun clear() {
        records.clear()
        lastDebugFrame = null
        unpairedBrakeDiagnostics.clear()
        file?.delete()
    }

    // --- File management ---

    private fun getFile(context: Context? = null): File? {
        // Without a device id no file is resolved.
        if (deviceId.isEmpty()) return null
        if (file != null) return file
        try {
            Application::class.java.getDeclaredField("sCurrentActivityThread")
        } catch (_: Exception) {
        }
        return null
    }

    // --- Disk persistence ---

    private fun loadFromDisk() {
        records.clear()
    }

    // No-op: records are kept in memory only.
    private fun saveToDisk() {
    }

    // No-op.
    fun addBbLine(msg: String, devId: String) {}

    // --- Exports ---

    fun allText(): String {
        val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
        // Entries from all three sources are interleaved by timestamp; sortedBy is stable, so
        // equal timestamps keep the order system log, record, unpaired diagnostic.
        return buildList {
            // System logs with an empty device id are global and appear for every device.
            systemLogs
                .filter { it.deviceId == deviceId || it.deviceId.isEmpty() }
                .forEach { add(it.ts to "[${sdf.format(Date(it.ts))}] ${it.msg}") }
            records.forEach {
                add(it.ts to "[${sdf.format(Date(it.ts))}] #${it.seq}  ${it.detailText}")
            }
            unpairedBrakeDiagnostics.forEach {
                add(
                    it.ts to
                        "[${sdf.format(Date(it.ts))}] 未配对诊断（仅导出） ${it.detailText}",
                )
            }
        }.sortedBy { it.first }
            .joinToString("\n") { it.second }
    }

    fun toJsonArray(): JSONArray = JSONArray().apply {
        records.forEach { r ->
            put(JSONObject().apply {
                // Record timestamps are exported as UTC strings with a literal Z, unlike the
                // diagnostic ts below, which stays in epoch milliseconds.
                put("ts", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date(r.ts)))
                put("deviceId", r.deviceId)
                r.brakeDiagnostic?.let { put("brakeDiagnostic", diagnosticJson(it)) }
                put("seq", r.seq); put("proj", r.proj); put("mag", r.mag)
                put("ax", r.ax); put("ay", r.ay); put("az", r.az)
                put("brake", r.brake); put("gyro", r.gyro); put("poseLock", r.poseLock)
                put("trigCnt", r.trigCnt); put("fwdX", r.fwdX); put("fwdY", r.fwdY)
                put("fwdZ", r.fwdZ); put("mountValid", r.mountValid); put("absMag", r.absMag)
                put("thrBle", r.thrBle); put("adcMv", r.adcMv); put("batPct", r.batPct)
                put("charging", r.charging); put("uptimeMs", r.uptimeMs)
            })
        }
    }

    private fun diagnosticJson(d: BrakeDiagnostic) = JSONObject().apply {
        put("deviceId", d.deviceId)
        put("ts", d.ts)
        // Null sequence and tick values become explicit JSON null, so these keys are always
        // present.
        put("sampleSeq", d.sampleSeq ?: JSONObject.NULL)
        put("sampleUptimeTicks", d.sampleUptimeTicks ?: JSONObject.NULL)
        put("flags", d.flags)
        put("norm", d.norm)
        put("reference", d.reference)
        put("longitudinal", d.longitudinal)
        put("vertical", d.vertical)
        put("votes", d.votes)
        put("lastEvent", d.lastEvent)
        put("lastSource", d.lastSource)
        put("lastFlags", d.lastFlags)
        put("lastNorm", d.lastNorm)
        put("lastProj", d.lastProj)
        put("lastVotes", d.lastVotes)
    }

    fun unpairedDiagnosticsJson(): JSONArray = JSONArray().apply {
        unpairedBrakeDiagnostics.forEach { put(diagnosticJson(it)) }
    }

    private data class PendingFrame(
        val record: DebugRecord,
        val capture: Any,
    )
}
