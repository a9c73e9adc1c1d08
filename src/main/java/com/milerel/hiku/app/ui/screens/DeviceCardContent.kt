/*
 * Adapts one DeviceModel to DeviceListCard. It holds the card's inputs as fields and, when invoked
 * during composition, works out the selection flag and binds the model into each callback, so the
 * card calls back without arguments.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel

@OptIn(ExperimentalSharedTransitionApi::class)
internal class DeviceCardContent(
    private val model: DeviceModel,
    private val selectedIDs: Set<String>,
    private val selectionMode: Boolean,
    private val isDark: Boolean,
    private val appState: AppState,
    private val onTap: (DeviceModel) -> Unit,
    private val onLongPress: (DeviceModel) -> Unit,
    private val onCardZoomBounds: ((String, Rect) -> Unit)?,
    private val sharedTransition: DeviceSharedTransition,
    private val animatedVisibilityScope: AnimatedVisibilityScope,
    private val enableProduct3D: Boolean,
) {
    @Composable
    operator fun invoke() {
        // isSelected is a membership test: with selectedIDs {"a","b"} and model.id "b" it is true.
        // onBoundsChanged drops each rect when onCardZoomBounds is null, and otherwise tags the
        // rect with the model id.
        DeviceListCard(
            model = model,
            isSelected = selectedIDs.contains(model.id),
            selectionMode = selectionMode,
            isDark = isDark,
            appState = appState,
            onTap = { onTap(model) },
            onLongPress = { onLongPress(model) },
            onBoundsChanged = { rect -> onCardZoomBounds?.invoke(model.id, rect) },
            sharedTransition = sharedTransition,
            animatedVisibilityScope = animatedVisibilityScope,
            enableProduct3D = enableProduct3D,
        )
    }
}
