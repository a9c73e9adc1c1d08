/*
 * Fills a row slot with a 16 dp close icon followed by the text that t returns for the key
 * "cancel". Because it is a RowScope extension, it can only be called inside a row-based slot.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.t

/**
 * Icon + label for the cancel slot of a split action dialog.
 */
@Composable
internal fun RowScope.SplitActionDialogCancelContent() {
    // The icon has no content description, so the adjacent text is what identifies the action.
    Icon(Icons.Filled.Close, null, Modifier.size(16.dp))
    Text(t("cancel"))
}
