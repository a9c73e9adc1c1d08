/*
 * Draws one fixed 180 by 80 dp tab that the caller selects and reacts to through onClick, holding
 * no state of its own. The isSelected flag picks both the frame (a diagonal gradient with a white
 * border, or the theme surface with a faint outline) and the label styling. The isPlus flag only
 * changes text colors, and only when the tab is not selected.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The ModeTab composable: a fixed-size tab with a gradient or outlined frame,
// a main label and an optional smaller sub-label.
@Composable
internal fun ModeTab(
    label: String,
    sub: String,
    isSelected: Boolean,
    tabGradient: List<Color>,
    isPlus: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background, border and clickable, so the fill and the press ripple stay
    // inside the rounded shape.
    Box(
        modifier = modifier
            .width(180.dp)
            .height(80.dp)
            .clip(RoundedCornerShape(20.dp))
            .then(
                if (isSelected) {
                    // The gradient runs from pixel (0,0) to (1000,1000), so at density 2 the 360
                    // by 160 px tab shows only the first part of the color ramp. tabGradient needs
                    // at least two colors.
                    Modifier
                        .background(
                            Brush.linearGradient(
                                tabGradient,
                                start = Offset(0f, 0f),
                                end = Offset(1000f, 1000f),
                            ),
                        )
                        .border(2.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                } else {
                    // Theme colors here let unselected tabs follow the active light or dark
                    // scheme.
                    Modifier
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = label,
                color = when {
                    // Branch order matters: a selected plus tab still gets full white, because
                    // isSelected is checked before isPlus.
                    isSelected -> Color.White
                    isPlus -> Color.White.copy(alpha = 0.35f)
                    else -> Color.Black.copy(alpha = 0.5f)
                },
                fontSize = if (isSelected) 16.sp else 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // An empty sub omits the second Text, so no 3 dp gap is added and the label is
            // centered alone.
            if (sub.isNotEmpty()) {
                Text(
                    text = sub,
                    color = when {
                        // Each sub-label alpha is lower than its label alpha in the same case, for
                        // example 0.7 against 1.0 when selected.
                        isSelected -> Color.White.copy(alpha = 0.7f)
                        isPlus -> Color.White.copy(alpha = 0.2f)
                        else -> Color.Black.copy(alpha = 0.35f)
                    },
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
