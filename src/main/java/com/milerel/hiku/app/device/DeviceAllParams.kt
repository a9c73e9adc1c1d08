/*
 * Holds the app's saved per-device settings (mode parameters for the dynamic, brake and music
 * modes, motion and sleep thresholds, colour presets, channel mapping and UI positions) and turns
 * them into and out of one JSON string. toJson writes each field under a key of the same name, and
 * the helper methods turn mode maps, mode lists and colour groups into nested JSON. fromJson reads
 * the same keys back, using a fallback value for any key that is missing. The mode and colour
 * helpers on each side must agree on key names and nesting, or a round trip loses data.
 */
package com.milerel.hiku.app.device

import org.json.JSONArray
import org.json.JSONObject

/**
 * Being a data class, copy() is shallow, so a copy shares the same mutable maps and lists.
 * presetColors starts with 5 slots taken from ColorPreset.defaults by index; any slot with no
 * matching default gets a single colour (255, 0, 0).
 */
data class DeviceAllParams(
    val dynamicModes: MutableMap<Int, ModeParams> = mutableMapOf(),
    val brakeModes: MutableList<ModeParams> = MutableList(brakeEffects.size) { ModeParams() },
    val musicModes: MutableMap<Int, ModeParams> = mutableMapOf(),
    var ledCount: Int = 48,
    var totalLeds: Int = 48,
    var lastDynamicId: Int = 0,
    var lastBrakeIndex: Int = 0,
    var lastMusicId: Int = 200,
    var lastMusicInputMode: Int = 0,
    var lastTabPage: Int = 0,
    var gyroThreshold: Int = 2000,
    var gyroConfirm: Int = 5,
    var gyroHoldMs: Int = 2000,
    var brakeEnabled: Boolean = true,
    var sleepTimeoutMin: Int = 3,
    var fallDetectEnabled: Boolean = true,
    var hazardEnabled: Boolean = true,
    var stillThreshold: Int = 400,
    var wakeThreshold: Int = 1000,
    var wakeConfirmCnt: Int = 6,
    var autoOffMin: Int = 60,
    var presetColors: MutableList<MutableList<Triple<Int, Int, Int>>> =
        (0 until 5).map { i -> ColorPreset.defaults.getOrNull(i)?.colors?.toMutableList() ?: mutableListOf(Triple(255, 0, 0)) }.toMutableList(),
    var effectPresetColors: MutableMap<String, MutableList<MutableList<Triple<Int, Int, Int>>>> = mutableMapOf(),
    var firmwareVersion: String = "",
    var chMapR: Int = 1,
    var chMapG: Int = 0,
    var chMapB: Int = 2,
    var rgbCalibrationCleanupCompleted: Boolean = false,
    var globalBrightness: Double = 50.0,
    var pppRole: Int = 0,
    var currentModeType: Int = 0,
    var presetDisabledBySlot: MutableMap<String, MutableList<Int>> = mutableMapOf(),
    var debugEnabled: Boolean = false,
    var debugSectionUnlocked: Boolean = false,
    var batteryAlertSent: MutableList<Int> = mutableListOf(),
    var product3DVariant: String = ""
) {
    // totalLeds and presetColors are not written here, so after fromJson they hold their
    // constructor defaults. effectPresetColors is written as arrays of colour groups, each an array
    // of [r, g, b] arrays.
    fun toJson(): String {
        val obj = JSONObject()
        // Int map keys become string keys, because JSON object keys are strings; jsonToModeMap
        // turns them back with toIntOrNull.
        obj.put("dynamicModes", modeMapToJson(dynamicModes))
        obj.put("brakeModes", modeListToJson(brakeModes))
        obj.put("musicModes", modeMapToJson(musicModes))
        obj.put("ledCount", ledCount)
        val effectObj = JSONObject()
        // Each preset key maps to a list of colour groups; colorGroupsToJson gives the
        // nested-array shape that jsonToColorGroups expects.
        effectPresetColors.forEach { (k, v) -> effectObj.put(k, colorGroupsToJson(v)) }
        obj.put("effectPresetColors", effectObj)
        obj.put("lastDynamicId", lastDynamicId)
        obj.put("lastBrakeIndex", lastBrakeIndex)
        obj.put("lastMusicId", lastMusicId)
        obj.put("lastMusicInputMode", lastMusicInputMode)
        obj.put("lastTabPage", lastTabPage)
        obj.put("gyroThreshold", gyroThreshold)
        obj.put("gyroConfirm", gyroConfirm)
        obj.put("gyroHoldMs", gyroHoldMs)
        obj.put("brakeEnabled", brakeEnabled)
        obj.put("sleepTimeoutMin", sleepTimeoutMin)
        obj.put("fallDetectEnabled", fallDetectEnabled)
        obj.put("hazardEnabled", hazardEnabled)
        obj.put("stillThreshold", stillThreshold)
        obj.put("wakeThreshold", wakeThreshold)
        obj.put("wakeConfirmCnt", wakeConfirmCnt)
        obj.put("firmwareVersion", firmwareVersion)
        obj.put("autoOffMin", autoOffMin)
        obj.put("chMapR", chMapR)
        obj.put("chMapG", chMapG)
        obj.put("chMapB", chMapB)
        obj.put("rgbCalibrationCleanupCompleted", rgbCalibrationCleanupCompleted)
        // org.json's put throws JSONException for NaN or infinite doubles, so globalBrightness
        // must be finite for toJson to succeed.
        obj.put("globalBrightness", globalBrightness)
        obj.put("pppRole", pppRole)
        obj.put("currentModeType", currentModeType)
        obj.put("debugEnabled", debugEnabled)
        obj.put("debugSectionUnlocked", debugSectionUnlocked)
        obj.put("product3DVariant", product3DVariant)
        // Entries are written in list order, and fromJson reads them back in that same order.
        val alertArray = JSONArray()
        batteryAlertSent.forEach { alertArray.put(it) }
        obj.put("batteryAlertSent", alertArray)
        // Each slot key maps to a plain array of ints, for example "A1" -> [0, 3].
        val disabledObj = JSONObject()
        presetDisabledBySlot.forEach { (hex, indices) ->
            val arr = JSONArray()
            indices.forEach { arr.put(it) }
            disabledObj.put(hex, arr)
        }
        obj.put("presetDisabledBySlot", disabledObj)
        // Gives compact JSON with no indentation; key order in the output follows JSONObject and
        // is not needed when reading back.
        return obj.toString()
    }

    // The key names here must match the ones jsonToMode reads. colorHexes is written as an array
    // of ints in list order.
    private fun modeToJson(m: ModeParams): JSONObject {
        val o = JSONObject()
        o.put("brightness", m.brightness)
        o.put("speed", m.speed)
        o.put("ratio", m.ratio)
        o.put("sensitivity", m.sensitivity)
        o.put("direction", m.direction)
        o.put("baseDirection", m.baseDirection)
        o.put("selectedColorIndex", m.selectedColorIndex)
        val colorArr = JSONArray()
        m.colorHexes.forEach { colorArr.put(it) }
        o.put("colorHexes", colorArr)
        o.put("colorGroup", m.colorGroup)
        return o
    }

    // Nests three levels deep: groups, then colours, then [r, g, b]. For example, one group
    // holding red and blue becomes [[[255,0,0],[0,0,255]]].
    private fun colorGroupsToJson(groups: List<List<Triple<Int, Int, Int>>>): JSONArray {
        val arr = JSONArray()
        groups.forEach { g -> arr.put(JSONArray().apply { g.forEach { (r, gn, b) -> put(JSONArray().put(r).put(gn).put(b)) } }) }
        return arr
    }

    // Keeps list positions, which matters because jsonToModeList maps array index i back to
    // brakeModes[i].
    private fun modeListToJson(list: List<ModeParams>): JSONArray {
        val arr = JSONArray()
        list.forEach { arr.put(modeToJson(it)) }
        return arr
    }

    private fun modeMapToJson(map: Map<Int, ModeParams>): JSONObject {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k.toString(), modeToJson(v)) }
        return obj
    }

    companion object {
        /**
         * JSONObject(json) throws JSONException on malformed text, so a caller must handle that
         * when loading stored data.
         */
        fun fromJson(json: String): DeviceAllParams {
            val obj = JSONObject(json)

            // A missing colorHexes gives an empty colour list. Other missing fields take the
            // fallbacks shown, for example brightness 50.0 and sensitivity 3.
            fun jsonToMode(o: JSONObject): ModeParams {
                val ca = o.optJSONArray("colorHexes")
                val colors = mutableListOf<Int>()
                if (ca != null) for (i in 0 until ca.length()) colors.add(ca.getInt(i))
                return ModeParams(
                    brightness = o.optDouble("brightness", 50.0),
                    speed = o.optDouble("speed", 50.0),
                    ratio = o.optDouble("ratio", 50.0),
                    sensitivity = o.optInt("sensitivity", 3),
                    direction = o.optInt("direction", 0),
                    baseDirection = o.optInt("baseDirection", 0),
                    selectedColorIndex = o.optInt("selectedColorIndex", 0),
                    colorHexes = colors,
                    colorGroup = o.optInt("colorGroup", 0)
                )
            }

            // The result always has exactly defaultSize entries. With 3 stored entries and
            // defaultSize 5, entries 0 to 2 are parsed and 3 to 4 stay as ModeParams(). With 7
            // stored entries, only the first 5 are read.
            fun jsonToModeList(arr: JSONArray?, defaultSize: Int): MutableList<ModeParams> {
                val list = MutableList(defaultSize) { ModeParams() }
                if (arr != null) for (i in 0 until minOf(arr.length(), defaultSize)) list[i] = jsonToMode(arr.getJSONObject(i))
                return list
            }

            // Keys that are not integers are skipped: "12" becomes 12, while "abc" is dropped. A
            // value under a numeric key that is not an object makes getJSONObject throw.
            fun jsonToModeMap(obj: JSONObject?): MutableMap<Int, ModeParams> {
                val map = mutableMapOf<Int, ModeParams>()
                if (obj != null) obj.keys().forEach { k -> k.toIntOrNull()?.let { map[it] = jsonToMode(obj.getJSONObject(k)) } }
                return map
            }

            // Malformed input, such as a colour array with fewer than 3 numbers or a non-array
            // element, throws JSONException; numbers after the third are ignored.
            fun jsonToColorGroups(arr: JSONArray): MutableList<MutableList<Triple<Int, Int, Int>>> =
                MutableList(arr.length()) { i -> arr.getJSONArray(i).let { g -> MutableList(g.length()) { j -> g.getJSONArray(j).let { c -> Triple(c.getInt(0), c.getInt(1), c.getInt(2)) } } } }

            // Each absent key falls back to the value passed to the opt call here, for example
            // gyroThreshold 1200 and wakeConfirmCnt 10.
            return DeviceAllParams(
                dynamicModes = jsonToModeMap(obj.optJSONObject("dynamicModes")),
                brakeModes = jsonToModeList(obj.optJSONArray("brakeModes"), brakeEffects.size),
                musicModes = jsonToModeMap(obj.optJSONObject("musicModes")),
                ledCount = obj.optInt("ledCount", 48),
                lastDynamicId = obj.optInt("lastDynamicId", 0),
                lastBrakeIndex = obj.optInt("lastBrakeIndex", 0),
                lastMusicId = obj.optInt("lastMusicId", 200),
                lastMusicInputMode = obj.optInt("lastMusicInputMode", 0),
                lastTabPage = obj.optInt("lastTabPage", 0),
                gyroThreshold = obj.optInt("gyroThreshold", 1200),
                gyroConfirm = obj.optInt("gyroConfirm", 3),
                gyroHoldMs = obj.optInt("gyroHoldMs", 2000),
                brakeEnabled = obj.optBoolean("brakeEnabled", true),
                sleepTimeoutMin = obj.optInt("sleepTimeoutMin", 3),
                fallDetectEnabled = obj.optBoolean("fallDetectEnabled", false),
                hazardEnabled = obj.optBoolean("hazardEnabled", false),
                stillThreshold = obj.optInt("stillThreshold", 400),
                wakeThreshold = obj.optInt("wakeThreshold", 1000),
                wakeConfirmCnt = obj.optInt("wakeConfirmCnt", 10),
                autoOffMin = obj.optInt("autoOffMin", 60),
                firmwareVersion = obj.optString("firmwareVersion", ""),
                chMapR = obj.optInt("chMapR", 1),
                chMapG = obj.optInt("chMapG", 0),
                chMapB = obj.optInt("chMapB", 2),
                rgbCalibrationCleanupCompleted = obj.optBoolean("rgbCalibrationCleanupCompleted", false),
                globalBrightness = obj.optDouble("globalBrightness", 50.0),
                pppRole = obj.optInt("pppRole", 0),
                currentModeType = obj.optInt("currentModeType", 0),
                debugEnabled = obj.optBoolean("debugEnabled", false),
                debugSectionUnlocked = obj.optBoolean("debugSectionUnlocked", false),
                product3DVariant = obj.optString("product3DVariant", ""),
                batteryAlertSent = mutableListOf<Int>().also { list ->
                    val arr = obj.optJSONArray("batteryAlertSent")
                    // getInt throws JSONException for an element that cannot be read as a number,
                    // and that aborts the whole fromJson call.
                    if (arr != null) for (i in 0 until arr.length()) list.add(arr.getInt(i))
                },
                presetDisabledBySlot = mutableMapOf<String, MutableList<Int>>().also { map ->
                    val obj2 = obj.optJSONObject("presetDisabledBySlot")
                    // Slot keys are kept as strings and stored as they are.
                    if (obj2 != null) obj2.keys().forEach { hex ->
                        val arr = obj2.optJSONArray(hex)
                        // A slot whose value is not an array is skipped rather than stored as an
                        // empty list.
                        if (arr != null) map[hex] = MutableList(arr.length()) { arr.getInt(it) }
                    }
                }
            ).also { p ->
                obj.optJSONObject("effectPresetColors")?.let { eo ->
                    eo.keys().forEach { k -> eo.optJSONArray(k)?.let { p.effectPresetColors[k] = jsonToColorGroups(it) } }
                }
            }
        }
    }
}
