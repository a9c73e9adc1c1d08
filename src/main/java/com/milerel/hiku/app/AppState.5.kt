package com.milerel.hiku.app

import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.milerel.hiku.app.audio.MusicTrack
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Shared app state. UI-facing values live in Compose state holders so reads trigger recomposition.
 * Per-device firmware install state is persisted in the "fw_state" SharedPreferences under keys
 * such as "fwstate_<serial>_channel".
 */
class AppState(application: Application) : AndroidViewModel(application) {

    val isShipping: Boolean
        get() {
            // A value from the loaded profile wins over the token claim.
            userProfile?.isShipping?.let { return it }
            val token = authToken ?: return false
            return try {
                val parts = token.split(".")
                // The claims are the middle of the three dot-separated segments. Any other shape
                // is treated as not shipping.
                if (parts.size != 3) return false
                // JWTs use base64url. Mapping '-' and '_' back to '+' and '/' and restoring the
                // stripped '=' padding lets Base64.DEFAULT decode it. For example, a 22-char
                // payload gets (4 - 2) % 4 = 2 '=' and a 24-char one gets 0.
                val payload = parts[1].replace("-", "+").replace("_", "/")
                val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
                val json = String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
                // A missing claim reads as 0, so only an explicit 1 counts.
                org.json.JSONObject(json).optInt("is_shipping", 0) == 1
            } catch (e: Exception) { false }
        }

    // Test-accessory flag. Prefers the value in UserProfile; falls back to decoding is_test from the JWT.
    val isTest: Boolean
        get() {
            userProfile?.isTest?.let { return it }
            val token = authToken ?: return false
            return try {
                val parts = token.split(".")
                if (parts.size != 3) return false
                val payload = parts[1].replace("-", "+").replace("_", "/")
                val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
                val json = String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
                org.json.JSONObject(json).optInt("is_test", 0) == 1
            } catch (e: Exception) { false }
        }
    private val firmwareUpdateInfoState = mutableStateOf<ApiService.FirmwareInfo?>(null)
    var firmwareUpdateInfo: ApiService.FirmwareInfo?
        get() = firmwareUpdateInfoState.value
        set(value) { firmwareUpdateInfoState.value = value }

    private val testFirmwareInfoState = mutableStateOf<ApiService.FirmwareInfo?>(null)
    var testFirmwareInfo: ApiService.FirmwareInfo?
        get() = testFirmwareInfoState.value
        set(value) { testFirmwareInfoState.value = value }

    var hasFirmwareUpdate by mutableStateOf(false)
    var firmwareUpdateDeviceId by mutableStateOf<String?>(null)
    var isCheckingFirmware by mutableStateOf(false)

    private fun fwStatePrefix(deviceId: String): String {
        // Key by the device serial when the device is known, else by the given id.
        val sn = devices.find { it.id == deviceId || it.serialNumber == deviceId }?.serialNumber ?: deviceId
        return "fwstate_${sn}_"
    }
    private fun fwPrefs() = getApplication<Application>()
        .getSharedPreferences("fw_state", Context.MODE_PRIVATE)

    fun installedChannel(deviceId: String): ApiService.FirmwareChannel {
        val p = fwPrefs()
        val key = fwStatePrefix(deviceId) + "channel"
        val raw = p.getString(key, null)
        // An absent or unrecognised stored value reads as PRODUCTION.
        return ApiService.FirmwareChannel.entries.firstOrNull { it.raw == raw }
            ?: ApiService.FirmwareChannel.PRODUCTION
    }

    /**
     * -1 when nothing is recorded, so any beta seq of 0 or more compares as newer.
     */
    fun installedBetaSeq(deviceId: String): Int =
        fwPrefs().getInt(fwStatePrefix(deviceId) + "betaseq", -1)

    // True once any firmware state (restore or a local install) has been recorded for this device.
    fun hasLocalFirmwareState(deviceId: String): Boolean =
        fwPrefs().contains(fwStatePrefix(deviceId) + "channel")

    // Epoch (seconds) of the last firmware install/restore recorded locally; 0 = unknown.
    fun localFirmwareStateAt(deviceId: String): Long =
        fwPrefs().getLong(fwStatePrefix(deviceId) + "at", 0L)

    // Parses a "yyyy-MM-dd HH:mm:ss" time in Asia/Shanghai to epoch seconds so it can be compared
    // with localFirmwareStateAt on the same scale. 0 if absent/unparseable.
    fun chinaTimeEpoch(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe.
            val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            f.timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
            (f.parse(raw)?.time ?: return 0L) / 1000
        } catch (e: Exception) { 0L }
    }

    fun recordInstalledFirmware(deviceId: String, channel: ApiService.FirmwareChannel, betaSeq: Int) {
        val prefix = fwStatePrefix(deviceId)
        // Stamp the install time.
        fwPrefs().edit()
            .putLong(prefix + "at", System.currentTimeMillis() / 1000)
            .putString(prefix + "channel", channel.raw)
            .also {
            // hasbeta is only ever set here, never cleared. After moving back to production,
            // betaseq is removed but hasInstalledBeta stays true.
            if (channel == ApiService.FirmwareChannel.TEST) {
                it.putInt(prefix + "betaseq", betaSeq)
                it.putBoolean(prefix + "hasbeta", true)
            } else it.remove(prefix + "betaseq")
        }.apply()
    }

    // True if this device has ever installed a Test/beta build.
    fun hasInstalledBeta(deviceId: String): Boolean =
        fwPrefs().getBoolean(fwStatePrefix(deviceId) + "hasbeta", false)

    // Mirror the server's firmware state into the local store. A positive betaSeq means the device
    // is on the Test channel; otherwise it is on production and hasEverInstalledBeta is kept as is.
    fun restoreFirmwareStateFromServer(
        deviceId: String,
        betaSeq: Int?,
        hasEverInstalledBeta: Boolean = false,
        updatedAt: String? = null,
    ) {
        val prefix = fwStatePrefix(deviceId)
        // Gives 0 when updatedAt is missing or unparseable, which selects the current time below.
        val serverAt = chinaTimeEpoch(updatedAt)
        fwPrefs().edit().apply {
            // Use the server's time when it sent one, else now.
            putLong(prefix + "at", if (serverAt > 0) serverAt else System.currentTimeMillis() / 1000)
            // A null or non-positive seq means production.
            if (betaSeq != null && betaSeq > 0) {
                putString(prefix + "channel", ApiService.FirmwareChannel.TEST.raw)
                putInt(prefix + "betaseq", betaSeq)
                putBoolean(prefix + "hasbeta", true)
            } else {
                putString(prefix + "channel", ApiService.FirmwareChannel.PRODUCTION.raw)
                putBoolean(prefix + "hasbeta", hasEverInstalledBeta)
                remove(prefix + "betaseq")
            }
        }.apply()
    }

    // Installed firmware version, looked up by the given id and then by the device serial.
    // Empty when neither has a version stored.
    private fun installedVersionOf(deviceId: String): String {
        val ble = devices.find { it.id == deviceId || it.serialNumber == deviceId || it.bleUuid == deviceId }
        // distinct avoids loading the same params twice when the id already is the serial.
        return listOfNotNull(deviceId, ble?.serialNumber?.takeIf { it.isNotBlank() })
            .distinct()
            .mapNotNull { key -> loadDeviceParams(key).firmwareVersion.takeIf { it.isNotEmpty() } }
            .firstOrNull() ?: ""
    }

    // Whether the offered firmware should be presented as an update for this device.
    fun isFirmwareUpgrade(info: ApiService.FirmwareInfo, deviceId: String): Boolean {
        val installed = installedVersionOf(deviceId)
        // No installed-version baseline: offer only for an admin.
        if (installed.isEmpty()) return isAdmin
        // For example, offering "1.3" against an installed "1.2.9" gives 1.
        val cmp = compareFirmwareVersions(info.version, installed)
        if (cmp < 0) {
            // An older build is offered only as a production build to a device on the Test channel.
            return installedChannel(deviceId) == ApiService.FirmwareChannel.TEST && !info.isBeta
        }
        if (cmp > 0) return true
        if (info.isBeta) {
            if (installedChannel(deviceId) != ApiService.FirmwareChannel.TEST) return true
            // Admins are offered an equal or newer beta seq (>=); others only a strictly newer one (>).
            val cmp2 = info.betaSeq.compareTo(installedBetaSeq(deviceId))
            // An admin may reinstall the same beta seq. Others need a higher one.
            return if (isAdmin) cmp2 >= 0 else cmp2 > 0
        }
        // Same version, production build: offered to a device on the Test channel, else only to an admin.
        if (installedChannel(deviceId) == ApiService.FirmwareChannel.TEST) return true
        return isAdmin
    }

    // True ONLY when the server's offer is STRICTLY NEWER than what's on the accessory (a real
    // upgrade) — never a same-version rollback. An unknown baseline counts as newer.
    fun isFirmwareStrictlyNewer(info: ApiService.FirmwareInfo, deviceId: String): Boolean {
        val installed = installedVersionOf(deviceId)
        if (installed.isEmpty()) return true
        val cmp = compareFirmwareVersions(info.version, installed)
        // A differing version decides on its own. The channel and seq only matter at equal
        // versions.
        if (cmp != 0) return cmp > 0
        // Same version: beta is a genuine "newer" only off the production build, or to a strictly
        // newer beta seq while on test. Production at the same version → never a strict upgrade.
        if (!info.isBeta) return false
        if (installedChannel(deviceId) != ApiService.FirmwareChannel.TEST) return true
        return info.betaSeq > installedBetaSeq(deviceId)
    }

    // True when a production build is offered to a device on the Test channel whose installed
    // version is known.
    fun isRevertToProduction(info: ApiService.FirmwareInfo, deviceId: String): Boolean {
        if (info.isBeta) return false
        if (installedChannel(deviceId) != ApiService.FirmwareChannel.TEST) return false
        // Requires a real installed version (never an empty baseline).
        return installedVersionOf(deviceId).isNotEmpty()
    }

    // Numeric version parts: a leading v/V and any "-beta" suffix are dropped, the rest is split
    // on '.', and parts that are not numbers count as 0.
    private fun compareFirmwareVersionsParts(v: String): List<Int> {
        val trimmed = v.trim().trimStart('v', 'V')
        // For example, "v1.2-beta.3" becomes [1, 2], which compares equal to "1.2.0" because
        // missing parts count as 0. The beta sequence is compared separately.
        val base = trimmed.split("-beta.", "-beta")[0]
        return base.split(".").map { it.toIntOrNull() ?: 0 }
    }

    fun compareFirmwareVersions(v1: String, v2: String): Int {
        val p1 = compareFirmwareVersionsParts(v1)
        val p2 = compareFirmwareVersionsParts(v2)
        val maxLen = maxOf(p1.size, p2.size)
        for (i in 0 until maxLen) {
            val a = p1.getOrElse(i) { 0 }
            val b = p2.getOrElse(i) { 0 }
            if (a > b) return 1
            if (a < b) return -1
        }
        return 0
    }

    // Copies the mp3s bundled in assets/music into filesDir/music and adds every one that is not
    // yet a built-in track of the library to the front of the library.
    suspend fun mergeBuiltInTracks() {
        val app = getApplication<Application>()
        val dir = File(app.filesDir, "music")
        // The directory must exist before copying into it.
        dir.mkdirs()
        val names = try {
            // A null listing is treated as no assets.
            app.assets.list("music") ?: emptyArray<String>()
        } catch (e: Exception) { emptyArray<String>() }
        val newTracks = mutableListOf<MusicTrack>()
        for (name in names) {
            if (!name.endsWith(".mp3")) continue
            // Built-in track filenames are absolute paths, so an entry matches when its path ends
            // with the asset name.
            if (musicLibrary.any { it.isBuiltIn && it.filename.endsWith(name) }) continue
            val dest = File(dir, name)
            // A previously copied file is reused rather than recopied.
            if (!dest.exists()) {
                try {
                    app.assets.open("music/$name").use { input ->
                        FileOutputStream(dest).use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) { continue }
            }
            val duration = try {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(dest.absolutePath)
                // Duration is in milliseconds. It stays 0 when the file has no readable duration.
                val d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                retriever.release()
                d
            } catch (e: Exception) { 0L }
            newTracks.add(
                MusicTrack(
                    name = name.substringBeforeLast("."),
                    filename = dest.absolutePath,
                    duration = duration,
                    isBuiltIn = true,
                )
            )
        }
        if (newTracks.isNotEmpty()) {
            // musicLibrary is snapshot state, so it is mutated on Main. Index 0 puts the bundled
            // tracks ahead of existing entries.
            withContext(Dispatchers.Main) { musicLibrary.addAll(0, newTracks) }
        }
    }

    val devices = mutableStateListOf<DeviceModel>()
    val musicLibrary = mutableStateListOf<MusicTrack>()

    // LED count presets (name to length) used by the layout page.
    private val ledLengthPresetsState = mutableStateOf<List<Pair<String, Int>>>(emptyList())
    var ledLengthPresets: List<Pair<String, Int>>
        get() = ledLengthPresetsState.value
        set(value) { ledLengthPresetsState.value = value }
}
