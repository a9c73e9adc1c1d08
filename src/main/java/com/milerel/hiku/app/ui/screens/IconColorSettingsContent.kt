/*
 * Lays out the language, appearance and icon color rows in the caller's Column, with thin dividers
 * inset 48 dp between them. The icon row shows the current useWhiteIcon value and passes the
 * user's choice to switchIcon, along with the context, package manager and whiteAlias.
 */
package com.milerel.hiku.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.AppState

@Composable
internal fun ColumnScope.IconColorSettingsContent(
    appState: AppState,
    isDark: Boolean,
    context: Context,
    pm: PackageManager,
    whiteAlias: ComponentName,
    useWhiteIcon: androidx.compose.runtime.MutableState<Boolean>
) {
    // Language
    LanguageRow(appState, isDark)

    HorizontalDivider(Modifier.padding(start = 48.dp), thickness = 0.5.dp)

    // Appearance
    AppearanceRow(appState, isDark)

    HorizontalDivider(Modifier.padding(start = 48.dp), thickness = 0.5.dp)

    // Icon color
    val isWhite = useWhiteIcon.value
    // Reading useWhiteIcon.value here makes this content recompose when the icon choice changes.
    IconColorRow(isDark, isWhite) { switchIcon(context, pm, whiteAlias, useWhiteIcon, it) }
}
