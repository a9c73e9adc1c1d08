/*
 * Draws the device and group cards of the home device page, in grid and list forms. Grid and list
 * device cards differ only in inner padding (16 and 12 dp). Both go through one DeviceCardBody,
 * which reports the card's root bounds through a callback and takes a modifier from
 * DeviceSharedTransition keyed by the device id. The two animated-content wrappers pass their
 * AnimatedVisibilityScope on as `this` to DevicePageCardContent and DeviceCardContent. The group
 * cards likewise share one body, which picks English or local names.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.GroupModel
import com.milerel.hiku.app.StatusDot
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.softGreen
import com.milerel.hiku.app.ui.theme.softOrange
import com.milerel.hiku.app.ui.theme.softRed

/** A grid cell of the device page, inside the visibility animation of GridItemContent. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun AnimatedVisibilityScope.GridItemAnimatedContent(
    layoutSwitching: MutableState<Boolean>,
    model: DeviceModel,
    selectedIDs: Set<String>,
    selectionMode: Boolean,
    isDark: Boolean,
    appState: AppState,
    onTap: (DeviceModel) -> Unit,
    onLongPress: (DeviceModel) -> Unit,
    onCardZoomBounds: ((String, Rect) -> Unit)?,
    sharedTransition: DeviceSharedTransition,
    enableProduct3D: Boolean,
) = DevicePageCardContent(
    model, selectedIDs, selectionMode, isDark, appState, onTap, onLongPress, onCardZoomBounds,
    sharedTransition, this, enableProduct3D
)

/** A row of the device page, inside the visibility animation of ListItemContent. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun AnimatedVisibilityScope.ListItemAnimatedContent(
    layoutSwitching: MutableState<Boolean>,
    model: DeviceModel,
    selectedIDs: Set<String>,
    selectionMode: Boolean,
    isDark: Boolean,
    appState: AppState,
    onTap: (DeviceModel) -> Unit,
    onLongPress: (DeviceModel) -> Unit,
    onCardZoomBounds: ((String, Rect) -> Unit)?,
    sharedTransition: DeviceSharedTransition,
    enableProduct3D: Boolean,
) = DeviceCardContent(
    model, selectedIDs, selectionMode, isDark, appState, onTap, onLongPress, onCardZoomBounds,
    sharedTransition, this, enableProduct3D
)()

/**
 * Maps each StatusDot value to a dot colour: connected green, sleeping orange, shut down red,
 * offline gray. The when has no else, so a new StatusDot value will not compile until it is given
 * a colour here.
 */
private fun statusColor(model: DeviceModel): Color = when (model.statusDot) {
    StatusDot.CONNECTED -> softGreen
    StatusDot.SLEEPING -> softOrange
    StatusDot.SHUTDOWN -> softRed
    StatusDot.OFFLINE -> Color.Gray
}

/** The card both layouts share: name, status dot and battery; tap, long press, zoom bounds. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DeviceCardBody(
    model: DeviceModel,
    isSelected: Boolean,
    isDark: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onBounds: (Rect) -> Unit,
    modifier: Modifier,
    padding: Int,
) {
    // Modifier order matters here. Bounds are reported before clipping and padding, so onBounds
    // gets the whole card in root coordinates. The clip comes before the background so the fill is
    // rounded. The border comes after the background so it is drawn over it. The click area comes
    // before the padding, so taps on the padding also count.
    Column(
        modifier
            .fillMaxWidth()
            .onGloballyPositioned { onBounds(it.boundsInRoot()) }
            .clip(RoundedCornerShape(cardCornerRadius.dp))
            .background(AppTheme.cardBg(isDark))
            .then(if (isSelected) Modifier.border(2.dp, primary, RoundedCornerShape(cardCornerRadius.dp)) else Modifier)
            .combinedClickable(onClick = onTap, onLongClick = onLongPress)
            .padding(padding.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The name takes the remaining width through weight(1f), so the status dot always stays at
        // the right edge.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(model.name, color = AppTheme.textPrimary(isDark), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // An 8 dp circle filled with the colour from statusColor.
            androidx.compose.foundation.layout.Box(Modifier.size(8.dp).clip(CircleShape).background(statusColor(model)))
        }
        // Battery is shown as the raw number with a percent sign, with no clamping or formatting.
        Text("${model.battery}%", color = AppTheme.textSecondary(isDark), fontSize = 13.sp)
    }
}

/**
 * Grid form of the device card: hands the tap, long press and bounds callbacks to DeviceCardBody
 * with 16 dp padding and the shared-transition bounds modifier keyed by the device's id.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun DeviceGridCard(
    model: DeviceModel,
    isSelected: Boolean,
    selectionMode: Boolean,
    isDark: Boolean,
    appState: AppState,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onZoomBoundsApply: (Rect) -> Unit,
    sharedTransition: DeviceSharedTransition,
    animatedVisibilityScope: AnimatedVisibilityScope,
    enableProduct3D: Boolean,
) = DeviceCardBody(
    model, isSelected, isDark, onTap, onLongPress, onZoomBoundsApply,
    sharedTransition.cardBoundsModifier(model.id, animatedVisibilityScope), 16
)

/**
 * List form of the device card: the same as the grid card but with 12 dp padding, and bounds go to
 * onBoundsChanged.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun DeviceListCard(
    model: DeviceModel,
    isSelected: Boolean,
    selectionMode: Boolean,
    isDark: Boolean,
    appState: AppState,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onBoundsChanged: (Rect) -> Unit,
    sharedTransition: DeviceSharedTransition,
    animatedVisibilityScope: AnimatedVisibilityScope,
    enableProduct3D: Boolean,
) = DeviceCardBody(
    model, isSelected, isDark, onTap, onLongPress, onBoundsChanged,
    sharedTransition.cardBoundsModifier(model.id, animatedVisibilityScope), 12
)

/** A group card: its name and how many devices it holds. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GroupCardBody(g: GroupModel, isSelected: Boolean, isEnglish: Boolean, isDark: Boolean, onControlTap: () -> Unit, onLongPress: () -> Unit) {
    // Same chain as the device card apart from bounds reporting, with fixed 14 dp padding.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cardCornerRadius.dp))
            .background(AppTheme.cardBg(isDark))
            .then(if (isSelected) Modifier.border(2.dp, primary, RoundedCornerShape(cardCornerRadius.dp)) else Modifier)
            .combinedClickable(onClick = onControlTap, onLongClick = onLongPress)
            .padding(14.dp)
    ) {
        // isEnglish picks nameEn over name. The model line below follows the same choice.
        Text(if (isEnglish) g.nameEn else g.name, color = AppTheme.textPrimary(isDark), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Model name, then the group's qty after a middle dot.
        Text("${if (isEnglish) g.modelEn else g.model} · ${g.qty}", color = AppTheme.textSecondary(isDark), fontSize = 13.sp)
    }
}

/**
 * Grid form of the group card, which draws the same body as the list form.
 */
@Composable
internal fun GroupGridCard(g: GroupModel, isSelected: Boolean, selectionMode: Boolean, isEnglish: Boolean, isDark: Boolean, onControlTap: () -> Unit, onLongPress: () -> Unit) =
    GroupCardBody(g, isSelected, isEnglish, isDark, onControlTap, onLongPress)

/**
 * List form of the group card, identical in output to GroupGridCard.
 */
@Composable
internal fun GroupListCard(g: GroupModel, isSelected: Boolean, selectionMode: Boolean, isEnglish: Boolean, isDark: Boolean, onControlTap: () -> Unit, onLongPress: () -> Unit) =
    GroupCardBody(g, isSelected, isEnglish, isDark, onControlTap, onLongPress)
