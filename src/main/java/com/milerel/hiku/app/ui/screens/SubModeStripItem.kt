/*
 * Draws one card of a horizontal lazy strip of sub-modes. The class holds the strip's shared list,
 * selection, size, theme flag and callbacks, and the invoke operator is called once per lazy
 * position. It maps that position to a mode index, then styles the card as selected or unselected
 * and wires up its tap. A tap writes the tapped mode's id and bumps a shared counter before
 * calling onSelect. The artwork icon reads both states, so icons of other modes get a revision of
 * 0.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.device.cardColors
import com.milerel.hiku.app.device.dynamicEffects
import com.milerel.hiku.app.ui.components.ModeArtworkIcon
import com.milerel.hiku.app.ui.components.hasModeArtwork
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.primary

/**
 * items maps a strip position to a mode index used for dynamicEffects and cardColors.
 * lastIconModeId and iconTapRevision belong to the caller and are shared by every card built from
 * the same instance.
 */
internal class SubModeStripItem(
    private val items: List<Int>,
    private val currentIndex: Int,
    private val cardW: Dp,
    private val isDark: Boolean,
    private val onSelect: (Int) -> Unit,
    private val lastIconModeId: MutableState<Int?>,
    private val iconTapRevision: MutableIntState,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index is the lazy position and idx is the mode index. For example, with items = [4, 7],
        // index 1 gives idx 7, and the card is selected only when currentIndex is 7.
        val idx = items[index]
        // Unlike the cardColors lookups below, this lookup has no range check, so every entry in
        // items must be a valid index into dynamicEffects.
        val fx = dynamicEffects[idx]
        val sel = currentIndex == idx
        val label = fx.localizedName
        val sub = fx.localizedSub
        // c1 falls back to primary for an index outside cardColors. c2 is the next colour, falling
        // back to c1. With five colours and idx 4, both are cardColors[4], so the gradient is
        // flat.
        val c1 = if (idx >= 0 && idx < cardColors.size) cardColors[idx] else primary
        val c2 = if (idx + 1 in cardColors.indices) cardColors[idx + 1] else c1

        // The clip comes before the background and border modifiers in the chain, so the fills
        // they draw stay inside the 20 dp rounded shape.
        val entrance = Modifier
            .width(cardW)
            .fillMaxHeight()
            .scrollEntrance()
            .clip(RoundedCornerShape(20.dp))

        // The infinite end offset makes the gradient run corner to corner across the card at
        // whatever size the card is drawn.
        val stateDecor = if (sel) Modifier
            .background(Brush.linearGradient(listOf(c1, c2), Offset.Zero, Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)))
            .border(1.5.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
        else Modifier
            .background(AppTheme.glassBtn(isDark))
            .border(0.5.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(20.dp))

        val source = remember { MutableInteractionSource() }
        // The lambda is rebuilt only when fx, onSelect or idx changes. The mode id is written
        // before the counter is bumped, so the id and the revision change together before
        // selection moves.
        val clickAction = remember(fx, onSelect, idx) {
            {
                lastIconModeId.value = fx.id
                iconTapRevision.intValue += 1
                onSelect(idx)
            }
        }
        // Passing null as the indication draws no press ripple. The shared interaction source is
        // kept across recompositions by remember.
        val cardModifier = entrance
            .then(stateDecor)
            .clickable(interactionSource = source, indication = null, onClick = clickAction)

        Box(modifier = cardModifier, contentAlignment = Alignment.Center) {
            // The row is capped at cardW minus 32 dp, which leaves 16 dp on each side. It is sized
            // to its widest content, so the centred Box keeps the text and icon together as one
            // group.
            Row(
                modifier = Modifier
                    .widthIn(max = cardW - 32.dp)
                    .width(IntrinsicSize.Max),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A weight without fill lets the text column shrink, so long labels are cut with
                // an ellipsis while the 32 dp icon keeps its size.
                Column(
                    modifier = Modifier.weight(1f, fill = false),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(1.5.dp)
                ) {
                    Text(
                        text = label,
                        color = if (sel) Color.White
                                else if (isDark) Color.White.copy(alpha = 0.7f)
                                else AppTheme.cardBg(true),
                        fontSize = if (sel) 14.sp else 13.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = LocalTextStyle.current.copy(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        lineHeight = if (sel) 17.sp else 16.sp
                    )
                    Text(
                        text = sub,
                        color = if (sel) Color.White.copy(alpha = 0.7f)
                                else if (isDark) Color.White.copy(alpha = 0.35f)
                                else Color.Black.copy(alpha = 0.4f),
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = LocalTextStyle.current.copy(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        lineHeight = 12.sp
                    )
                }
                // Modes with no artwork show only the text, centred by the Box.
                if (hasModeArtwork(fx.id)) {
                    ModeArtworkIcon(
                        fx.id,
                        if (sel) Color.White else c1,
                        Modifier.size(32.dp).alpha(if (sel) 0.6f else 1f),
                        selected = sel,
                        // Only the icon of the last tapped mode gets the current tap revision
                        tapRevision = if (lastIconModeId.value == fx.id) iconTapRevision.intValue else 0,
                    )
                }
            }
        }
    }
}
