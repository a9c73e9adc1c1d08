/*
 * Renders one shared lighting mode as a card and lets the user add it to favorites or preview it
 * on connected devices. ModeCardRow derives colors, an icon and a short code from the SharedMode,
 * then lays out a title row, a stats row and a footer, with the artwork, a heart animation, a
 * dialog and toasts overlaid in the same Box. Local remembered flags link the parts: tapping add
 * or preview sets a flag, and keyed effects or a delayed main-thread post clear it again. Preview
 * goes through a bottom sheet built from BleService sessions that are ready and powered, and it
 * calls sendPreview once for each selected device id.
 */
package com.milerel.hiku.app.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.R
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.device.EffectColorType
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.ui.components.ModeArtworkIcon
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.Primary
import com.milerel.hiku.app.ui.theme.SoftRed
import com.milerel.hiku.app.ui.theme.light
import com.milerel.hiku.app.ui.theme.rememberHaptic
import kotlin.math.max
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// One shared mode drawn as a card with preview, add/added badge, stats and a device picker sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun ModeCardRow(
  mode: SharedMode,
  appState: AppState,
  bgColor: Color,
  showAddButton: Boolean,
  modes: List<SharedMode> = emptyList(),
  showOriginalName: Boolean = true,
): Unit {
  val modeIndex = mode.modeIndex
  val effectIndex: Int = dynamicEffects.indexOfFirst { it.id == modeIndex }.coerceAtLeast(0)
  // When the palette is empty, a fixed default RGB value stands in for the primary color.
  val primaryHex = mode.paletteHexes.firstOrNull() ?: 0x6366F1
  // Splits a 0xRRGGBB int into channels. For example, 0xFF8000 gives red 255/255 = 1.0, green
  // 128/255 ≈ 0.50 and blue 0.
  val primaryColor = Color(
    red = ((primaryHex shr 16) and 0xFF) / 255f,
    green = ((primaryHex shr 8) and 0xFF) / 255f,
    blue = (primaryHex and 0xFF) / 255f)
  val icons = getModeIconImages()
  // Looks up the icon by modeIndex and uses "sparkles" when the index falls outside the list.
  val iconName = icons.getOrElse(modeIndex) { "sparkles" }
  val displayName = mode.displayName()
  val descriptionText = t("mode_desc_" + modeIndex)
  val isFavorited = appState.myFavoriteIDs.contains(mode.id)
  val hexes = mode.paletteHexes
  val recentFavoritors = mode.recentFavoritors
  // These flags hold state per card across recompositions. The toast and dialog flags are cleared
  // by the effects or handlers below. isPreviewing only changes the preview chip's look.
  var showAddedToast by remember { mutableStateOf(false) }
  var showNoDeviceToast by remember { mutableStateOf(false) }
  var showPreviewToast by remember { mutableStateOf(false) }
  var showFavLimitDialog by remember { mutableStateOf(false) }
  var isPreviewing by remember { mutableStateOf(false) }
  var showDevicePicker by remember { mutableStateOf(false) }
  var pickerSelectedIDs by remember { mutableStateOf<Set<String>>(emptySet()) }
  val haptic = rememberHaptic()
  // Each toast effect is keyed on its own flag. When the flag turns true, the effect waits and
  // then resets it. The reset restarts the effect with false, and that run does nothing.
  LaunchedEffect(showAddedToast) {
    if (showAddedToast) {
      delay(1200)
      showAddedToast = false
    }
  }
  LaunchedEffect(showNoDeviceToast) {
    if (showNoDeviceToast) {
      delay(1200)
      showNoDeviceToast = false
    }
  }
  LaunchedEffect(showPreviewToast) {
    if (showPreviewToast) {
      // The preview toast stays up longer (2000 ms) than the added and no-device toasts (1200 ms).
      delay(2000)
      showPreviewToast = false
    }
  }
  // Card
  Box {
    // Zero-pads modeIndex to 2 digits and id to 3 digits, so modeIndex 7 and id 42 give "07042".
    // padStart never truncates, so an id of 1234 produces "071234".
    val code = mode.modeIndex.toString().padStart(2, '0') + mode.id.toString().padStart(3, '0')
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(bgColor).padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // The 60dp start padding equals the 48dp artwork box plus a 12dp gap. This keeps text clear
      // of the artwork that is drawn over the card's left side.
      Row(modifier = Modifier.padding(start = 60.dp), verticalAlignment = Alignment.CenterVertically) {
        /* Title + original name stack */
        Column(modifier = Modifier.weight(1f)) {
          Text(displayName, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
          if (showOriginalName) {
            val rawName = t("mode_name_" + mode.modeIndex)
            // The raw localized name appears only when it is non-empty and differs from the
            // display name, so a mode with no custom name shows one line.
            if ((rawName.count() > 0) && (rawName != displayName)) {
              Text(rawName,
                  color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                  style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp))
            }
          }
        }

        // Preview button
        Box(modifier = Modifier.clip(CircleShape).background(if (isPreviewing) {
          Primary.copy(alpha = 0.25f)
        } else {
          Primary.copy(alpha = 0.1f)
        }).clickable(onClick = {
          haptic.light()
          val online = BleService.sessions.values.filter { it.isReady && (it.powerState != 0) }
          if (online.isEmpty()) {
            // Uses the same ready-and-powered filter as the picker. The picker rebuilds its list
            // when it renders, so the sheet reflects sessions at that moment.
            showNoDeviceToast = true
          } else {
            // Clears the previous selection so each opening of the picker starts with nothing
            // checked.
            pickerSelectedIDs = emptySet()
            showDevicePicker = true
          }
        }).padding(horizontal = 12.dp, vertical = 6.dp)) {
          Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isPreviewing) {
              CircularProgressIndicator(
                  modifier = Modifier.size(10.dp),
                  color = Primary,
                  strokeWidth = 1.5.dp)
              Spacer(modifier = Modifier.width(4.dp))
            }
            Text(t("preview"), color = Primary, style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 12.sp))
          }
        }
        // Add badge, or "added" when already in favorites
        if (showAddButton) {
          Spacer(modifier = Modifier.width(6.dp))
          // A favorited mode shows a grey, non-clickable "added" badge, so it cannot be added
          // twice from this card.
          if (isFavorited) {
            Box(modifier = Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)).padding(horizontal = 12.dp, vertical = 6.dp)) {
              Text(t("added_1"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 12.sp))
            }
          } else {
            Box(modifier = Modifier.clip(CircleShape).background(Primary).clickable(onClick = {
              haptic.light()
              if (appState.addFavorite(mode)) {
                // A true result from addFavorite sets the flag that drives both the 1.2 s toast
                // reset and the floating heart. A false result opens the dialog below, which uses
                // the favorites-limit texts.
                showAddedToast = true
              } else {
                showFavLimitDialog = true
              }
            }).padding(horizontal = 12.dp, vertical = 6.dp)) {
              Text(t("add"), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 12.sp))
            }
          }
        }
      }

      /* Stats row */
      Row(modifier = Modifier.padding(start = 60.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        /* Brightness */
        Icon(painter = painterResource(R.drawable.ic_sun), contentDescription = null, modifier = Modifier.size(10.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
        Text("${mode.brightness}%", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
        MidDot()
        /* Speed */
        SFSymbolIcon("figure.run", null, Modifier.size(10.dp), MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
        Text(mode.speed.toString(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
        MidDot()
        /* Ratio */
        Icon(painter = painterResource(R.drawable.ic_audio_lines), contentDescription = null, modifier = Modifier.size(10.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
        // A ratio of exactly 1.0 prints "1". Other values keep one significant digit in the
        // default locale, so 0.75 prints "0.8".
        val ratioText = if (mode.ratio == 1.0f) {
          "1"
        } else {
          "%.1g".format(mode.ratio)
        }
        Text(ratioText, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
        MidDot()
        /* Direction + mirror icon: low 3 bits are the direction, bit 3 adds the mirrored icon */
        val dirIndex = mode.direction.and(0x07)
        val isH = mode.direction.and(0x08) != 0
        DirectionIcon(dirIndex, true, 10.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
        if (isH) {
          // The extra icon is always direction index 2. For example, direction 0x0B draws index 3
          // and then index 2.
          DirectionIcon(2, true, 10.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
        }
        MidDot()
        /* Color palette swatch: all colors for multi-color effects, otherwise the selected one */
        val effect = dynamicEffects.firstOrNull { it.id == mode.modeIndex }
        // If modeIndex matches no dynamic effect, effect is null and the card falls back to the
        // single-color branch.
        val swatchColors = if (effect != null && effect.colorType != EffectColorType.SINGLE) {
          hexes.map { hex ->
            Color(
              red = ((hex shr 16) and 0xFF) / 255f,
              green = ((hex shr 8) and 0xFF) / 255f,
              blue = (hex and 0xFF) / 255f)
          }
        } else {
          // max(0, lastIndex) keeps the range valid when hexes is empty, because lastIndex is then
          // -1. With 5 colors, an index of 9 is clamped to 4.
          val colorIndex = mode.paletteColorIndex.coerceIn(0, max(0, hexes.lastIndex))
          // If hexes is empty, the clamped index 0 misses, so the fallback picks the first color
          // or the default.
          val hex = hexes.getOrElse(colorIndex) { hexes.firstOrNull() ?: 0x6366F1 }
          listOf(Color(
            red = ((hex shr 16) and 0xFF) / 255f,
            green = ((hex shr 8) and 0xFF) / 255f,
            blue = (hex and 0xFF) / 255f))
        }
        // Two or more colors draw a 36dp horizontal gradient, and one color draws an 18dp solid
        // bar. A multi-color effect with no hexes yields an empty list and falls back to
        // primaryColor.
        Box(modifier = Modifier.width(if (swatchColors.size > 1) 36.dp else 18.dp).height(8.dp).clip(RoundedCornerShape(4.dp)).background(
            if (swatchColors.size > 1) Brush.horizontalGradient(swatchColors) else SolidColor(swatchColors.firstOrNull() ?: primaryColor)))
      }

      Row(verticalAlignment = Alignment.CenterVertically) {
        // The 48dp width matches the artwork box, so the code text is centered beneath the icon.
        Text("#" + code, modifier = Modifier.width(48.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp))
        Spacer(modifier = Modifier.width(12.dp))
        AvatarCluster(mode.avatarUrl, mode.nickname, recentFavoritors, primaryColor)
        Spacer(modifier = Modifier.weight(1f))
        // The device model appears only when it is non-null and non-empty, with commas shown as
        // slashes.
        mode.deviceModel?.takeIf { it.isNotEmpty() }?.let { model ->
          Text(model.replace(",", "/"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
          Spacer(modifier = Modifier.width(6.dp))
        }
        // useCount is printed as stored, followed by the localized "in use" label.
        Text("${mode.useCount} ${t("in_use")}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
      }
    }

    /* Effect artwork icon */
    Box(modifier = Modifier.size(48.dp).align(Alignment.CenterStart).offset(x = 16.dp).clip(RoundedCornerShape(12.dp)).background(primaryColor.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
      ModeArtworkIcon(mode.modeIndex, primaryColor, Modifier.size(20.dp), symbolName = iconName)
    }

    /* Floating heart after adding */
    val heartOffsetY = remember { Animatable(0f) }
    // Both Animatables survive recomposition, so repeated adds reuse them instead of creating new
    // ones.
    val heartAlpha = remember { Animatable(0f) }
    LaunchedEffect(showAddedToast) {
      // The effect also reruns when the toast flag resets to false, and this return ignores that
      // run.
      if (!showAddedToast) return@LaunchedEffect
      // Snapping back to offset 0 and full opacity makes each add start the heart from the same
      // spot.
      heartOffsetY.snapTo(0f)
      heartAlpha.snapTo(1f)
      // The rise of 24dp upward and the fade both run in parallel for 600 ms. coroutineScope
      // returns once both finish.
      coroutineScope {
        launch { heartOffsetY.animateTo(-24f, tween(durationMillis = 600)) }
        launch { heartAlpha.animateTo(0f, tween(durationMillis = 600)) }
      }
    }
    // The heart stays composed only while it is visible, so it leaves the tree once the fade
    // reaches zero.
    if (heartAlpha.value > 0f) {
      Icon(Icons.Filled.Favorite, contentDescription = null,
          modifier = Modifier.align(Alignment.Center).offset(y = heartOffsetY.value.dp).size(32.dp),
          tint = SoftRed.copy(alpha = heartAlpha.value))
    }

    if (showFavLimitDialog) {
      AlertDialog(
          onDismissRequest = { showFavLimitDialog = false },
          confirmButton = { TextButton(onClick = { showFavLimitDialog = false }) { Text(t("ok")) } },
          title = { Text(t("favorites_limit_title")) },
          text = { Text(t("favorites_limit_message")) })
    }
    // Both toasts are pinned to the card's bottom center, and their own timed effects hide them.
    if (showNoDeviceToast) {
      Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp).clip(RoundedCornerShape(50)).background(SoftRed.copy(alpha = 0.85f)).padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(t("no_online_devices_available_to_play"), color = Color.White, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold))
      }
    }
    if (showPreviewToast) {
      Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp).clip(RoundedCornerShape(50)).background(Primary.copy(alpha = 0.9f)).padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(t("preview_auto_recover"), color = Color.White, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold))
      }
    }
  }

  // The sheet is emitted outside the card Box, so its layout does not depend on the card's size.
  if (showDevicePicker) {
    val ready = BleService.sessions.values.filter { it.isReady && (it.powerState != 0) }
    // (device id, display name, serial number) for every ready, powered session
    val options = ready.mapNotNull { s ->
      val deviceId = (s.connectedDeviceId?.takeIf { it.count() > 0 }) ?: s.peripheralAddress
      if (deviceId.count() == 0) {
        return@mapNotNull null
      }
      // The first app device whose id, serialNumber or bleUuid equals the session id wins. With no
      // match, the row shows the raw id and takes the serial from the session.
      val dev = appState.devices.firstOrNull { (it.id == deviceId) || (it.serialNumber == deviceId) || (it.bleUuid == deviceId) }
      val deviceName = dev?.name ?: deviceId
      // Empty serials count as missing at both sources, so a row shows no serial text rather than
      // a blank one.
      val serial = dev?.serialNumber?.takeIf { it.count() > 0 } ?: s.serialNumber?.takeIf { it.count() > 0 }
      Triple(deviceId, deviceName, serial)
    }
    // allSelected is false when there are no options, so the toggle then reads "all" and selecting
    // all yields an empty set.
    val allSelected = options.count() > 0 && options.all { pickerSelectedIDs.contains(it.first) }
    AppModalBottomSheet(
        { showDevicePicker = false },
        rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
      // The sheet content is fixed at half the screen height, so an 800dp screen gives 400dp.
      Column(modifier = Modifier.fillMaxWidth().height((LocalConfiguration.current.screenHeightDp * 0.5f).dp).padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SheetTitle(t("select_device"))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
          // The toggle selects every listed id or clears them all. It never keeps a partial
          // selection.
          TextButton(onClick = {
            if (allSelected) {
              pickerSelectedIDs = emptySet()
            } else {
              pickerSelectedIDs = options.map { it.first }.toSet()
            }
          }) { Text(if (allSelected) {
            t("none")
          } else {
            t("all")
          }) }
        }
        for ((id, name, serial) in options) {
          val selected = pickerSelectedIDs.contains(id)
          Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)).clickable(onClick = {
            pickerSelectedIDs = if (selected) {
              // Each toggle assigns a new set instead of mutating the old one, so the state change
              // triggers recomposition.
              pickerSelectedIDs - id
            } else {
              pickerSelectedIDs + id
            }
          }).padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            SFSymbolIcon(if (selected) "checkmark.circle.fill" else "circle", null, Modifier.size(22.dp),
                if (selected) Primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
            if (!serial.isNullOrEmpty()) {
              Text(serial, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
            }
          }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // The preview button is dimmed and disabled while no device is selected, so an empty set
        // never reaches the loop below.
        Box(modifier = Modifier.fillMaxWidth().clip(CircleShape).background(if (pickerSelectedIDs.isEmpty()) {
          Primary.copy(alpha = 0.3f)
        } else {
          Primary
        }).clickable(enabled = pickerSelectedIDs.isNotEmpty(), onClick = {
          haptic.light()
          showDevicePicker = false
          isPreviewing = true
          for (id in pickerSelectedIDs) {
            // sendPreview runs once for each selected id, one after another, on the click
            // handler's thread.
            sendPreview(mode, id)
          }
          showPreviewToast = true
          Handler(Looper.getMainLooper()).postDelayed({
            isPreviewing = false
          }, 3000)
        }).padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
          Text(t("preview"), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold))
        }
      }
    }
  }
}
