/*
 * Shows a full-width card at the top of a Compose dialog window, as a composable function object
 * that callers invoke directly. On each recomposition it first makes the hosting dialog window
 * draw edge to edge with transparent system bars and bar icons matched to isDark. It then lays out
 * the card under the status bar. A tap on the card writes false into the shared cameraUsageBanner
 * flag, the only place this code changes that flag.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.milerel.hiku.app.ui.theme.cardCornerRadius

private class CameraUsageBanner(
    private val isDark: Boolean,
    private val cameraUsageBanner: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val view = LocalView.current
        SideEffect {
            // The window is reached only when the view's parent is a dialog window provider;
            // hosted anywhere else, the side effect returns and changes nothing.
            val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            // With the decor no longer fitting system windows, content runs under the status bar,
            // which is why the card below applies statusBarsPadding.
            window.setDecorFitsSystemWindows(false)
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            WindowCompat.getInsetsController(window, view).apply {
                // The bars are transparent, so icon colour follows the theme: a light theme
                // (isDark false) gets dark icons.
                isAppearanceLightStatusBars = !isDark
                isAppearanceLightNavigationBars = !isDark
            }
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp)
                    .clickable { cameraUsageBanner.value = false },
                shape = RoundedCornerShape(cardCornerRadius.dp),
                color = MaterialTheme.colorScheme.surfaceColorAtElevation(8.dp).copy(alpha = 0.95f),
                tonalElevation = 4.dp,
                shadowElevation = 12.dp,
            ) {
                CameraUsageBannerText(cameraUsageBanner)
            }
        }
    }
}

/** The banner's line: the camera is in use; a tap on the card hides it. */
@Composable
private fun CameraUsageBannerText(cameraUsageBanner: MutableState<Boolean>) {
    androidx.compose.material3.Text(
        com.milerel.hiku.app.t("camera_usage_banner"),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
}
