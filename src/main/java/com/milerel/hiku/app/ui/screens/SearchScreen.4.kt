/*
 * Renders a rounded control group whose look and content come entirely from its parameters,
 * keeping no state of its own. The caller owns the current view mode and shipping visibility and
 * learns of taps only through the two callbacks, so the icon changes only after the caller flips
 * isCardView and recomposes. Fill, border and icon tint follow isDark, while the divider takes its
 * color from the MaterialTheme color scheme.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.primary

// Draws the card/list view toggle and the optional shipping badge in the
// search toolbar.

@Composable
internal fun SearchToolbarActions(
    isCardView: Boolean,
    showShipping: Boolean,
    isDark: Boolean,
    onToggleView: () -> Unit,
    onShippingClick: () -> Unit
) {
    // Dark mode lays a faint white wash over the background and light mode a faint black one, so
    // the group stands out slightly in either theme.
    val groupFill =
        if (isDark) Color.White.copy(alpha = 0.09f)
        else Color.Black.copy(alpha = 0.055f)
    val groupBorder =
        if (isDark) Color.White.copy(alpha = 0.13f)
        else Color.Black.copy(alpha = 0.09f)

    // Clipping comes before background so the fill is rounded too; with a fixed 40dp height,
    // CircleShape gives fully rounded ends however wide the row grows.
    Row(
        modifier =
            Modifier
                .height(40.dp)
                .clip(CircleShape)
                .background(groupFill)
                .border(0.5.dp, groupBorder, CircleShape),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier =
                Modifier
                    .size(40.dp)
                    .clickable(onClick = onToggleView),
            contentAlignment = Alignment.Center
        ) {
            // The icon shows the view a tap will switch to, not the current one: with isCardView
            // true it shows "list.bullet" and passes "switch_to_list_view" to t.
            SFSymbolIcon(
                name =
                    if (isCardView) "list.bullet"
                    else "rectangle.stack",
                contentDescription =
                    t(
                        if (isCardView) {
                            "switch_to_list_view"
                        } else {
                            "switch_to_card_view"
                        }
                    ),
                modifier = Modifier.size(19.dp),
                tint = AppTheme.textPrimary(isDark)
            )
        }

        if (showShipping) {
            // The thin 0.5dp by 18dp bar divides the toggle from the badge and is drawn only when
            // the badge is.
            Box(
                modifier =
                    Modifier
                        .width(0.5.dp)
                        .height(18.dp)
                        .background(
                            MaterialTheme.colorScheme.onSurface.copy(
                                alpha = 0.18f
                            )
                        )
            )
            // fillMaxHeight stretches the tap target over the full 40dp group height, and
            // clickable sits before padding so the padding also responds to taps.
            Row(
                modifier =
                    Modifier
                        .fillMaxHeight()
                        .clickable(onClick = onShippingClick)
                        .padding(start = 10.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The description is null because the Text next to it already supplies the label.
                SFSymbolIcon(
                    name = "shippingbox.fill",
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = primary
                )
                Text(
                    text = t("ship"),
                    color = primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
