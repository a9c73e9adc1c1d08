/*
 * Holds fixed catalogs of light effects (dynamic, music and brake) with parallel lists of card
 * colors, a per-user parameter store for each device, and bit logic for direction buttons in ALL
 * mode. The parameter functions share three top-level values: an in-memory map keyed by device id,
 * a context and a user id. initDeviceParams must run before the others can read or write storage.
 * Until it runs, or while the user id is 0 or below, loads return cached or default objects and
 * saves stay in memory. Stored params live in the "device_params" preferences under user-scoped
 * keys, and an index set lists the device ids that can be enumerated or cleared.
 */
package com.milerel.hiku.app.device

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * These are plain integer constants, so listOf(Z,O,T,F,FI) is listOf(0,1,2,4,5). The only place
 * the value 3 appears in these lists is the literal in the Static entry.
 */
private const val Z = 0; private const val O = 1; private const val T = 2
private const val F = 4; private const val FI = 5  // F=4, FI=5

/**
 * Effect codes in this list are not contiguous, and 239 comes first. Dual Flash (80) is the only
 * entry with a sixth positional argument: five pairs of triples holding values from 0 to 255.
 * Entries without a disabled argument rely on EffectMeta's default.
 */
val dynamicEffects = listOf(
    EffectMeta(239, "自动循环", "Auto Loop", listOf(Z,O,T,F,FI), EffectColorType.RAINBOW),
    EffectMeta(1, "静态", "Static", listOf(Z,O,T,3,F,FI), EffectColorType.SINGLE, disabled = setOf(DisabledControl.SPEED, DisabledControl.LENGTH, DisabledControl.DIRECTION)),
    EffectMeta(2, "呼吸", "Color Breath", listOf(F,FI), EffectColorType.SINGLE, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(3, "彩虹渐变", "Rainbow Fade", listOf(Z,O,T), EffectColorType.RAINBOW, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(4, "单色呼吸", "Single Breath", listOf(Z), EffectColorType.SINGLE, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(5, "彩虹呼吸", "Rainbow Breath", listOf(Z), EffectColorType.RAINBOW, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(6, "彩虹晕染", "Rainbow Bloom", listOf(F,FI), EffectColorType.RAINBOW, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(10, "单色跑马", "Color March", listOf(Z,O), EffectColorType.SINGLE),
    EffectMeta(11, "彩虹跑马", "Rainbow March", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(12, "单色追逐", "Color Chase", listOf(Z,O), EffectColorType.SINGLE),
    EffectMeta(13, "彩虹追逐", "Rainbow Chase", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(14, "彩虹流水", "Rainbow Flow", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(15, "彩虹幻彩", "Rainbow Fantasy", listOf(Z,O), EffectColorType.PENTA),
    EffectMeta(16, "单色流光", "Dot Flow", listOf(Z,O), EffectColorType.SINGLE),
    EffectMeta(17, "彩虹流光", "Rainbow Spin", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(18, "彩虹流动", "Rainbow Pulse", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(19, "单色穿越", "Color Sweep", listOf(Z,O,T), EffectColorType.SINGLE),
    EffectMeta(20, "彩虹穿越", "Rainbow Sweep", listOf(Z,O,T), EffectColorType.RAINBOW),
    EffectMeta(30, "单色扫描", "Hex Scan", listOf(Z,O,T,F,FI), EffectColorType.SINGLE),
    EffectMeta(31, "单色流星", "Meteor", listOf(Z,O,T,F,FI), EffectColorType.SINGLE),
    EffectMeta(32, "彩虹流星", "Rainbow Meteor", listOf(Z,O,T,F,FI), EffectColorType.RAINBOW),
    EffectMeta(33, "堆叠扩散", "Stack Drop", listOf(Z,O,F,FI), EffectColorType.SINGLE),
    EffectMeta(34, "堆叠幻彩", "Stack Drop Multi", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(50, "彩虹开合", "Rainbow Spread", listOf(Z,O,T,F,FI), EffectColorType.RAINBOW),
    EffectMeta(51, "极光幕", "Aurora Veil", listOf(Z,O), EffectColorType.RAINBOW, disabled = setOf(DisabledControl.LENGTH)),
    EffectMeta(60, "弹跳球", "Bounce Ball", listOf(Z,O), EffectColorType.DUAL, disabled = setOf(DisabledControl.DIRECTION, DisabledControl.LENGTH)),
    EffectMeta(61, "彩色弹跳", "Color Bounce", listOf(Z,O), EffectColorType.PENTA, disabled = setOf(DisabledControl.LENGTH)),
    EffectMeta(62, "双向对冲", "Head On", listOf(Z,O), EffectColorType.TRIPLE, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(63, "节拍切片", "Beat Slice", listOf(Z,O), EffectColorType.DUAL, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(70, "星光闪闪", "Starlight", listOf(F,FI), EffectColorType.SINGLE, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(71, "像素雨", "Pixel Rain", listOf(Z,O), EffectColorType.RAINBOW, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(72, "闪电划过", "Lightning", listOf(Z,O), EffectColorType.SINGLE, disabled = setOf(DisabledControl.DIRECTION)),
    EffectMeta(80, "双色跳动", "Dual Flash", listOf(Z), EffectColorType.DUAL,
        listOf(listOf(Triple(255,0,0), Triple(0,0,255)), listOf(Triple(255,0,0), Triple(255,255,255)),
            listOf(Triple(0,0,255), Triple(255,255,255)), listOf(Triple(255,0,0), Triple(255,178,0)), listOf(Triple(255,80,0), Triple(255,255,255)))),
    EffectMeta(81, "单色爆闪", "Strobe Burst", listOf(Z), EffectColorType.SINGLE, disabled = setOf(DisabledControl.LENGTH, DisabledControl.DIRECTION)),
    EffectMeta(82, "彩虹爆闪", "Rainbow Burst", listOf(Z), EffectColorType.PENTA, disabled = setOf(DisabledControl.LENGTH, DisabledControl.DIRECTION)),
)

// 音乐效果 - 0xC8-0xEC
val musicEffects = listOf(
    EffectMeta(200, "随机声控", "Random Audio", listOf(Z,O,T), EffectColorType.RAINBOW),
    EffectMeta(201, "音乐律动", "Rhythm", listOf(Z,O,T), EffectColorType.RAINBOW),
    EffectMeta(202, "频谱跳动", "Spectrum", listOf(Z,O), EffectColorType.SINGLE),
    EffectMeta(203, "鼓点爆闪", "Drum Flash", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(204, "音调变色", "Tone Color", listOf(Z,O), EffectColorType.SINGLE),
    EffectMeta(205, "节奏流水", "Beat Flow", listOf(Z,O,T), EffectColorType.RAINBOW),
    EffectMeta(206, "声控波浪", "Audio Wave", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(207, "音乐呼吸", "Music Breath", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(208, "节奏追逐", "Beat Chase", listOf(Z,O,T,F,FI), EffectColorType.RAINBOW),
    EffectMeta(209, "音量渐变", "Vol Grad", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(210, "低音涌动", "Bass Surge", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(211, "高音流光", "Treble Flow", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(212, "节拍扫光", "Beat Sweep", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(213, "音乐星云", "Music Nebula", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(215, "幻彩声控", "Fantasy Audio", listOf(Z,O,T), EffectColorType.RAINBOW),
    EffectMeta(216, "低频海浪", "Bass Wave", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(218, "频谱瀑布", "Spectrum Fall", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(219, "旋律流光", "Melody Flow", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
    EffectMeta(220, "节拍彩虹", "Beat Rainbow", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(221, "声压泡泡", "Pressure Bubbles", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(222, "低频震动", "Bass Shake", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(223, "高频闪点", "Treble Spark", listOf(Z,O), EffectColorType.SINGLE),
    EffectMeta(226, "节拍分裂", "Beat Split", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(227, "音浪火焰", "Beat Fire", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(229, "声控星爆", "Audio Starburst", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(231, "律动霓虹", "Neon Rhythm", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(232, "音频极光", "Audio Aurora", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(233, "混响涟漪", "Reverb Ripple", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(234, "立体声分离", "Stereo Split", listOf(Z,O), EffectColorType.DUAL),
    EffectMeta(235, "全频燃烧", "Full Spectrum Burn", listOf(Z,O), EffectColorType.RAINBOW),
    EffectMeta(236, "音谱弹珠", "Marble Rhythm", listOf(Z,O,F,FI), EffectColorType.RAINBOW),
)

// Card color per music effect
val musicCardColors = listOf(
    Color(0xFFD02880), Color(0xFF5040D8), Color(0xFFB07010), Color(0xFF10A060),
    Color(0xFFD82888), Color(0xFF7060E0), Color(0xFF1D4ED8), Color(0xFFA828C8),
    Color(0xFFA07808), Color(0xFF0098A0), Color(0xFF1888B8), Color(0xFFD83050),
    Color(0xFF7850B8), Color(0xFFC02870), Color(0xFFC83030), Color(0xFFC06020),
    Color(0xFF48A020), Color(0xFF6838B0), Color(0xFF10A050), Color(0xFF8030A8),
    Color(0xFF007898), Color(0xFFB82870), Color(0xFFB83030), Color(0xFF2878D8),
    Color(0xFF009080), Color(0xFF4848D8), Color(0xFF008880), Color(0xFFC06838),
    Color(0xFFA02898), Color(0xFF188038), Color(0xFF3058C8),
)

// Brake effects, codes 100-113
val brakeEffects = listOf(
    EffectMeta(100, "静态", "Static", listOf(Z,O,T), EffectColorType.SINGLE),
    EffectMeta(101, "频闪", "Strobe", listOf(Z,O,T), EffectColorType.SINGLE),
    EffectMeta(102, "呼吸", "Breath", listOf(F,FI), EffectColorType.SINGLE),
    EffectMeta(103, "2快1慢", "2 Fast 1 Slow", listOf(Z,O,T), EffectColorType.SINGLE),
    EffectMeta(104, "扩散", "Diffuse", listOf(F,FI), EffectColorType.SINGLE),
    EffectMeta(105, "快闪", "Fast Flash", listOf(Z,O,T), EffectColorType.SINGLE),
    EffectMeta(108, "警示频闪", "Warning Strobe", listOf(Z,O,T), EffectColorType.SINGLE),
    EffectMeta(112, "闪烁缩放", "Pulse Zoom", listOf(Z,O,T), EffectColorType.SINGLE),
    EffectMeta(113, "交替锁闪", "Alt Lock Flash", listOf(Z,O,T), EffectColorType.SINGLE),
)

// Effect card colors
val cardColors = listOf(
    Color(0xFF5040D8), Color(0xFFD02880), Color(0xFF7060E0), Color(0xFF1D4ED8),
    Color(0xFF10A060), Color(0xFFB07010), Color(0xFFD82888), Color(0xFF0098A0),
    Color(0xFF48A020), Color(0xFF008878), Color(0xFFA828C8), Color(0xFF1888B8),
    Color(0xFFA07808), Color(0xFFD83050), Color(0xFF20A840), Color(0xFF7850B8),
    Color(0xFFC06020), Color(0xFF0090B0), Color(0xFFC02870), Color(0xFF009870),
    Color(0xFFC83030), Color(0xFF6838B0), Color(0xFF2878D8), Color(0xFF8030A8),
    Color(0xFF10A050), Color(0xFFA07008), Color(0xFFC82858), Color(0xFF1878B0),
    Color(0xFF18A040), Color(0xFFB06820), Color(0xFF6840C8), Color(0xFF007898),
    Color(0xFFC83058), Color(0xFF109880), Color(0xFFB05818), Color(0xFF2868C8),
    Color(0xFFA030A8), Color(0xFFC05020), Color(0xFF2060C0), Color(0xFF008880),
    Color(0xFFB82870), Color(0xFF4858C0), Color(0xFF009080), Color(0xFFB83030),
    Color(0xFF8838A8), Color(0xFF1068C0), Color(0xFFA87008), Color(0xFF109868),
    Color(0xFFA02898), Color(0xFFC06838), Color(0xFF4848D8), Color(0xFF009878),
    Color(0xFFC83838), Color(0xFF7838B0), Color(0xFF189858), Color(0xFFA83030),
    Color(0xFF1870C8), Color(0xFF8830C8), Color(0xFF986808), Color(0xFF007870),
    Color(0xFFA828A8), Color(0xFF188038), Color(0xFFC02868), Color(0xFF1070C8),
    Color(0xFFCC3838), Color(0xFFD06020),
)


// === Device parameters (app-layer) ===

private val deviceParamsMap = mutableMapOf<String, DeviceAllParams>()
/**
 * Stays null until initDeviceParams runs, and every storage path checks it first.
 */
private var paramsContext: Context? = null
/**
 * Each read or write of "device_params" requires a value above 0. With 0, which is the initial
 * value, the store works only in memory.
 */
private var paramsUserId = 0

/**
 * Flag key in "app_prefs" that marks the rewrite below as done. Renaming it would make the rewrite
 * run once more on every install.
 */
private const val GYRO_DEFAULTS_MIGRATED = "gyro_defaults_migrated_v1"

// One-time rewrite of stored params with the current gyro/wake defaults.
private fun migrateGyroDefaultsIfNeeded(ctx: Context) {
    // The flag is checked first, so stored params are overwritten only once, not on every init.
    val appPrefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    if (appPrefs.getBoolean(GYRO_DEFAULTS_MIGRATED, false)) return
    val sp = ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE)
    val editor = sp.edit()
    // Only touches keys that hold params.
    for ((k, v) in sp.all) {
        // This matches param keys for every user id, not only the current one. Index keys such as
        // "u7_paramsIndex" have "I" after "_params", so they are skipped. String sets are also
        // skipped by the String cast below.
        if (!k.contains("_params_")) continue
        val json = v as? String ?: continue
        // An entry that fails to parse is left in storage unchanged.
        try {
            val p = DeviceAllParams.fromJson(json)
            // All three fields get these fixed values no matter what was stored.
            p.gyroThreshold = 2000
            p.gyroConfirm = 5
            p.wakeConfirmCnt = 6
            editor.putString(k, p.toJson())
        } catch (_: Exception) { }
    }
    // apply writes in the background, but later reads through the same preferences object already
    // see the new values.
    editor.apply()
    deviceParamsMap.clear()   // in-memory cache may hold pre-migration values
    // The flag is set only after the param edits are queued.
    appPrefs.edit().putBoolean(GYRO_DEFAULTS_MIGRATED, true).apply()
}

/**
 * Call this before any other parameter function. It records the user used in every key and runs
 * the one-time migration. Calling it again with another user id changes the keys used from then
 * on.
 */
fun initDeviceParams(context: Context, userId: Int) {
    // Keeping the application context instead of the passed one avoids holding an Activity alive
    // in a top-level variable.
    paramsContext = context.applicationContext
    paramsUserId = userId
    val appCtx = context.applicationContext
    migrateGyroDefaultsIfNeeded(appCtx)
}

// Per-user + per-device keys: "u{userId}_params_{deviceId}"
private fun paramsKey(deviceId: String) = "u${paramsUserId}_params_$deviceId"
/**
 * Names the string set of device ids saved for this user. For example, user 7 uses
 * "u7_paramsIndex".
 */
private fun paramsIndexKey() = "u${paramsUserId}_paramsIndex"

/**
 * Checks the cache first. On a miss it parses the stored JSON. If there is no context or user, no
 * JSON, or the JSON fails to parse, a fresh DeviceAllParams() is cached instead. The caller gets
 * the cached instance itself, so its changes show up in later loads but reach storage only through
 * saveDeviceParams.
 */
fun loadDeviceParams(deviceId: String): DeviceAllParams {
    if (!deviceParamsMap.containsKey(deviceId)) {
        val ctx = paramsContext
        if (ctx != null && paramsUserId > 0) {
            ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE)
                .getString(paramsKey(deviceId), null)?.let {
                    try {
                        deviceParamsMap[deviceId] = DeviceAllParams.fromJson(it)
                    } catch (_: Exception) {}
                }
        }
        // A default object created here is cached but not written to storage.
        if (!deviceParamsMap.containsKey(deviceId)) {
            deviceParamsMap[deviceId] = DeviceAllParams()
        }
    }
    // Both branches above put a value for deviceId, so this lookup finds one.
    return deviceParamsMap[deviceId]!!
}

/**
 * The cache is updated before the context and user checks, so the value is visible to later loads
 * in this process even when nothing is persisted. Each write uses commit, which blocks until the
 * data is on disk.
 */
fun saveDeviceParams(deviceId: String, params: DeviceAllParams) {
    deviceParamsMap[deviceId] = params
    val ctx = paramsContext ?: return
    if (paramsUserId <= 0) return
    ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE)
        .edit()
        .putString(paramsKey(deviceId), params.toJson())
        .commit()
    // Maintain index of keys we own
    val sp = ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE)
    // The set from getStringSet is copied before adding, because the stored instance must not be
    // modified in place. Adding an id already in the set leaves it unchanged.
    val currentIndex = sp.getStringSet(paramsIndexKey(), emptySet())!!.toMutableSet()
    currentIndex.add(deviceId)
    sp.edit().putStringSet(paramsIndexKey(), currentIndex).commit()
    // Mirror firmware version to its own prefs
    if (params.firmwareVersion.isNotEmpty()) {
        // The version is stored under "fw_{deviceId}" with no user prefix, so it is shared across
        // users. An empty version never overwrites one already saved.
        ctx.getSharedPreferences("device_fw", Context.MODE_PRIVATE)
            .edit().putString("fw_$deviceId", params.firmwareVersion).commit()
    }
}

/**
 * Needs only the context, not a user id. It returns "" before init and for devices that never
 * saved a version.
 */
fun loadDeviceFirmwareVersion(deviceId: String): String {
    val ctx = paramsContext ?: return ""
    return ctx.getSharedPreferences("device_fw", Context.MODE_PRIVATE).getString("fw_$deviceId", "") ?: ""
}

/**
 * Loads every indexed device that is not yet cached, so cached objects take precedence over stored
 * JSON. It returns a copy of the map, so callers can't change the cache through it. Without
 * context or user it returns only what is cached.
 */
fun getAllDeviceParams(): Map<String, DeviceAllParams> {
    val ctx = paramsContext ?: return deviceParamsMap.toMap()
    if (paramsUserId <= 0) return deviceParamsMap.toMap()
    val sp = ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE)
    val index = sp.getStringSet(paramsIndexKey(), emptySet()) ?: emptySet()
    for (deviceId in index) {
        if (!deviceParamsMap.containsKey(deviceId)) {
            // An id in the index whose JSON key is missing is skipped.
            val json = sp.getString(paramsKey(deviceId), null) ?: continue
            try {
                deviceParamsMap[deviceId] = DeviceAllParams.fromJson(json)
            } catch (_: Exception) {}
        }
    }
    return deviceParamsMap.toMap()
}

/**
 * Replaces the whole cache with the given map. It then writes each entry and sets the index to
 * exactly the map's keys. A previously stored id missing from the map keeps its JSON but leaves
 * the index, so getAllDeviceParams and clearAllDeviceParams no longer find it. Firmware versions
 * are not mirrored here.
 */
fun setAllDeviceParams(map: Map<String, DeviceAllParams>) {
    deviceParamsMap.clear()
    deviceParamsMap.putAll(map)
    val ctx = paramsContext ?: return
    if (paramsUserId <= 0) return
    val editor = ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE).edit()
    val keys = mutableSetOf<String>()
    for ((deviceId, params) in map) {
        editor.putString(paramsKey(deviceId), params.toJson())
        keys.add(deviceId)
    }
    editor.putStringSet(paramsIndexKey(), keys).apply()
}

/** Clear ONLY this user's params. Other users' data remains untouched. */
fun clearAllDeviceParams() {
    // Removal follows the index, so only listed ids are deleted, and entries in "device_fw" are
    // kept. The cache is cleared even when there is no context or user.
    val ctx = paramsContext
    if (ctx != null && paramsUserId > 0) {
        val sp = ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE)
        val index = sp.getStringSet(paramsIndexKey(), emptySet()) ?: emptySet()
        val editor = sp.edit()
        for (deviceId in index) {
            editor.remove(paramsKey(deviceId))
        }
        editor.remove(paramsIndexKey()).apply()
    }
    deviceParamsMap.clear()
}

/** True if ANY local device params exist — in the in-memory cache OR in this user's stored index. */
fun hasLocalDeviceParams(): Boolean {
    // loadDeviceParams caches a default object even for an unknown device, so any earlier load
    // makes this return true.
    if (deviceParamsMap.isNotEmpty()) return true
    val ctx = paramsContext ?: return false
    if (paramsUserId <= 0) return false
    val index = ctx.getSharedPreferences("device_params", Context.MODE_PRIVATE)
        .getStringSet(paramsIndexKey(), emptySet())
    return !index.isNullOrEmpty()
}

// === ALL-mode direction logic ===

// A single tap on a direction button in ALL mode.
//  - button 2: toggles between 0xFF and 0x02; any other value gets bit3 flipped.
//  - else: tapping the button that is already selected clears it (to 0x02 if bit3 was on, else 0xFF);
//    otherwise the button is selected, keeping bit3.
fun allLoopDirectionAfterTap(current: Int, button: Int): Int {
    // For example, current 0x05 with button 2 gives 0x05 xor 0x08 = 0x0D. A second tap on button 2
    // turns it back into 0x05.
    if (button == 2) {
        return when (current) {
            0xFF -> 0x02
            0x02 -> 0xFF
            else -> current xor 0x08
        }
    }
    // True when button 2 is on. That is either the plain value 0x02 or bit 3 set on any value
    // other than 0xFF.
    val hasCw = current == 0x02 || (current != 0xFF && (current and 0x08) != 0)
    // For example, current 0x0B with button 3: 0x0B and 0x07 = 3, and bit 3 is set, so the result
    // is 0x02. Current 0x03 with button 3 gives 0xFF. The value 0xFF is excluded because its low
    // bits (7) would otherwise match button 7.
    if (current != 0xFF && current != 0x02 && (current and 0x07) == button) return if (hasCw) 0x02 else 0xFF
    // For example, current 0x02 with button 1 gives 0x01 or 0x08 = 0x09. Current 0xFF with button
    // 4 gives 0x04.
    return button or (if (hasCw) 0x08 else 0)
}

// Whether ALL-mode `current` has the given button selected.
fun allLoopDirectionSelected(current: Int, button: Int): Boolean {
    // 0xFF means no button is selected.
    if (current == 0xFF) return false
    // Uses the same test for button 2 as hasCw in allLoopDirectionAfterTap.
    if (button == 2) return current == 0x02 || (current and 0x08) != 0
    // The value 0x02 selects button 2 and nothing else.
    if (current == 0x02) return false
    // Only the low three bits hold the other selected button. For example, 0x0C selects button 4
    // along with button 2.
    return (current and 0x07) == button
}
