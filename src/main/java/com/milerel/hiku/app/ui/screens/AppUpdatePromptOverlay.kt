/*
 * Renders the update prompt's full-screen layer inside its dialog window. It first clears the
 * window's own dim, animations and background, then draws a black scrim whose alpha follows
 * scrimAlpha. Tapping the scrim calls appUpdatePromptClose with the caller's scope, the shared
 * isClosing, isCardVisible and isPresented flags, and onLater. The card receives the same flags
 * and callbacks. Alpha and scale arrive as State objects, so the caller drives the animation and
 * this composable only reads the current values.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.milerel.hiku.app.t
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope

// Full-screen content of the app update dialog: a dimmed scrim that closes the prompt when
// tapped, the particle field behind the card, and the scaled update card.
@Composable
internal fun AppUpdatePromptOverlay(
    scope: CoroutineScope,
    onLater: () -> Unit,
    scrimAlpha: State<Float>,
    isClosing: MutableState<Boolean>,
    isCardVisible: MutableState<Boolean>,
    isPresented: MutableState<Boolean>,
    isDark: Boolean,
    cardAlpha: State<Float>,
    cardScale: State<Float>,
    version: String,
    onUpdate: () -> Unit,
) {
    // The view is used twice: its parent leads to the dialog window, and it is passed when
    // building the insets controller.
    val view = LocalView.current
    // Make the hosting dialog window transparent and draw edge to edge under the system bars.
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window?.apply {
            // With the platform dim at zero, the Compose scrim below is the only thing darkening
            // the screen.
            setDimAmount(0f)
            // Zero means no window enter or exit animation plays.
            setWindowAnimations(0)
            setBackgroundDrawableResource(android.R.color.transparent)
            WindowCompat.setDecorFitsSystemWindows(this, false)
            statusBarColor = android.graphics.Color.TRANSPARENT
            navigationBarColor = android.graphics.Color.TRANSPARENT
            isNavigationBarContrastEnforced = false
            val controller = WindowCompat.getInsetsController(this, view)
            // False requests light bar icons, which suits the black scrim.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
    }

    // Reading the value during composition makes every alpha frame recompose this layer.
    val scrimColorState = scrimAlpha.value
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimColorState))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { appUpdatePromptClose(scope, isClosing, isCardVisible, isPresented, onLater) },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The factor fits a 366 by 590 dp box plus a 48 dp margin into the available space, is
        // capped at 1, floored at 0.01 and multiplied by 0.8. For example, at 360 by 800 dp,
        // 312/366 is about 0.852 and 752/590 is about 1.27. The smaller value, 0.852, times 0.8
        // gives about 0.68. On large screens the result is 0.8.
        val cardShrink = min(
            1f,
            min((maxWidth.value - 48f) / 366f, (maxHeight.value - 48f) / 590f),
        ).coerceAtLeast(0.01f) * 0.8f
        // The particles stay composed while closing so that they can run with exiting set to true.
        if (isPresented.value || isClosing.value) {
            AppUpdateParticleField(
                exiting = isClosing.value,
                isDark = isDark,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer scales around the center by default, so the particle field
                        // shrinks toward the middle of the screen.
                        scaleX = cardShrink
                        scaleY = cardShrink
                    },
            )
        }
        // The lambda's cardScale parameter is the Float that AppUpdateScaledCard passes in. It
        // shadows the outer cardScale State.
        AppUpdateScaledCard(
            cardAlpha.value,
            cardScale.value,
            t("app_update_available_title"),
            t("app_update_available_message"),
            content = { cardScale ->
                appUpdatePromptCard(
                    isDark = isDark,
                    version = version,
                    cardScale = cardScale,
                    onUpdate = onUpdate,
                    onLater = onLater,
                    scope = scope,
                    isClosing = isClosing,
                    isCardVisible = isCardVisible,
                    isPresented = isPresented,
                )
            },
        )
    }
}
