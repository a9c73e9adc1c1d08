/*
 * Renders one selectable card in a lazy strip of music effects. It maps the row position to an
 * effect index through items and highlights the card when that index equals currentIndex. The
 * selected card gets a diagonal two-colour gradient from musicCardColors, and the others get the
 * theme's glass background. A tap reports the effect index, not the row position, through
 * onSelect. A centred column shows the effect's title and subtitle.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.device.musicCardColors
import com.milerel.hiku.app.device.musicEffects
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.Primary

/** One card of the music sub-mode strip; [index] is the position inside [items]. */
@Composable
internal fun LazyItemScope.MusicSubModeStripItem(
    index: Int,
    items: List<Int>,
    currentIndex: Int,
    cardWidth: Float,
    isDark: Boolean,
    onSelect: (Int) -> Unit
) {
    // index is only the list position, and every later lookup uses the effect index from items;
    // for example, items = [4, 2] with index 1 gives effect 2.
    val effectIdx = items[index]
    val eff = musicEffects[effectIdx]
    // currentIndex is compared with the effect index, so the highlight follows the effect wherever
    // it sits in items.
    val isCurrent = currentIndex == effectIdx
    // Falls back to Primary when the palette has no entry for this effect, so a palette shorter
    // than the effect list does not throw.
    val cardC1 = if (effectIdx in musicCardColors.indices) musicCardColors[effectIdx] else Primary
    // The second stop is the next effect's colour; with 4 palette colours, effect 3 has no
    // neighbour (index 4), so cardC2 repeats cardC1 and the fill is flat.
    val cardC2 = if (effectIdx + 1 in musicCardColors.indices) musicCardColors[effectIdx + 1] else cardC1
    // The end offset is in pixels, so on a card smaller than 1000×1000 px only the first part of
    // the diagonal ramp is visible.
    val cardGradient = Brush.linearGradient(
        colors = listOf(cardC1, cardC2),
        start = Offset.Zero,
        end = Offset(1000f, 1000f)
    )
    // Clipping before background and border keeps both inside the 20 dp rounded shape, and
    // indication = null means a tap shows no ripple.
    Box(
        modifier = Modifier
            .width(cardWidth.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(20.dp))
            .then(
                if (isCurrent) Modifier
                    .background(cardGradient)
                    .border(1.5.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
                else Modifier
                    .background(AppTheme.glassBtn(isDark))
                    .border(0.5.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onSelect(effectIdx) }
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the column at card width minus 32 dp, at least 16 dp of margin each side.
        // IntrinsicSize.Max then sizes it to the wider text, so both lines share a left edge while
        // the box centres the column.
        Column(
            modifier = Modifier.widthIn(max = (cardWidth - 32).dp).width(IntrinsicSize.Max),
            verticalArrangement = Arrangement.spacedBy(1.5.dp),
        ) {
            // The selected title is 1 sp larger and semibold. Turning off font padding keeps the
            // two lines tight with the 1.5 dp spacing.
            Text(
                text = eff.localizedName,
                fontSize = (if (isCurrent) 14 else 13).sp,
                lineHeight = if (isCurrent) 17.sp else 16.sp,
                style = androidx.compose.material3.LocalTextStyle.current.copy(
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Medium,
                color = if (isCurrent) Color.White
                        else if (isDark) Color.White.copy(alpha = 0.7f)
                        else AppTheme.cardBg(true),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle size stays fixed, and selection or theme changes only its colour and
            // alpha.
            Text(
                text = eff.localizedSub,
                fontSize = 10.sp,
                lineHeight = 12.sp,
                style = androidx.compose.material3.LocalTextStyle.current.copy(
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                color = if (isCurrent) Color.White.copy(alpha = 0.7f)
                        else if (isDark) Color.White.copy(alpha = 0.35f)
                        else Color.Black.copy(alpha = 0.4f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
