/*
 * Draws three rounded bars side by side, using the current values of h1, h2 and h3 as fractions of
 * the canvas height.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.milerel.hiku.app.ui.theme.primary

class BarsDrawer(
    private val h1: State<Float>,
    private val h2: State<Float>,
    private val h3: State<Float>

) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // For a 50px-wide canvas the bars are 10px wide, with left edges at 2.5, 17.5 and 32.5.
        // That is a 1.5-width step plus a quarter-width inset, and the last bar ends at 42.5.
        val barWidth = drawScope.size.width / 5f
        listOf(h1.value, h2.value, h3.value).forEachIndexed { i, h ->
            val barHeight = drawScope.size.height * h
            // This centres each bar vertically. On a 40px-tall canvas, h = 0.5 gives a 20px bar
            // with its top at 10. The corner radius of half the width gives the bars rounded ends.
            val top = (drawScope.size.height - barHeight) / 2f
            drawScope.drawRoundRect(
                color = primary,
                topLeft = Offset(i * barWidth * 1.5f + barWidth * 0.25f, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f)
            )
        }
    }
}
