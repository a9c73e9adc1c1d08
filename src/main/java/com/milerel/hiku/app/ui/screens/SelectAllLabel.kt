/*
 * Shows the deselect_all text when allSelected is true and the select_all text otherwise, in 17sp
 * medium weight using the theme's onSurface colour, as the content of a row.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t

private class SelectAllLabel(
    private val allSelected: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (allSelected) t("deselect_all")
                   else t("select_all"),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
