/*
 * Holds one sampled debug and state record from the device and renders it as two display strings:
 * summaryText for a list row and detailText for the full line. Fields after uptimeMs default to
 * zero, empty or null, so callers may omit them. The secondary constructor hands its arguments to
 * the primary one by position, so its N-th parameter fills the N-th primary field whatever its
 * name, and brakeDiagnostic stays null.
 */
package com.milerel.hiku.app.ble

/**
 * 单条调试 + 状态采样记录。
 */
data class DebugRecord(
    val ts: Long,
    val seq: Int,
    val proj: Short,
    val mag: Int,
    val ax: Short,
    val ay: Short,
    val az: Short,
    val brake: Boolean,
    val gyro: Boolean,
    val adcMv: Int,
    val batPct: Int,
    val charging: Boolean,
    val trigCnt: Int,
    val uptimeMs: Long,
    val poseLock: Int = 0,
    val fwdX: Short = 0,
    val fwdY: Short = 0,
    val fwdZ: Short = 0,
    val mountValid: Int = 0,
    val absMag: Int = 0,
    val thrBle: Int = 0,
    val deviceId: String = "",
    val brakeDiagnostic: BrakeDiagnostic? = null,
) {
    /** The debug packet's parser names the same fields, in the same order, otherwise. */
    constructor(
        timestampMs: Long, btState: Int, btRssi: Short, btVolt: Int, tempSet: Short, tempCurrent: Short,
        btCurrent: Short, chamberRegulated: Boolean, detected: Boolean, cbVolt: Int, cbState: Int,
        backgroundLighting: Boolean, boostSeconds: Int, chamberTempUnit: Long, chamberState: Int,
        cbTempSet: Short, lsState: Short, mainControllerState: Short, mainControllerRssi: Int,
        cbBoostCount: Int, cbPresetCount: Int, deviceId: String,
    ) : this(
        timestampMs, btState, btRssi, btVolt, tempSet, tempCurrent, btCurrent, chamberRegulated, detected,
        cbVolt, cbState, backgroundLighting, boostSeconds, chamberTempUnit, chamberState, cbTempSet, lsState,
        mainControllerState, mainControllerRssi, cbBoostCount, cbPresetCount, deviceId, brakeDiagnostic = null,
    )

    /** 列表行的首要信息：刹车状态 + 诊断质量 + 最近触发来源。 */
    val summaryText: String
        get() {
            val brakeText = if (brake) "触发" else "未触发"
            val diag = brakeDiagnostic
            // With no brakeDiagnostic, both the quality and the source fall back to fixed
            // placeholder text, so the summary always has three parts.
            val candidateText = diag?.qualityText ?: "无配对诊断"
            val sourceText = diag?.sourceText ?: "未知"
            return "刹车=$brakeText  检测=$candidateText  最近触发=$sourceText"
        }

    /** absMag、thrBle、uptimeMs 以缩放单位保存，显示时乘回。 */
    val detailText: String
        get() = run {
            // The diagnostic suffix is empty when brakeDiagnostic is null. For example, absMag 10
            // shows abs=1280, thrBle 5 shows thr=80 and uptimeMs 4 shows up=1024ms; only
            // mountValid 0xAA shows ✓.
            val diag = brakeDiagnostic?.let { "  | ${it.detailText}" } ?: ""
            "proj=$proj mag=$mag abs=${absMag * 128} thr=${thrBle * 16}  " +
            "ax=${ax} ay=${ay} az=${az}  brake=${if (brake) "ON" else "OFF"} gyro=${if (gyro) "ON" else "OFF"} " +
            "lock=$poseLock trig=$trigCnt  fwd=($fwdX,$fwdY,$fwdZ)${if (mountValid == 0xAA) "✓" else "?"}  " +
            "${adcMv}mV ${batPct}%${if (charging) " ⚡" else ""}  up=${uptimeMs * 256}ms$diag"
        }
}
