/*
 * Exposes AppTheme colors and fixed corner radii as top-level values, so other code can import
 * tokens directly. Each background pair calls an AppTheme helper with false for the light value
 * and true for the dark one. The results are computed once, when these values are first
 * initialized.
 */
package com.milerel.hiku.app.ui.theme

// ══════════════════════════════════════════════════════════════
// COLOR TOKENS
// Primary brand color → AppTheme.primary
// ══════════════════════════════════════════════════════════════
val Primary        = AppTheme.primary
val PrimaryLight   = AppTheme.primaryLight
val SoftRed        = AppTheme.softRed
val SoftRedLight   = AppTheme.softRedLight
val SoftGreen      = AppTheme.softGreen
val SoftGreenLight = AppTheme.softGreenLight
val SoftOrange     = AppTheme.softOrange
val SoftOrangeLight= AppTheme.softOrangeLight
val SoftPink       = AppTheme.softPink
val SoftBlue       = AppTheme.softBlue

// Brand accent
val Accent         = AppTheme.accent

// Backgrounds (light / dark)
val SurfaceLight   = AppTheme.pageBg(false)
/**
 * The true argument selects the dark background; every Light/Dark pair below follows the same
 * pattern.
 */
val SurfaceDark    = AppTheme.pageBg(true)
val CardLight      = AppTheme.cardBg(false)
val CardDark       = AppTheme.cardBg(true)
val TertiaryLight  = AppTheme.tertiaryBg(false)
val TertiaryDark   = AppTheme.tertiaryBg(true)
val PanelLight     = AppTheme.panelBg(false)
val PanelDark      = AppTheme.panelBg(true)

// ══════════════════════════════════════════════════════════════
// BORDER RADIUS TOKENS
// ══════════════════════════════════════════════════════════════
val CardCornerRadius = 24
/**
 * The radii are plain Int values with no unit, so they must be converted where they are used.
 */
val LargeCardCornerRadius = 40
val ControlButtonCornerRadius = 16
val ControlIconCornerRadius   = 12
val CardIconCornerRadius      = 14
