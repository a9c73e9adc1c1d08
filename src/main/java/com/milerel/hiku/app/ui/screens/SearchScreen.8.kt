/*
 * Renders one search result as a large card, either for a normal device or for one that needs
 * firmware recovery. The item is unwrapped to its value, whose name, serial number, manufacturer
 * and device address supply the text. The item's kind picks the accent color shared by the
 * gradients, the product visual and the button. Entry animation state is keyed to item.key, so a
 * new key resets and replays the scale-and-fade, while recomposing with the same key does not.
 * Taps reach the caller only through onClick, handed to AddDeviceShimmerButton.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardDark
import com.milerel.hiku.app.ui.theme.cardLight
import com.milerel.hiku.app.ui.theme.largeCardCornerRadius
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.softOrange

// Large device card: scales and fades in once per item, draws accent gradients, the title,
// the serial number and manufacturer, and the add-device button.
@Composable
internal fun LargeDeviceCard(
    item: SearchResultItem,
    isEnabled: Boolean,
    isBusy: Boolean,
    isDark: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts false, so the first frame is drawn at scale 0.975 and alpha 0. Keying on item.key
    // resets this to false whenever the card is reused for another item.
    var cardEntered by remember(item.key) { mutableStateOf(false) }
    // A damping ratio of 0.5 is below 1, so the scale overshoots slightly past 1 before it
    // settles.
    val cardScale by animateFloatAsState(
        targetValue = if (cardEntered) 1f else 0.975f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        label = "searchCardScale"
    )
    // The fade runs from 0 to 1 in 180 ms, independently of the spring driving the scale.
    val cardAlpha by animateFloatAsState(
        targetValue = if (cardEntered) 1f else 0f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "searchCardAlpha"
    )
    // Flipping the flag in an effect, after the first composition, gives both animations a target
    // change to animate toward. Setting it during composition would make 1 the initial target, so
    // nothing would animate. It shares the remember key so that a new item replays the entry.
    LaunchedEffect(item.key) {
        cardEntered = true
    }

    val isBootloader = item is SearchResultItem.Bootloader
    // The when covers both subtypes, and each branch unwraps to the value read below.
    val value = when (item) {
        is SearchResultItem.Device -> item.value
        is SearchResultItem.Bootloader -> item.value
    }
    val accent = when {
        isBootloader -> softOrange
        else -> primary
    }
    val cardColor = if (isDark) cardDark else cardLight
    val textPrimary = AppTheme.textPrimary(isDark)
    // Bootloader cards show a localized recovery prompt instead of the device's own name.
    val title = when {
        isBootloader -> t("device_needs_firmware_recovery")
        else -> value.name
    }
    // A null or blank serial falls back to the device address; for example, a serial of "  "
    // displays the address. The same string is also handed to SearchDeviceProductVisual.
    val serialNumber = value.serialNumber?.takeIf { it.isNotBlank() } ?: value.device.address
    // Trimming first means a whitespace-only name becomes null, which hides the manufacturer row
    // below.
    val manufacturerName = value.manufacturerName?.trim()?.takeIf { it.isNotEmpty() }

    val shape = RoundedCornerShape(largeCardCornerRadius.dp)

    // graphicsLayer comes before clip and background, so the scale and alpha apply to the rounded
    // background and all children as one layer.
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = cardScale
                scaleY = cardScale
                alpha = cardAlpha
            }
            .clip(shape)
            .background(cardColor),
        contentAlignment = Alignment.TopStart
    ) {
        // The layers stack in order: a linear accent wash, then a radial glow, then a white top
        // sheen in dark mode only. Each accent alpha is higher in dark mode; for example, the wash
        // starts at 0.14 in dark mode versus 0.09 in light mode.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            accent.copy(alpha = if (isDark) 0.14f else 0.09f),
                            Color.Transparent
                        )
                    )
                )
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            accent.copy(alpha = if (isDark) 0.22f else 0.16f),
                            accent.copy(alpha = if (isDark) 0.075f else 0.05f),
                            Color.Transparent
                        )
                    )
                )
        )

        if (isDark) {
            // endY is given in pixels rather than dp, so the sheen covers a different share of the
            // card on screens of different density.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.055f),
                                Color.Transparent
                            ),
                            endY = 520f
                        )
                    )
            )
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 24.dp),
                color = textPrimary,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium)
            )
            // weight(1f) gives the visual whatever height is left after the title and the bottom
            // column, which reserves at least 190 dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The visual is always drawn as selected and highlighted on this card.
                SearchDeviceProductVisual(
                    serial = serialNumber,
                    color = accent,
                    isSelected = true,
                    isHighlighted = true,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 34.dp, vertical = 4.dp)
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 190.dp)
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = serialNumber,
                    color = textPrimary.copy(alpha = 0.52f),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
                // Only the Spacer and the label depend on this check, so cards without a
                // manufacturer are 6 dp plus one label line shorter in this column.
                if (manufacturerName != null) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "${t("manufacturer")}: $manufacturerName",
                        color = textPrimary.copy(alpha = 0.52f),
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Spacer(modifier = Modifier.height(22.dp))
                // isEnabled and isBusy are forwarded unchanged, so whether taps are accepted while
                // loading is up to the button.
                AddDeviceShimmerButton(
                    color = accent,
                    enabled = isEnabled,
                    loading = isBusy,
                    onClick = onClick
                )
            }
        }
    }
}
