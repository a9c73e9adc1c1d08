/*
 * Supplies a draw callback that marks a selected pin entry with a rounded accent bar.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.ui.theme.primary

/**
 * When selected, draws a small vertical primary-color bar near the left edge,
 * vertically centered and 60% of the height.
 */
private class SelectedPinOutline(private val isSelected: Boolean) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        if (!isSelected) return
        // Dp sizes are converted to pixels with the draw scope's own density, so the bar scales
        // with the screen.
        val tickWidth = with(drawScope) { 4.dp.toPx() }
        // For example, a height of 50px gives a 30px bar whose top sits at (50 - 30) / 2 = 10px.
        val tickHeight = drawScope.size.height * 0.6f
        val accent = primary
        // A corner radius of half the width on both axes makes both ends of the bar fully round.
        drawScope.drawRoundRect(
            color = accent,
            topLeft = Offset(with(drawScope) { 3.dp.toPx() }, (drawScope.size.height - tickHeight) / 2f),
            size = Size(tickWidth, tickHeight),
            cornerRadius = CornerRadius(tickWidth / 2f, tickWidth / 2f),
        )
    }
}
