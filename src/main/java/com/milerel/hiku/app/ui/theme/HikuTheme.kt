/*
 * Sets up the app's Material colour scheme and exposes theme tokens under lower-case names for the
 * screens. HikuTheme picks the dark or light scheme from its flag and wraps the content in
 * MaterialTheme with that scheme.
 */
package com.milerel.hiku.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Lower-case tokens as the screens import them; each is the AppTheme value of the same name.
val primary = AppTheme.primary
val primaryLight = AppTheme.primaryLight
val softRed = AppTheme.softRed
val softGreen = AppTheme.softGreen
val softOrange = AppTheme.softOrange
val accent = AppTheme.accent
/**
 * From here on, the values come from top-level constants with the capitalized names, not from
 * AppTheme.
 */
val surfaceLight = SurfaceLight
val surfaceDark = SurfaceDark
val cardLight = CardLight
val cardDark = CardDark
val cardCornerRadius = CardCornerRadius
val largeCardCornerRadius = LargeCardCornerRadius
val cardIconCornerRadius = CardIconCornerRadius

/** The app's Material theme: AppTheme's colours in a light or dark scheme. */
@Composable
fun HikuTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The two schemes share primary, secondary and error. They differ only in background, surface
    // and surfaceContainerHigh. Every other role keeps Material's default for that mode.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = Primary,
            secondary = PrimaryLight,
            error = SoftRed,
            background = SurfaceDark,
            surface = SurfaceDark,
            surfaceContainerHigh = CardDark,
        )
    } else {
        lightColorScheme(
            primary = Primary,
            secondary = PrimaryLight,
            error = SoftRed,
            background = SurfaceLight,
            surface = SurfaceLight,
            surfaceContainerHigh = CardLight,
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
