/*
 * Renders the list row at one index of appState.devices. Invoked as an extension on LazyItemScope,
 * it fetches the model, wraps ListItemAnimatedContent in AnimatedVisibility and passes its
 * constructor fields through unchanged, so each row differs only by the model found at its index.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.DeviceModel

@OptIn(ExperimentalSharedTransitionApi::class)
internal class ListItemContent(
    private val appState: AppState,
    private val activeControlId: String?,
    private val layoutSwitching: MutableState<Boolean>,
    private val selectedIDs: Set<String>,
    private val selectionMode: Boolean,
    private val isDark: Boolean,
    private val onTap: (DeviceModel) -> Unit,
    private val onLongPress: (DeviceModel) -> Unit,
    private val onCardZoomBounds: ((String, Rect) -> Unit)?,
    private val sharedTransition: DeviceSharedTransition,
    private val enableProduct3D: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index has to address an existing entry in appState.devices at composition time,
        // because the model is looked up on each invocation and not stored.
        val model = appState.devices[index]
        // The row is hidden only while its id matches activeControlId, so "b" hides device "b"
        // alone. A null activeControlId leaves every row visible, because model.id is passed where
        // a non-null String is required.
        AnimatedVisibility(
            visible = !(activeControlId == model.id),
            content = {
                ListItemAnimatedContent(
                    layoutSwitching = layoutSwitching,
                    model = model,
                    selectedIDs = selectedIDs,
                    selectionMode = selectionMode,
                    isDark = isDark,
                    appState = appState,
                    onTap = onTap,
                    onLongPress = onLongPress,
                    onCardZoomBounds = onCardZoomBounds,
                    sharedTransition = sharedTransition,
                    enableProduct3D = enableProduct3D,
                )
            },
        )
    }
}
