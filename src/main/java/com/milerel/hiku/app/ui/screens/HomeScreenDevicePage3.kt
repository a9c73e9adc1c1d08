/*
 * Shows the home screen's devices as a two-column grid or a one-column list, and crossfades
 * between the two when the grid flag in AppState changes. The constructor captures every input,
 * and the BoxScope invoke operator draws them, shifted down by a pull offset held in a State. The
 * local changed flag lags behind the real mode, so the old layout stays on screen while it fades
 * out. Only then does the layout swap and fade back in. Every card sends taps, long presses and
 * zoom-bound captures to the constructor callbacks, tagged with its device id.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel

/**
 * Only contentPullOffset arrives as a State. The other inputs are plain values fixed when the page
 * is built.
 */
internal class HomeScreenDevicePage3(
    private val contentPullOffset: State<androidx.compose.ui.unit.Dp>,
    private val appState: AppState,
    private val activeControlId: String,
    private val selectedIDs: Set<String>,
    private val selectionMode: Boolean,
    private val isDark: Boolean,
    private val onTap: (DeviceModel) -> Unit,
    private val onLongPress: (DeviceModel) -> Unit,
    private val onCardZoomBounds: (String, Rect?) -> Unit,
    private val sharedTransition: DeviceSharedTransition,
    private val enableProduct3D: Boolean
) {
    @Composable
    operator fun BoxScope.invoke() {
        Box(Modifier.fillMaxSize().offset(
            y = contentPullOffset.value
        )) {
            // changed starts equal to the current mode, so the effect's first run takes the early
            // return and does not animate on entry.
            var changed by remember { mutableStateOf(appState.isGridMode) }; var isSwitchingMode by remember { mutableStateOf(false) }; val gridAlpha = remember { Animatable(1f) }; LaunchedEffect(appState.isGridMode) {
                // A crossfade is needed only when the layout being drawn differs from the mode now
                // requested.
                val crossfade = changed != appState.isGridMode
                if (!crossfade) {
                    changed = appState.isGridMode; return@LaunchedEffect
                }
                isSwitchingMode = true
                // The layout is swapped only after alpha reaches 0, so the swap happens while the
                // content is invisible. A full switch takes 150 ms out plus 250 ms in, 400 ms in
                // total.
                gridAlpha.animateTo(0f, animationSpec = tween(150, easing = EaseIn))
                changed = appState.isGridMode; gridAlpha.animateTo(1f, animationSpec = tween(250, easing = EaseOut))
                isSwitchingMode = false
            }; Box(Modifier.fillMaxSize().graphicsLayer {
                // Scale follows alpha from 0.985 up to 1.0. For example, alpha 0.5 gives 0.985 +
                // 0.0075 = 0.9925, so content shrinks slightly as it fades.
                alpha = gridAlpha.value; val s = 0.985f + 0.015f * gridAlpha.value; scaleX = s
                scaleY = s
            }) {
                // This branches on the lagging flag, not on appState.isGridMode, so the swap waits
                // for the fade-out.
                if (changed) {
                    LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(
                        horizontal = 16.dp
                    ), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(
                        10.dp
                    )) {
                        // Items are keyed by device id so each card keeps its state when the list
                        // changes order. Lazy layouts reject duplicate keys, so each id must be
                        // unique.
                        items(appState.devices.size, key = { index -> appState.devices[index].id }) { deviceIndex ->
                            // Grid mode
                            val device = appState.devices[deviceIndex]; DeviceTile(transitionModifier = sharedTransition.cardModifier(device.id), device = device, cardStyle = appState.cardStyle, enableProduct3D = enableProduct3D, isGlassMode = appState.isGlassMode, isDiscoveryMode = appState.isDiscoveryMode, selectionMode = selectionMode, isSelected = selectedIDs.contains(device.id), onSelect = { onTap(device) }, onZoomBoundsCapture = { mapped -> onCardZoomBounds(device.id, mapped) }, isActive = (activeControlId == device.id), onClick = { onTap(device) }, onLongClick = { onLongPress(device) }, modifier = Modifier, isDark = isDark)
                        }; item(span = { GridItemSpan(2) }) {
                            // Spanning both columns makes the 8 dp bottom spacer a full row rather
                            // than half of one.
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(
                        horizontal = 16.dp
                    ), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // List items use the same id keys and callbacks as the grid, so a card
                        // keeps the same identity in either mode.
                        items(appState.devices.size, key = { index -> appState.devices[index].id }) { deviceIndex ->
                            // List mode
                            val device = appState.devices[deviceIndex]; DeviceListItem(transitionModifier = sharedTransition.cardModifier(device.id), device = device, cardStyle = appState.cardStyle, enableProduct3D = enableProduct3D, isGlassMode = appState.isGlassMode, isDiscoveryMode = appState.isDiscoveryMode, selectionMode = selectionMode, isSelected = selectedIDs.contains(device.id), onSelect = { onTap(device) }, onZoomBoundsCapture = { mapped -> onCardZoomBounds(device.id, mapped) }, isActive = (activeControlId == device.id), isDark = isDark, onClick = { onTap(device) }, onLongClick = { onLongPress(device) })
                        }; item {
                            // In a single column the trailing spacer already fills the full width,
                            // so it needs no span.
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
        }
    }
}
