/*
 * Renders the content of one pager page for the selected device, sending page 0 to the dynamic
 * screen and page 1 to the music screen. The class is built with shared Compose state holders, and
 * invoke reads their current values on each composition, so changes to brightness, tab activation
 * counters or reload version recompose the chosen screen. Favorites selection and the pulse scale
 * and color are written back through these holders, so whoever reads the same holders sees the
 * changes.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.audio.MusicService
import com.milerel.hiku.app.ui.theme.AppTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Conteúdo de cada página do [androidx.compose.foundation.pager.HorizontalPager]
 * (índice 0 = [DynamicContentScreen], índice 1 = [MusicContentScreen]).
 */
internal class DeviceControlPage(
    private val appState: AppState,
    private val deviceId: String,
    private val isDark: Boolean,
    private val safeAreaTop: Float,
    private val currentPage: Int,
    private val scope: CoroutineScope,
    private val favPulseColor: MutableState<Color>,
    private val musicService: MusicService,
    private val favSelectionMode: MutableState<Boolean>,
    private val globalBrightness: MutableDoubleState,
    private val dynamicTabActivated: MutableIntState,
    private val forceReloadVersion: MutableIntState,
    private val favPulseScale: MutableFloatState,
    private val musicTabActivated: MutableIntState,
) {
    /**
     * Operator invoke lets an instance be called like a composable function with the page index
     * the pager supplies.
     */
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Any page index other than 0 or 1 leaves the Box empty.
            when (page) {
                // safeAreaPadding adds 14 and 50 dp to the top inset, so safeAreaTop 24 gives
                // 88.dp. tabVisible is true only when the pager's current page is this page, so a
                // page composed off screen during a swipe gets false.
                0 -> DynamicContentScreen(
                    appState = appState,
                    selectedDeviceId = deviceId,
                    isDark = isDark,
                    safeAreaPadding = (safeAreaTop + 14 + 50).dp,
                    selectionMode = favSelectionMode.value,
                    onStartSelection = remember { { favSelectionMode.value = true } },
                    globalBrightness = globalBrightness.doubleValue,
                    dynamicTabActivated = dynamicTabActivated.intValue,
                    tabVisible = currentPage == 0,
                    forceReloadVersion = forceReloadVersion.intValue,
                    onLongPressFav = remember(scope, favPulseColor, isDark) {
                        {
                            // Pulso curto de escala e cor no ícone de favoritos
                            scope.launch {
                                // The pulse runs in scope rather than in the composition, so it
                                // keeps going across recompositions: scale goes 1.35, then 0.85,
                                // then 1 over about 300 ms, with the highlight color held the
                                // whole time.
                                favPulseScale.floatValue = 1.35f
                                favPulseColor.value = Color(0xFFFF6B6B)
                                delay(150)
                                favPulseScale.floatValue = 0.85f
                                delay(150)
                                favPulseScale.floatValue = 1f
                                // isDark is a remember key, so after a theme change the lambda is
                                // rebuilt and restores the matching rest color.
                                favPulseColor.value =
                                    if (isDark) Color.White.copy(alpha = 0.85f) else AppTheme.cardBg(true)
                            }
                        }
                    }
                )
                // The music page gets musicService and the same brightness and reload values, but
                // no favorites callbacks.
                1 -> MusicContentScreen(
                    appState = appState,
                    selectedDeviceId = deviceId,
                    isDark = isDark,
                    safeAreaPadding = (safeAreaTop + 14 + 50).dp,
                    tabVisible = currentPage == 1,
                    musicTabActivated = musicTabActivated.intValue,
                    globalBrightness = globalBrightness.doubleValue,
                    forceReloadVersion = forceReloadVersion.intValue,
                    musicService = musicService
                )
            }
        }
    }
}
