/*
 * Keeps local device data and the cloud account in step through three paths. Mode parameter edits
 * are collected in a keyed map and pushed one by one once writes go quiet for 2 s. LED counts go
 * through a per-user outbox that is stored as JSON in SharedPreferences and announced on a
 * conflated wake channel. Favorite modes use a second per-user outbox with a single sync job per
 * user and token. After login, pullAllOnLogin fetches favorites, the device list and missing
 * per-device params in order, hopping to the main thread before touching AppState.
 */
package com.milerel.hiku.app.sync

import android.content.Context
import android.os.Looper
import android.util.Log
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.DebugLogStore
import com.milerel.hiku.app.device.DeviceAllParams
import com.milerel.hiku.app.device.FavoriteMode
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.getAllDeviceParams
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.network.ApiService
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import org.json.JSONArray
import org.json.JSONObject

/** 云同步 · 后台监听 + 增量推送
 *
 *  工作原理：
 *    1. scheduleSync() 被调用时，将条目记入 pending map + 触发 signal channel
 *    2. 后台协程收到信号后，用 debounce(2s) 合并高频写入
 *    3. debounce 触发后，批量 flush pending
 *    4. pullAllOnLogin() 供登录后一次性拉取全量，不属于后台循环
 *
 *  pending map 以 "deviceId:modeType:modeIndex" 为 key，
 *  相同 key 的多次写入会覆盖为最新值，最终只发一次请求。
 */
object SyncService {

    private const val TAG = "SyncService"
    /**
     * SupervisorJob keeps a failed child from cancelling its siblings or the debounce loop started
     * in init. Work runs on IO unless a launch names another dispatcher.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * One preferences file holds every user's LED outbox, each under the key "u<user>_entries".
     */
    private fun ledPrefs(app: AppState) = app.application.getSharedPreferences(
        "led_count_outbox", Context.MODE_PRIVATE
    )

    /**
     * Holds one outbox per user id, so every later read and persist for that user shares the same
     * instance.
     */
    private val ledOutboxes = mutableMapOf<Int, LedCountOutbox>()
    /**
     * Conflated, so a burst of sends leaves at most one buffered signal, and trySend never
     * suspends the caller.
     */
    internal val ledUploadWake = Channel<Unit>(Channel.CONFLATED)
    internal var ledUploadJob: Job? = null
    internal var ledUploadOwner = 0

    /** Loads the per-user outbox from prefs once and keeps it cached. */
    internal fun ledOutbox(app: AppState, user: Int): LedCountOutbox = ledOutboxes.getOrPut(user) {
        // getOrPut reads preferences only the first time a user is seen. After that, changes live
        // in memory until persistLedOutbox writes them.
        LedCountOutbox().also { f ->
            val raw = ledPrefs(app).getString("u${user}_entries", null)
            // Malformed JSON stops the loop. Entries read before the error are kept, and the
            // partial outbox is still cached.
            try {
                val o = JSONObject(raw ?: "{}"); val keys = o.keys()
                while (keys.hasNext()) {
                    val id = keys.next(); val ledger = o.getJSONObject(id)
                    val count = ledger.getInt("count")
                    // Counts outside 1..65535 are skipped. A record with no flags loads as
                    // revision 1, pending and not deferred.
                    if (count in 1 until 65536) {
                        f.entries[id] = LedCountOutbox.Entry(
                            count, ledger.optLong("revision", 1), ledger.optBoolean("pending", true),
                            ledger.optBoolean("deferred", false)
                        )
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Rewrites the user's whole JSON object from the in-memory entries, so an entry removed from
     * the map disappears from storage. apply() writes asynchronously.
     */
    internal fun persistLedOutbox(app: AppState, user: Int, f: LedCountOutbox) {
        val root = JSONObject()
        f.entries.forEach { (device, e) ->
            root.put(device, JSONObject()
                .put("count", e.count).put("revision", e.revision)
                .put("pending", e.pending).put("deferred", e.deferred))
        }
        ledPrefs(app).edit().putString("u${user}_entries", root.toString()).apply()
    }

    /**
     * Stores a measured LED count locally under all of the device's ids, then queues it in the
     * signed-in user's outbox for upload.
     */
    fun recordLedCount(
        appState: AppState, deviceId: String, count: Int, forceUpload: Boolean = false,
        deferUpload: Boolean = false,
    ) {
        // Uses the same range as loading; 0 or 65536 is dropped silently.
        if (count !in 1 until 65536) return
        // Throws IllegalStateException off the main thread, because this method mutates
        // appState.devices and the outbox cache.
        check(Looper.myLooper() == Looper.getMainLooper())

        // Matches id, serial or BLE UUID case-insensitively, so "ABC" finds a device whose id is
        // "abc".
        val deviceIndex = appState.devices.indexOfFirst {
            it.id.equals(deviceId, true) ||
                it.serialNumber.equals(deviceId, true) ||
                it.bleUuid.equals(deviceId, true)
        }
        // getOrNull turns a miss (index -1) into null.
        val device = appState.devices.getOrNull(deviceIndex)
        // The key is the serial when non-blank, otherwise the device id, otherwise the raw
        // argument. A device with serial "" and id "d7" gives "d7".
        val serial = device?.serialNumber?.takeIf { it.isNotBlank() } ?: device?.id ?: deviceId
        // Once an entry is deferred, only another deferUpload call can overwrite it until
        // flushDeferredLedCount releases it.
        if (!deferUpload && ledOutbox(appState, appState.userId).entries[serial]?.deferred == true) return

        // Save the new count under every known identifier of the device.
        listOfNotNull(serial, device?.id, device?.bleUuid?.takeIf { it.isNotBlank() }, deviceId)
            .distinct().forEach { id ->
                val saved = loadDeviceParams(id)
                // Writes only on change to avoid a save for every identical reading.
                if (saved.ledCount != count) {
                    saved.ledCount = count
                    saveDeviceParams(id, saved)
                }
            }
        device?.takeIf { it.ledCount != count }?.let {
            // Replaces the list element with a copy, then saves AppState.
            appState.devices[deviceIndex] = it.copy(ledCount = count); appState.save()
        }

        val user = appState.userId
        // Signed-out users (id 0 or below) still get the local writes above but no outbox entry.
        if (user > 0) {
            val f = ledOutbox(appState, user)
            val changed = f.record(serial, count, deferUpload)
            // If record reports no change, a forced upload bumps the revision, for example 3 to 4,
            // and marks the entry pending so the same count is sent again. getValue throws if no
            // entry exists for serial.
            if (forceUpload && !changed) {
                val old = f.entries.getValue(serial)
                f.entries[serial] = old.copy(revision = old.revision + 1, pending = true)
            }
            // Persists before waking the uploader, so the stored outbox already holds the new
            // entry.
            if (changed || forceUpload) {
                persistLedOutbox(appState, user, f)
                ledUploadWake.trySend(Unit)
            }
            // Called even when nothing changed, which resumes any pending uploads.
            resumeLedUploads(appState)
        }
    }

    fun flushDeferredLedCount(appState: AppState, deviceId: String, owner: Int = appState.userId) {
        // Only the currently signed-in owner may release its deferred count.
        if (owner <= 0 || owner != appState.userId) return
        // Unlike recordLedCount, matching here is exact and ignores the BLE UUID.
        val device = appState.devices.firstOrNull { it.id == deviceId || it.serialNumber == deviceId }
        val serial = device?.serialNumber?.takeIf { it.isNotBlank() } ?: deviceId
        val f = ledOutbox(appState, owner)
        // Does nothing unless the entry is deferred. Otherwise it releases the entry, persists it
        // and wakes the uploader.
        if (f.entries[serial]?.deferred == true) {
            f.release(serial); persistLedOutbox(appState, owner, f)
            ledUploadWake.trySend(Unit); resumeLedUploads(appState)
        }
    }

    /** Reads the locally known LED count; never talks to the device. */
    internal fun localLedCount(app: AppState, deviceIdentifier: String): Int {
        // Matches exactly on id or serial, without the BLE UUID.
        val device = app.devices.firstOrNull { it.id == deviceIdentifier || it.serialNumber == deviceIdentifier }
        val serial = device?.serialNumber?.takeIf { it.isNotBlank() } ?: deviceIdentifier
        ledOutbox(app, app.userId).entries[serial]?.let { return it.count }
        // Falls back from outbox count to stored params, then the device model, then 48. With no
        // outbox entry and params ledCount 60, the result is 60.
        return getAllDeviceParams()[serial]?.ledCount ?: device?.ledCount ?: 48
    }

    fun resumeLedUploads(appState: AppState, releaseDeferred: Boolean = false) {
        // Main.immediate runs the work at once when the caller is already on the main thread, up
        // to its first suspension.
        scope.launch(Dispatchers.Main.immediate) { resumeLedUploadsWork(appState, releaseDeferred) }
    }

    // ── 待推送条目 ────────────────────────────────────────────────────
    data class SyncEntry(
        val deviceId: String,
        val modeType: String,
        val modeIndex: Int,
        val brightness: Double,
        val speed: Double,
        val ratio: Double,
        val direction: Int,
        val baseDirection: Int,
        val selectedColorIndex: Int,
        val colorHexes: List<Int>,
    )

    /**
     * Guarded by synchronized(pending) in scheduleSync and the flush loop. Keys are
     * "deviceId:modeType:modeIndex".
     */
    internal val pending = mutableMapOf<String, SyncEntry>()
    /**
     * Conflated, so many scheduleSync calls collapse into one pending signal for the debounce.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)

    // ── 收藏模式 outbox ─────────────────────────────────────────────
    private val favoriteOutboxes = mutableMapOf<Int, ControlFavoriteOutbox>()
    /**
     * Holds the last merged favorite list per owner, set by restoreFavoriteCache.
     */
    internal val favoriteObserved = mutableMapOf<Int, List<FavoriteMode>>()
    internal var favoriteSyncJob: Job? = null
    /**
     * Incremented for each new sync and passed to runFavoriteSync.
     */
    internal var favoriteSyncGeneration = 0
    internal var favoriteRefreshRequested = false
    /**
     * Owner and token of the running sync, compared in startFavoriteSync to decide whether to
     * reuse it.
     */
    private var favoriteSyncOwner = 0
    private var favoriteSyncToken: String? = null

    private fun favoritePrefs(app: AppState) = app.application.getSharedPreferences(
        "control_favorite_outbox",
        Context.MODE_PRIVATE,
    )

    /**
     * Throws when "id" is missing or is not a UUID. Other fields default. Non-integer colorHexes
     * items become -1 and, like values above 0xFFFFFF, are dropped; an empty result becomes null.
     * [16711680, -5, "x"] yields [16711680].
     */
    internal fun parseFavorite(o: JSONObject): FavoriteMode {
        return FavoriteMode(
            id = UUID.fromString(o.getString("id")),
            index = o.optInt("index", 0),
            name = o.optString("name", ""),
            nameEn = o.optString("nameEn", ""),
            brightness = o.optDouble("brightness", 50.0),
            speed = o.optDouble("speed", 50.0),
            ratio = o.optDouble("ratio", 50.0),
            direction = o.optInt("direction", 0),
            colorIndex = o.optInt("colorIndex", 0),
            colorHex = o.optInt("colorHex", 0),
            colorGroup = o.optInt("colorGroup", 0),
            deviceId = o.optString("deviceId", ""),
            colorHexes = o.optJSONArray("colorHexes")
                ?.let { arr -> (0 until arr.length()).map { arr.optInt(it, -1) }.filter { it in 0..0xFFFFFF }.ifEmpty { null } },
        )
    }

    /**
     * Writes the fields parseFavorite reads, leaving out colorHexes when it is null.
     */
    internal fun favoriteJSON(f: FavoriteMode): JSONObject = JSONObject().apply {
        put("id", f.id.toString()); put("index", f.index); put("name", f.name); put("nameEn", f.nameEn)
        put("brightness", f.brightness); put("speed", f.speed); put("ratio", f.ratio)
        put("direction", f.direction); put("colorIndex", f.colorIndex)
        put("colorHex", f.colorHex); put("colorGroup", f.colorGroup)
        put("deviceId", f.deviceId); f.colorHexes?.let { put("colorHexes", JSONArray(it)) }
    }

    /**
     * Cached per user like the LED outbox. A missing preference leaves it empty.
     */
    internal fun favoriteOutbox(app: AppState, user: Int): ControlFavoriteOutbox = favoriteOutboxes.getOrPut(user) {
        ControlFavoriteOutbox().also { f ->
            val raw = favoritePrefs(app).getString("u${user}_v1", null) ?: return@also
            // There is no try here, so malformed JSON throws out of getOrPut and nothing is
            // cached.
            val root = JSONObject(raw)
            // Defaults to 0 when absent.
            f.revision = root.optLong("revision")
            val entries = root.optJSONArray("changes") ?: JSONArray()
            for (i in 0 until entries.length()) {
                val o = entries.getJSONObject(i)
                // A later row with the same key overwrites an earlier one. A row without
                // "favorite" keeps a null favorite.
                f.changes[o.getString("key")] = ControlFavoriteOutbox.Change(
                    deviceId = o.getString("deviceId"), favorite = o.optJSONObject("favorite")?.let(::parseFavorite),
                    revision = o.getLong("revision"),
                )
            }
        }
    }

    /**
     * Saves the outbox revision and every change under "u<user>_v1", replacing the previous value.
     */
    internal fun persistFavoriteOutbox(app: AppState, user: Int) {
        val f = favoriteOutbox(app, user)
        val rows = JSONArray()
        f.changes.forEach { (key, change) ->
            val o = JSONObject().put("key", key).put("deviceId", change.deviceId).put("revision", change.revision)
            change.favorite?.let { o.put("favorite", favoriteJSON(it)) }
            rows.put(o)
        }
        favoritePrefs(app).edit().putString(
            "u${user}_v1",
            JSONObject().put("revision", f.revision).put("changes", rows).toString(),
        ).apply()
    }

    /**
     * Combines server rows with the outbox through merging and records the result as the owner's
     * observed list.
     */
    fun restoreFavoriteCache(appState: AppState, owner: Int, rows: List<FavoriteMode>): List<FavoriteMode> =
        favoriteOutbox(appState, owner).merging(rows).also { favoriteObserved[owner] = it }

    fun recordLocalFavorites(appState: AppState) {
        val user = appState.userId
        val token = appState.authToken
        // Acts only when the app's token matches the one the API client holds, so a mismatched
        // session records nothing.
        if (user <= 0 || token.isNullOrBlank() || token != ApiService.authToken) return
        scope.launch(Dispatchers.Main.immediate) { appState.recordLocalFavorites(user, token) }
    }

    fun refreshFavorites(appState: AppState) { scope.launch(Dispatchers.Main.immediate) { appState.refreshFavorites() } }
    private suspend fun pullFavorites(app: AppState) { withContext(Dispatchers.Main.immediate) { app.pullFavorites() } }

    /** Same as refreshFavorites. */
    fun pushFavorites(appState: AppState) { refreshFavorites(appState) }

    // Reuses the running sync for the same user and token; otherwise cancels it and starts a new one.
    internal fun startFavoriteSync(app: AppState): Job? {
        val user = app.userId
        val token = app.authToken
        if (user <= 0 || token.isNullOrBlank() || token != ApiService.authToken) return null
        val active = favoriteSyncJob
        // The same user and token reuse the running job and only flag that another refresh was
        // requested.
        if (active?.isActive == true && favoriteSyncOwner == user && favoriteSyncToken == token) {
            favoriteRefreshRequested = true
            return active
        }
        // A different user or token cancels the old job before the new owner and token are
        // recorded.
        active?.cancel()
        val generation = ++favoriteSyncGeneration
        favoriteSyncOwner = user
        favoriteSyncToken = token
        favoriteRefreshRequested = false
        // Created lazily, so the job is stored in favoriteSyncJob before its body can start.
        val job = scope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
            runFavoriteSync(token, app, user, generation)
        }
        favoriteSyncJob = job
        job.start()
        return job
    }

    /** 拉取某设备的云端参数，仅填补本地缺失的条目 */
    private suspend fun pullParamsForDevice(app: AppState, deviceId: String) {
        // Needs a token. Failures of any kind are swallowed below.
        if (ApiService.authToken.isNullOrBlank()) return
        try {
            val serverParams = ApiService.fetchDeviceParamsList(deviceId)
            val local = getAllDeviceParams()
            for ((id, json) in serverParams) {
                // Only ids with no local params are filled. Existing local entries are never
                // overwritten.
                if (!local.containsKey(id)) {
                    // Reads on Main because localLedCount touches appState.devices and the outbox
                    // cache.
                    val localCount = withContext(Dispatchers.Main) { localLedCount(app, id) }
                    // The server's ledCount is replaced with the local one, so a pull cannot
                    // change a count measured on this phone.
                    val patched = JSONObject(json.toString()).put("ledCount", localCount).toString()
                    saveDeviceParams(id, DeviceAllParams.fromJson(patched))
                }
            }
        } catch (_: Exception) {}
    }

    // ── 登录后全量拉取 ────────────────────────────────────────────────
    suspend fun pullAllOnLogin(appState: AppState) {
        // Login releases deferred LED counts so they can upload under the new session.
        resumeLedUploads(appState, releaseDeferred = true)
        try {
            // 0. 先推送本地待保存的收藏
            appState.flushPendingFavorites()
            // 1. 拉取收藏模式
            pullFavorites(appState)
            // 2. 拉取设备列表（同步更新 AppState）
            pullDevicesSync(appState)
            // 3. 本地缺少参数的 BLE 设备，再按该设备逐个请求补齐
            val local = getAllDeviceParams()
            // Selects BLE devices with no params stored under either id or non-blank serial.
            val missing = appState.devices.filter {
                it.connectType == ConnectType.BLE &&
                    !local.containsKey(it.id) &&
                    !(it.serialNumber.isNotBlank() && local.containsKey(it.serialNumber))
            }
            for (device in missing) {
                val candidate = device.serialNumber.takeIf { it.isNotBlank() } ?: device.id
                pullParamsForDevice(appState, candidate)
            }
        } catch (_: IOException) {
            withContext(Dispatchers.Main) { pullAllOnLoginFailedWork(appState) }
        } catch (_: Exception) {}
    }

    /// 同步拉取设备列表并写入 app.devices（登录后调用）
    private suspend fun pullDevicesSync(app: AppState) {
        if (ApiService.authToken.isNullOrBlank()) return
        try {
            val apiDevices = ApiService.getDevices()
            withContext(Dispatchers.Main) {
                pullDevicesSyncWork(app, apiDevices)
            }
        } catch (e: IOException) { throw e } catch (_: Exception) {}
    }

    /// 后台拉取设备列表
    fun pullDevices(appState: AppState) {
        if (ApiService.authToken.isNullOrBlank()) return
        resumeLedUploads(appState)
        scope.launch { pullDevicesWork(appState) }
    }

    // ── 推送设备列表到服务器 ───────────
    internal var isPushingDevices = false

    /**
     * Resumes LED uploads even when the device push is skipped.
     */
    fun pushDevices(appState: AppState) {
        resumeLedUploads(appState)
        if (isPushingDevices || ApiService.authToken.isNullOrBlank()) return
        // Set before the launch and cleared in finally, so overlapping calls push only once while
        // one is running.
        isPushingDevices = true
        scope.launch {
            try { appState.pushDevices() }
            catch (_: Exception) {}
            finally { isPushingDevices = false }
        }
    }

    /// 服务端设备 → 本地 DeviceModel：沿用已有设备的本地状态，已知的本地序列号不被远端改写
    internal fun ApiService.ApiDevice.toDeviceModel(existingDevices: List<DeviceModel>): DeviceModel {
        // Blank remote serial and BLE values are treated as absent when matching existing devices.
        val remoteSerial = serialNumber?.takeIf { it.isNotBlank() }
        val remoteBle = bleUuid?.takeIf { it.isNotBlank() }
        val existing = existingDevices.firstOrNull {
            it.id == deviceId ||
                (remoteSerial != null && it.serialNumber == remoteSerial) ||
                (remoteBle != null && it.bleUuid == remoteBle)
        }
        // When the existing device has no serial, an id beginning with "X0" or "Y0" is taken as
        // the local serial.
        val localSerial = existing?.serialNumber?.takeIf { it.isNotEmpty() }
            ?: existing?.id?.takeIf { it.startsWith("X0") || it.startsWith("Y0") }
        // A remote serial that differs from the local one is logged and ignored. With local "X01A"
        // and remote "X01B", "X01A" is kept. Without a remote serial, the local one or "" is used.
        val serial = if (!remoteSerial.isNullOrEmpty()) {
            if (localSerial != null && localSerial != remoteSerial) {
                val message = "[SERIAL_CHANGED] pull BLOCKED: local=$localSerial remote=$remoteSerial deviceId=$deviceId"
                Log.w(TAG, message)
                DebugLogStore.sysLog(message, deviceId)
                localSerial
            } else remoteSerial
        } else localSerial ?: ""
        val ble = remoteBle ?: existing?.bleUuid ?: ""
        // The device id becomes the serial when known, otherwise the server's deviceId.
        val resolvedId = serial.ifBlank { deviceId }
        val displayName = name.ifBlank { existing?.name ?: serial.ifBlank { deviceId } }
        return DeviceModel(
            id = resolvedId,
            name = displayName,
            battery = existing?.battery ?: 100,
            isOnline = existing?.isOnline ?: false,
            connectType = if (connectType.equals("wifi", ignoreCase = true)) ConnectType.WIFI else ConnectType.BLE,
            isConnected = existing?.isConnected ?: false,
            powerState = existing?.powerState ?: -1,
            serialNumber = serial,
            bleUuid = ble,
            modelNumber = serial.take(3).ifBlank { existing?.modelNumber ?: "" },
            manufacturerName = existing?.manufacturerName ?: "",
            ledCount = existing?.ledCount ?: 48,
            firmwareUpdatedAt = firmwareUpdatedAt ?: existing?.firmwareUpdatedAt,
            firmwareUpdateOperationId = firmwareUpdateOperationId ?: existing?.firmwareUpdateOperationId,
            isOTABootloader = existing?.isOTABootloader ?: false,
        )
    }

    fun scheduleSync(deviceId: String, modeType: String, modeIndex: Int, params: ModeParams) {
        // Repeated edits to the same mode overwrite each other, so only the latest values are
        // sent. Device "d1", type "rainbow", index 2 gives key "d1:rainbow:2".
        val key = "$deviceId:$modeType:$modeIndex"
        synchronized(pending) { pending[key] = SyncEntry(
            deviceId            = deviceId,
            modeType            = modeType,
            modeIndex           = modeIndex,
            brightness          = params.brightness,
            speed               = params.speed,
            ratio               = params.ratio,
            direction           = params.direction,
            baseDirection = params.baseDirection,
            selectedColorIndex  = params.selectedColorIndex,
            colorHexes          = params.colorHexes.toList(),
        ) }
        // trySend on the conflated channel never blocks the caller.
        trigger.trySend(Unit)
    }

    // ── 后台协程：debounce(2s) 后批量推送 ────────────────────────────
    init {
        // debounce emits only after 2 s with no new signal, so a steady stream of edits delays the
        // push until it stops.
        scope.launch {
            trigger.consumeAsFlow()
                .debounce(2_000)
                .collect {
                    // Without a token, pending is not cleared. Entries wait for the next signal
                    // after sign-in.
                    if (ApiService.authToken.isNullOrEmpty()) return@collect
                    // Copying and clearing under one lock means edits made while sending go into
                    // the next batch.
                    val snapshot = synchronized(pending) { pending.toMap().also { pending.clear() } }
                    // 300ms 间隔逐条推送
                    for ((_, entry) in snapshot) {
                        // A failed send is dropped, because its entry was already removed from
                        // pending.
                        try {
                            ApiService.sendModeParams(
                                deviceId           = entry.deviceId,
                                modeType           = entry.modeType,
                                modeIndex          = entry.modeIndex,
                                brightness         = entry.brightness,
                                speed              = entry.speed,
                                ratio              = entry.ratio,
                                direction          = entry.direction,
                                baseDirection     = entry.baseDirection,
                                selectedColorIndex = entry.selectedColorIndex,
                                colorHexes         = entry.colorHexes,
                            )
                        } catch (_: Exception) {}
                        // Waits 300 ms between sends, including after a failure.
                        delay(300)
                    }
                }
        }
    }
}
