/*
 * Draws the filled close icon tinted white for the QR scan sheet, with no content description of
 * its own.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun QRScanSheetCloseIcon() {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = null,
        tint = Color.White,
    )
}
