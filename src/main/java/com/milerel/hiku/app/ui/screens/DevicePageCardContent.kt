/*
 * Adapts one DeviceModel to DeviceGridCard on a device page. Selection comes from whether the
 * model's id is in selectedIds. The tap, long-press and zoom-bounds callbacks are bound to this
 * model before they are handed on.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel

@Composable
internal fun DevicePageCardContent(
    model: DeviceModel,
    selectedIds: Set<String>,
    selectionMode: Boolean,
    isDark: Boolean,
    appState: AppState,
    onTap: (DeviceModel) -> Unit,
    onLongPress: (DeviceModel) -> Unit,
    onCardZoomBounds: ((String, Rect) -> Unit)?,
    sharedTransition: DeviceSharedTransition,
    cardScope: AnimatedVisibilityScope,
    enableProduct3D: Boolean
) {
    // Zoom bounds are forwarded together with model.id. When onCardZoomBounds is null, the bounds
    // are dropped without any call.
    DeviceGridCard(
        model = model,
        isSelected = selectedIds.contains(model.id),
        selectionMode = selectionMode,
        isDark = isDark,
        appState = appState,
        onTap = { onTap(model) },
        onLongPress = { onLongPress(model) },
        onZoomBoundsApply = { b -> onCardZoomBounds?.invoke(model.id, b) },
        sharedTransition = sharedTransition,
        animatedVisibilityScope = cardScope,
        enableProduct3D = enableProduct3D,
    )
}
