/*
 * Draws one card in a mode list and, when it is tapped, records the chosen mode and sends that
 * mode's stored settings to a BLE device. The caller supplies every input. The MutableState
 * holders for the highlight indexes and the icon tap revision belong to the surrounding list, so
 * writes made here recompose the other cards too. Content draws the card and routes clicks to
 * onModeClick. That method loads the device parameters, saves the new last mode, moves the
 * highlight and, if the device is ready, encodes the mode in one of three packet layouts. It ends
 * by calling onModeSelected. A currentPage of 0 means the dynamic list, and any other value means
 * the music list.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.EffectMeta
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.device.dynamicModeCommandPackets
import com.milerel.hiku.app.device.loadDeviceParams
import com.milerel.hiku.app.device.musicEffects
import com.milerel.hiku.app.device.persistentDynamicDirection
import com.milerel.hiku.app.device.saveDeviceParams
import com.milerel.hiku.app.ui.components.ModeArtworkIcon
import com.milerel.hiku.app.ui.components.hasModeArtwork
import com.milerel.hiku.app.ui.theme.light

/**
 * idx is the card's position in dynamicEffects when currentPage is 0, and in musicEffects
 * otherwise. Every branch in onModeClick relies on that pairing.
 */
internal class ModeListSheetItemContent(
    private val isSelected: Boolean,
    private val c0: Color,
    private val c1: Color,
    private val modeCardBg: Color,
    private val haptic: HapticFeedback,
    private val currentPage: Int,
    private val lastIconModeId: MutableState<Int?>,
    private val iconTapRevision: MutableIntState,
    private val effect: EffectMeta,
    private val deviceId: String,
    private val idx: Int,
    private val appState: AppState,
    private val onModeSelected: (Int, Int) -> Unit,
    private val currentDynIdx: MutableIntState,
    private val currentMusIdx: MutableIntState,
) {
    // Card for one mode in the mode list; tapping it selects and applies the mode.
    @Composable
    fun Content() {
        // The clip and the border use the same shape, so the background and outline follow the
        // same rounded corners.
        val shape = RoundedCornerShape(18.dp)
        // A linear gradient whose end is at infinite coordinates stretches from the top-left to
        // the bottom-right of the drawn area, whatever size the card is.
        val bg = if (isSelected)
            Modifier
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(c0, c1),
                        start = Offset.Zero,
                        end = Offset(Float.POSITIVE_INFINITY,
                                     Float.POSITIVE_INFINITY),
                    ),
                )
                .border(width = 1.5.dp, color = Color.White.copy(alpha = 0.30f), shape = shape)
        else
            Modifier
                .background(color = modeCardBg)
                .border(width = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), shape = shape)
        // clip comes before then(bg), so the gradient or solid background is cut to the rounded
        // shape. The click handler is attached to the whole 72 dp card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .clip(shape)
                .then(bg)
                .clickable { onModeClick() },
            contentAlignment = Alignment.Center,
        ) {
            // An intrinsic max width lets the row shrink to its content, so it stays centred in
            // the Box. Because the Column has weight with fill = false, long labels give up space
            // and are ellipsized instead of pushing the icon out.
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .width(IntrinsicSize.Max),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Font padding is turned off and line heights are fixed, so the two
                    // single-line labels fit the card's fixed height.
                    Text(
                        text = effect.localizedName,
                        color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontSize = if (isSelected) 15.sp else 14.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                        lineHeight = if (isSelected) 18.sp else 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = LocalTextStyle.current.copy(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                    )
                    Text(
                        text = effect.localizedSub,
                        color = if (isSelected) Color.White.copy(alpha = 0.7f)
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = LocalTextStyle.current.copy(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                    )
                }
                // Artwork appears only on the dynamic page. Only the card whose id matches
                // lastIconModeId receives the live tap revision; every other card gets 0. For
                // example, after two taps on mode 5, that card's icon sees 2 and the rest see 0.
                if (currentPage == 0 && hasModeArtwork(effect.id)) {
                    ModeArtworkIcon(
                        modeId = effect.id,
                        tint = if (isSelected) Color.White else c0,
                        modifier = Modifier.size(32.dp).alpha(if (isSelected) 0.6f else 1f),
                        selected = isSelected,
                        tapRevision = if (lastIconModeId.value ==
                            effect.id) iconTapRevision.intValue else 0,
                    )
                }
            }
        }
    }

    /**
     * Order matters here: persistence and the highlight update happen before the BLE check, so
     * they take effect even when the device is offline.
     */
    private fun onModeClick() {
        haptic.light()
        // The revision is incremented on every dynamic-page tap, including repeat taps on the same
        // card, so the icon can react each time.
        if (currentPage == 0) {
            lastIconModeId.value = effect.id
            iconTapRevision.intValue++
        }
        // Persist the last active mode; an index outside the list falls back
        // to a default id.
        val params = loadDeviceParams(deviceId)
        if (currentPage == 0) {
            params.lastDynamicId = dynamicEffects.getOrNull(idx)?.id ?: 0
        } else {
            params.lastMusicId = musicEffects.getOrNull(idx)?.id ?: 200
        }
        // Saving is unconditional. The saved last mode stays even if nothing is sent afterwards.
        saveDeviceParams(deviceId, params)
        // Move the highlight to the tapped mode.
        if (currentPage == 0) currentDynIdx.intValue = idx
        else currentMusIdx.intValue = idx

        // One-tap apply: send speed/brightness/ratio/color/direction to the device.
        // The device is matched by id, serial number or BLE UUID; if none matches,
        // readiness is checked by the id itself.
        val dev = appState.devices.firstOrNull {
            it.id == deviceId || it.serialNumber == deviceId || it.bleUuid == deviceId
        }
        val isReadyVal = dev?.let { BleService.isDeviceReady(it) } ?: BleService.isDeviceReady(deviceId)
        if (isReadyVal) {
            val mm = currentPage
            val modeId = effect.id.toByte()
            // If no ModeParams are stored for this effect on the current page, default ModeParams
            // are used.
            val mp  = if (mm == 0) params.dynamicModes[effect.id] ?: ModeParams()
                      else params.musicModes[effect.id]     ?: ModeParams()
            // Speed is clamped to 1..20 before it is narrowed to a byte.
            val spd = mp.speed.toInt().coerceIn(1, 20).toByte()
            // Brightness is stored as a percentage and scaled to 0..255. For example, 50 gives 50
            // * 255 / 100 = 127.5, which truncates to 127.
            val bri = (mp.brightness * 255.0 / 100.0).toInt().coerceIn(0, 255).toByte()
            // Ratio is multiplied by 100 and clamped to 1..255. For example, 0.5 becomes 50 and 0
            // becomes 1. Values above 127 become negative bytes, but their low 8 bits are kept.
            val rat = (mp.ratio * 100.0).toInt().coerceIn(1, 255).toByte()
            // The colour index is clamped to 0..4. If colorHexes is shorter than that index,
            // 0xFF0000 is used instead.
            val cIdx = mp.selectedColorIndex.coerceIn(0, 4)
            val coreHex = mp.colorHexes.getOrElse(cIdx) { 0xFF0000 }
            // The packed RGB is split into channels. For example, 0x12AB34 gives r = 0x12, g =
            // 0xAB and b = 0x34.
            val r  = ((coreHex shr 16) and 0xFF).toByte()
            val g  = ((coreHex shr 8) and 0xFF).toByte()
            val b  = (coreHex and 0xFF).toByte()
            // Dynamic modes work out their direction through persistentDynamicDirection from the
            // current and base directions. Music modes only clamp the stored direction to 0..5.
            val dir = (
                if (mm == 0) persistentDynamicDirection(
                    effect.id, effect.supportedDirs, mp.direction, mp.baseDirection,
                ) else mp.direction.coerceIn(0, 5)
            ).toByte()

            when {
                // Mode 239 has its own 6-byte layout: mode, repeat count, brightness, ratio,
                // direction and, last, speed. Its direction is read from the saved dynamic entry
                // for 239, with 255 passed when none exists and a base of 0.
                effect.id == 239 -> {
                    val allRepeat = mp.allRepeat.coerceIn(1, 20).toByte()
                    val headTailDir = persistentDynamicDirection(
                        239,
                        effect.supportedDirs,
                        params.dynamicModes[239]?.direction ?: 255,
                        0,
                    )
                    BleService.writeCommandToDevice(
                        byteArrayOf(modeId, allRepeat, bri, rat, headTailDir.toByte(), spd),
                        deviceId,
                    )
                }
                mm == 0 -> {
                    // Single-colour effects send no palette. Otherwise the first active slot
                    // becomes the fallback colour. The and 0xFF masks undo byte sign extension, so
                    // the byte 0xAB (-85) turns back into 171.
                    val multiSlots =
                        if (effect.colorType == EffectColorType.SINGLE) null
                        else effect.activeSlotColors(mp.colorGroup, params)
                    val fallbackColor = multiSlots?.firstOrNull()
                        ?: Triple(
                            r.toInt() and 0xFF,
                            g.toInt() and 0xFF,
                            b.toInt() and 0xFF,
                        )
                    // The helper may return several packets. They are written in the order
                    // returned.
                    for (packet in dynamicModeCommandPackets(
                        mode = effect.id,
                        speed = spd.toInt() and 0xFF,
                        brightness = bri.toInt() and 0xFF,
                        length = rat.toInt() and 0xFF,
                        direction = dir.toInt() and 0xFF,
                        color = fallbackColor,
                        palette = multiSlots,
                    )) {
                        BleService.writeCommandToDevice(packet, deviceId)
                    }
                }
                else -> {
                    // For multi-colour music modes, the colours are sent before the mode command,
                    // limited to the effect's colorCount entries.
                    if (effect.colorType != EffectColorType.SINGLE) {
                        BleService.setColorsFromHex(
                            mp.colorHexes.take(effect.colorType.colorCount),
                            deviceId,
                        )
                    }
                    // The music command is 8 bytes: mode, speed, brightness, ratio, the three RGB
                    // channels and direction.
                    BleService.writeCommandToDevice(
                        byteArrayOf(modeId, spd, bri, rat, r, g, b, dir),
                        deviceId,
                    )
                }
            }
        }
        // This is called on every tap, whether or not anything was sent to the device.
        onModeSelected(idx, currentPage)
    }
}
