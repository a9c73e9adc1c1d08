/*
 * Draws one selectable preset tile for an LED count: a full-width, 72 dp tall rounded box showing
 * a label above the count. It is filled with Primary when selected and outlined in the separator
 * colour otherwise. Tapping it reports the count through onSelect.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.ControlButtonCornerRadius
import com.milerel.hiku.app.ui.theme.Primary

@Composable
internal fun PresetCard(
    isSelected: Boolean,
    cardBg: Color,
    isDark: Boolean,
    onSelect: (Int) -> Unit,
    count: Int,
    textColor: Color,
    label: String,
) {
    val shape = RoundedCornerShape(ControlButtonCornerRadius.dp)
    // Clip comes before background so the fill follows the rounded corners.
    val base =
        Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(shape)
            .background(if (isSelected) Primary else cardBg)
    val outlined =
        if (isSelected) {
            base
        } else {
            // Unselected cards get a 0.5 dp border drawn on the same shape, so it follows the
            // corners.
            base.border(0.5.dp, AppTheme.separator(isDark), shape)
        }

    Box(
        modifier = outlined.clickable { onSelect(count) },
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = label,
                color = if (isSelected) Color.White else textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "$count LEDs",
                color = if (isSelected) Color.White.copy(alpha = 0.75f) else textColor.copy(alpha = 0.5f),
                fontSize = 12.sp,
            )
        }
    }
}
