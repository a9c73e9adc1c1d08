/*
 * Renders a full-screen, undimmed overlay with AutoRatePopupContent in a centered card. A tap
 * anywhere outside the card sets showAutoRatePopup to false and hides the popup. Taps on the card
 * itself are consumed. The same visibility flag and appState go to the content, so both layers
 * share one state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ui.theme.cardCornerRadius

/**
 * Keeps the visibility flag and app state as fields, so the popup is drawn by calling the instance
 * like a composable, for example AutoRatePopup(flag, state)().
 */
internal class AutoRatePopup(
    private val showAutoRatePopup: MutableState<Boolean>,
    private val appState: AppState,
) {

    @Composable
    operator fun invoke() {
        val view = LocalView.current
        // A window is found only when the view's parent is a DialogWindowProvider, as it is when
        // hosted in a Compose Dialog; otherwise it is null and the dim change below is skipped.
        val window = (view.parent as? DialogWindowProvider)?.window
        // Remove the dialog's default background dim.
        SideEffect { window?.setDimAmount(0f) }
        // The Box fills the screen so every tap outside the card reaches this handler; indication
        // = null stops a ripple flashing over the whole screen.
        Box(
            modifier = Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { showAutoRatePopup.value = false },
            contentAlignment = Alignment.Center,
        ) {
            Card(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    // Swallow clicks on the card so they don't dismiss the popup.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { },
                shape = RoundedCornerShape(cardCornerRadius.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            ) {
                // Passing the same MutableState lets the content read or change the popup's
                // visibility.
                AutoRatePopupContent(appState, showAutoRatePopup)
            }
        }
    }
}
