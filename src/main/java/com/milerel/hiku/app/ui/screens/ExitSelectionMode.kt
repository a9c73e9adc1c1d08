/*
 * Leaves selection mode by clearing every selected id and turning the selection flag off.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun exitSelectionMode(selectedIDs: MutableState<Set<String>>, selectionMode: MutableState<Boolean>) {
    selectedIDs.value = emptySet()
    selectionMode.value = false
}
