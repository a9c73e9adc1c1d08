/*
 * Renders FavoritesDetailSheet inside a column scope, passing the app state and theme flag through
 * and resetting the shared sheetTarget state to null when the sheet is dismissed.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState

@Suppress("NAME_SHADOWING")
@Composable
fun ColumnScope.FavoritesSheetContent(
    appState: AppState,
    isDark: Boolean,
    sheetTarget: MutableState<SheetTarget?>,
) {
    fun writeSheetTarget(v: SheetTarget?) { sheetTarget.value = v }
    // Always the favorites list (isPopular = false); dismissing only sets sheetTarget to null.
    FavoritesDetailSheet(appState = appState, isPopular = false, isDark = isDark, onDismiss = { writeSheetTarget(null) })
}
