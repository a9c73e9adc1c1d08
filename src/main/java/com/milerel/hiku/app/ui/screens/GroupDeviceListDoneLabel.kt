/*
 * Shows "Done" in the theme's primary color when isEn is true, and "完成" otherwise.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.milerel.hiku.app.ui.theme.primary

@Composable
private fun RowScope.groupDeviceListDoneLabel(isEn: Boolean) {
    Text(
        if (isEn) "Done" else "完成",
        color = primary,
    )
}
