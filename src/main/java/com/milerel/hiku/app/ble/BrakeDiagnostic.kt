/*
 * Holds one brake-detection diagnostic sample reported by a device and turns it into display text.
 * The secondary constructor maps the parser's fields onto the primary properties purely by
 * position. qualityText decodes the flags bitmask and sourceText decodes the low two bits of
 * lastSource. detailText combines both labels with every raw value.
 */
package com.milerel.hiku.app.ble

/**
 * ts defaults to the time this object is built, not to when the device took the sample.
 */
data class BrakeDiagnostic(
    val deviceId: String,
    val ts: Long = System.currentTimeMillis(),
    val sampleSeq: Int?,
    val sampleUptimeTicks: Long?,
    val flags: Int,
    val norm: Int,
    val reference: Int,
    val longitudinal: Int,
    val vertical: Int,
    val votes: Int,
    val lastEvent: Int,
    val lastSource: Int,
    val lastFlags: Int,
    val lastNorm: Int,
    val lastProj: Int,
    val lastVotes: Int,
) {
    /** The diagnostic packet's parser names the same fields, in the same order, otherwise. */
    constructor(
        deviceId: String, boostTimerSeconds: Int?, cbOffTimerTicks: Long?, timerTicks: Int,
        activatePeakCurrentTicks: Int, activateMeanCurrentTicks: Int, releaseMeanCurrentTicks: Int,
        activateChargeTicks: Int, lightningCurrentAfterBrake: Int, rssi: Int, focStatus: Int,
        controllerTemp: Int, releaseChargeTicks: Int, releasePeakCurrentTicks: Int, controllerState: Int,
    ) : this(
        deviceId = deviceId, sampleSeq = boostTimerSeconds, sampleUptimeTicks = cbOffTimerTicks,
        flags = timerTicks, norm = activatePeakCurrentTicks, reference = activateMeanCurrentTicks,
        longitudinal = releaseMeanCurrentTicks, vertical = activateChargeTicks, votes = lightningCurrentAfterBrake,
        lastEvent = rssi, lastSource = focStatus, lastFlags = controllerTemp, lastNorm = releaseChargeTicks,
        lastProj = releasePeakCurrentTicks, lastVotes = controllerState,
    )

    /**
     * Zero flags yield the normal label; otherwise each set bit among 1, 2, 4, 8 and 16
     * contributes its label in ascending bit order.
     */
    val qualityText: String
        get() = if (flags == 0) {
            "正常"
        } else {
            // For flags=5, bits 1 and 4 match, giving two labels joined as "first/second".
            val names = listOf(
                1 to "减载过滤",
                2 to "冲击过滤",
                4 to "姿态过滤",
                8 to "量程饱和",
                16 to "恢复等待",
            ).filter { (bit, _) -> flags and bit != 0 }.map { (_, name) -> name }
            // If only unlisted bits are set, e.g. flags=32, the filter leaves nothing and the
            // fallback label embeds the raw value 32.
            names.ifEmpty { listOf("未知保护($flags)") }.joinToString("/")
        }

    // Low two bits of lastSource: bit 0 = hard brake, bit 1 = sustained deceleration
    val sourceText: String
        get() = when (lastSource and 0x3) {
            1 -> "急刹"
            2 -> "持续减速"
            3 -> "急刹+持续减速"
            else -> "无"
        }

    /**
     * A null sampleSeq or sampleUptimeTicks prints as "unknown" instead of "null".
     */
    val detailText: String
        get() = "检测=${qualityText} 最近触发=${sourceText} flags=$flags norm=$norm ref=$reference long=$longitudinal vertical=$vertical votes=$votes lastEvent=$lastEvent lastSource=$lastSource lastFlags=$lastFlags lastNorm=$lastNorm lastProj=$lastProj lastVotes=$lastVotes sampleSeq=${sampleSeq ?: "unknown"} sampleUptimeTicks=${sampleUptimeTicks ?: "unknown"}"
}
