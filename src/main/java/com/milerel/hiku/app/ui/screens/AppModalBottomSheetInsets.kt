package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/**
 * Zero content insets for the modal bottom sheet, disabling Material3's
 * default window insets on the sheet content.
 */
internal val AppModalBottomSheetInsets: @Composable () -> WindowInsets = { WindowInsets(0, 0, 0, 0) }
