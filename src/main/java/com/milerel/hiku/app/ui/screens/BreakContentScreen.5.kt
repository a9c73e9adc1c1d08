/*
 * Two private composables build one control: ParameterCard lays out a ratio slider with a row of
 * option labels, and AppSliderRow draws the slider row it uses. ParameterCard turns the stored
 * ratio into its preset index for the slider. On each drag it writes the chosen preset straight
 * into the shared ModeParams and then calls onChange. AppSliderRow converts between the Double
 * values used here and the Float values the slider takes.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.device.ModeParams
import com.milerel.hiku.app.ui.components.FluidSlider
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import kotlin.math.roundToInt

// Private helpers of the screen file. They set a ratio from a slider position,
// forward a selected index, and draw a labelled slider row with a symbol icon.
@Composable private fun ParameterCard(
    symbol: String,
    ratioLabel: String,
    params: ModeParams,
    ratios: List<Double>,
    options: List<String>,
    onChange: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    // If params.ratio is not one of the ratios, indexOf returns -1, which is raised to 0, so the
    // slider then starts at the first preset.
    AppCard(glow = false) {
        // The slider walks the ratio presets by index; its position is clamped to the four presets.
        AppSliderRow(
            symbol,
            ratios.indexOf(params.ratio).coerceAtLeast(0).toDouble(),
            0.0..3.0,
            ratioLabel,
        ) { position ->
            params.ratio = ratios[position.roundToInt().coerceIn(0, 3)]
            // onChange runs after params.ratio has been written, so the caller sees the new
            // preset. For example, a position of 1.6 rounds to 2 and stores ratios[2].
            onChange()
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each option is a clickable label, and onSelect receives its position in options
            // rather than its text.
            options.forEachIndexed { index, option ->
                Text(
                    option,
                    modifier = Modifier.clickable { onSelect(index) },
                )
            }
        }
    }
}

/** A slider row with a symbol badge on the left and a fixed-width value label on the right. */
@Composable private fun AppSliderRow(
    symbol: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    label: String,
    steps: Int = 0,
    onValueChange: (Double) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            SFSymbolIcon(symbol, null, Modifier.size(14.dp), Color.White.copy(alpha = 0.85f))
        }
        // A positive steps value reaches FluidSlider increased by two, so 3 becomes 5, while zero
        // or a negative value is passed as 0.
        FluidSlider(
            value = value.toFloat(),
            onValueChange = { onValueChange(it.toDouble()) },
            modifier = Modifier.weight(1f),
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
            trackColor = Color.White.copy(alpha = 0.85f),
            steps = if (steps > 0) steps + 2 else 0,
        )
        // The fixed 40dp width keeps the slider the same length when the label text changes.
        Text(
            label,
            modifier = Modifier.width(40.dp),
            color = Color.White.copy(alpha = 0.70f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
        )
    }
}
