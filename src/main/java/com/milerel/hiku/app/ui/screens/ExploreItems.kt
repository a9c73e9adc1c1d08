/*
 * Supplies the helpers and row composables that the Explore tab's pager and sheets draw from.
 * Opening a mode from outside ExploreScreen goes through pendingOpenSharedMode, a module-level
 * state that requestOpenSharedMode writes and that ExploreScreen reads and clears. The colour and
 * index helpers turn a SharedMode's palette, modeIndex and id into what the rows display. The row
 * composables take their state and click actions from the caller. The action builders return
 * lambdas that do nothing until they are invoked.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.SharedMode
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.ModeArtworkIcon
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.medium
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of the Explore tab that its files call and nothing else declares.

// A shared mode that a sheet other than ExploreScreen asked to open; ExploreScreen shows its detail.
internal val pendingOpenSharedMode = mutableStateOf<SharedMode?>(null)

/**
 * Only writes the shared state. Nothing opens until ExploreScreen's effect sees the value,
 * switches its sheet to the mode and sets the state back to null. Asking again for a mode equal to
 * one still pending changes nothing, because the state already holds an equal value.
 */
internal fun AppState.requestOpenSharedMode(mode: SharedMode, @Suppress("UNUSED_PARAMETER") source: String) {
    pendingOpenSharedMode.value = mode
}

// No per-mode symbol list stands in the app; every mode falls back to its caller's default.
internal fun getModeIconImages(): List<String> = emptyList()

// The mode's first palette colour, as ModeCardRow draws it.
internal fun SharedMode.getModeColor(): Color {
    // Reads the top three bytes of the packed RGB value as red, green and blue, with alpha left at
    // 1. For 0x336699 that gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6. An empty
    // palette falls back to the constant.
    val hex = paletteHexes.firstOrNull() ?: 0x6366F1
    return Color(red = ((hex shr 16) and 0xFF) / 255f, green = ((hex shr 8) and 0xFF) / 255f, blue = (hex and 0xFF) / 255f)
}

// "#" + modeIndex padded to 2 digits + id padded to 3, the code ModeCardRow shows.
internal fun SharedMode.getDisplayIndex(): String =
    "#" + modeIndex.toString().padStart(2, '0') + id.toString().padStart(3, '0')

/**
 * Picks a colour from sheetColors by the category's hash, so the same category always gets the
 * same colour, and null shares the colour of the empty string. mod, unlike %, returns a
 * non-negative value for negative hash codes, which keeps the index in range.
 */
internal fun getModeColorByCategory(category: String?): Color =
    sheetColors[(category ?: "").hashCode().mod(sheetColors.size)]

@Composable
internal fun listDivider(padding: Int) {
    // padding is read as dp and insets only the start of the line.
    HorizontalDivider(modifier = Modifier.padding(start = padding.dp), thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
}

// One row of the latest shared modes; tapping it opens the mode's detail sheet.
@Composable
internal fun ServerModeItem(
    modes: List<SharedMode>,
    index: Int,
    appState: AppState,
    @Suppress("UNUSED_PARAMETER") isDark: Boolean,
    cardBg: Long,
    serverModes: SnapshotStateList<SharedMode>,
    sheetTargetState: MutableState<SheetTarget?>,
) {
    // index must lie within modes. A tap sets sheetTargetState, which opens the detail sheet,
    // while the row itself receives serverModes as its list.
    val mode = modes[index]
    Box(modifier = Modifier.scrollEntrance().clickable { sheetTargetState.value = SheetTarget.ModeCard(mode) }) {
        // cardBg arrives as a packed ARGB Long and is turned back into a Color here.
        ModeCardRow(mode = mode, appState = appState, bgColor = Color(cardBg), showAddButton = true, modes = serverModes)
    }
}

@Composable
internal fun EmptyServerModesMessage() {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SFSymbolIcon("sparkles", null, Modifier.size(36.dp), MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f))
        Text(t("share_a_mode_to_get_started"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun ExploreListFooter() {
    Spacer(Modifier.height(24.dp))
}

// Row of the popular or favorites sheet: rank, artwork, names and a heart with the use count.
@Composable
internal fun PopularModeRow(
    mode: SharedMode,
    rankLabel: String,
    rankColor: Color?,
    inFavorites: Boolean,
    cardBg: Color,
    onClick: () -> Unit,
    onHeartClick: () -> Unit,
) {
    // The first padding sits outside the clip and background, so it acts as a margin. The last
    // padding comes after clickable and pads the content, so the whole card surface responds to
    // taps.
    Row(
        modifier = Modifier.scrollEntrance().padding(start = 16.dp, end = 16.dp, bottom = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(cardBg).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 20 dp width keeps the artwork and names aligned whatever the rank label is. A
        // null rankColor falls back to the dimmed surface colour.
        Text(rankLabel, modifier = Modifier.width(20.dp), textAlign = TextAlign.Center,
            color = rankColor ?: MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold))
        val color = mode.getModeColor()
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            ModeArtworkIcon(mode.modeIndex, color, Modifier.size(20.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(mode.displayName(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
            Text(mode.nickname, maxLines = 1, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                style = MaterialTheme.typography.labelSmall)
        }
        // The heart has its own clickable, so a tap on it runs onHeartClick instead of the card's
        // onClick. The number beside it is the mode's useCount.
        Row(Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onHeartClick).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (inFavorites) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, null, Modifier.size(18.dp),
                tint = if (inFavorites) AppTheme.softRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            Text("${mode.useCount}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Card of the creations sheet: leading icon and title.
@Composable
internal fun CreationCard(
    title: String,
    isFavorite: Boolean,
    cardColor: Color,
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
) {
    // Uses the same margin and padding layout as PopularModeRow. leading is whatever composable
    // the caller supplies, drawn before the title.
    Row(
        modifier = Modifier.scrollEntrance().padding(start = 16.dp, end = 16.dp, bottom = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(cardColor).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Text(title, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
        // The heart has no click of its own, so a tap on it goes to the card's onClick.
        if (isFavorite) Icon(Icons.Filled.Favorite, null, Modifier.size(16.dp), tint = AppTheme.softRed)
    }
}

// Apply action of the creations dialog: closes it and sends the mode to the device.
internal fun onModeSelected(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    selectedMode: MutableState<SharedMode?>,
    mode: SharedMode,
    @Suppress("UNUSED_PARAMETER") appState: AppState,
) {
    // selectedMode is cleared before the send is started, so the dialog closes whatever the send's
    // outcome. appState is not read.
    haptic.medium()
    selectedMode.value = null
    scope.launch { sendItem(mode) }
}

/**
 * The whole queue goes to ModeCardRow as its list, with queue[idx] as the row shown. idx must lie
 * within the queue.
 */
@Composable
internal fun ModeDetailSheetItem(queue: List<SharedMode>, appState: AppState, cardBg: Color, idx: Int) {
    Box(modifier = Modifier.scrollEntrance().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
        ModeCardRow(mode = queue[idx], appState = appState, bgColor = cardBg, showAddButton = true, modes = queue)
    }
}

// Swipe-to-delete of a favorites card: removes the mode from the favorites.
internal fun FavoritesDetailSheetItemAction(haptic: HapticFeedback, appState: AppState, mode: SharedMode): () -> Unit = {
    haptic.medium()
    appState.unfavoriteSharedMode(mode.id)
}

// Tap on a favorites card: sends the mode to the device.
internal fun FavoritesDetailSheetItemClick(mode: SharedMode): () -> Unit = { sendItem(mode) }
