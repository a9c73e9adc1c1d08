/*
 * Two composables for a device search screen. SearchScanningStatus shows a row with a Bluetooth
 * icon and text whose gradient brush is driven by an endlessly restarting animation, so a
 * highlight band sweeps across the text. EmptySearchContent stacks RadarAnimation above one of two
 * branches chosen by noDevices. When it is true, the branch shows a message and a pill-shaped
 * button that invokes the caller's onRescan. Otherwise it shows SearchScanningStatus with its
 * default arguments.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.primary

@Composable
internal fun SearchScanningStatus(
    modifier: Modifier = Modifier,
    label: String = "searching_nearby_devices"
) {
    // The transition runs while this composable stays in composition, and each new shineX value
    // rebuilds the brush below.
    val transition = rememberInfiniteTransition(label = "searchTextShine")
    // shineX moves linearly from -260 to 920 pixels over 2200 ms, then jumps back to -260. For
    // example, at 1100 ms it is -260 + 1180 × 0.5 = 330.
    val shineX by transition.animateFloat(
        initialValue = -260f,
        targetValue = 920f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "searchTextShineX"
    )

    val baseText = t(label)

    // Highlight band sweeping horizontally across the text
    val shimmerBrush = Brush.linearGradient(
        colors = listOf(
            primary.copy(alpha = 0.52f),
            primary.copy(alpha = 0.52f),
            Color.White.copy(alpha = 0.96f),
            primary,
            primary.copy(alpha = 0.52f)
        ),
        start = Offset(shineX, 0f),
        end = Offset(shineX + 190f, 0f)
    )

    Row(
        modifier = modifier
            .wrapContentHeight()
            .background(Color.Transparent),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so the icon is left out of accessibility output and the text
        // alone describes the state.
        Icon(
            imageVector = Icons.Filled.Bluetooth,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = primary
        )

        Spacer(Modifier.width(7.dp))

        // Only a single trailing "…" character is removed before three ASCII dots are appended. A
        // value ending in "…" therefore shows as "...", and maxLines keeps the text on one line.
        Text(
            text = "${baseText.removeSuffix("…")}...",
            maxLines = 1,
            style = TextStyle(
                brush = shimmerBrush,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}

@Composable
internal fun EmptySearchContent(
    noDevices: Boolean,
    container: Color,
    onRescan: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        RadarAnimation()

        Spacer(Modifier.height(12.dp))

        // true shows the message and the rescan button, and false shows the scanning status row
        // instead.
        if (noDevices) {
            Text(
                t("no_devices_found"),
                color = container.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(20.dp))
            // Modifier order matters here. Clipping before background and clickable keeps the fill
            // and the touch area inside the circle shape. Padding after clickable makes the padded
            // area clickable too. On this wide box, CircleShape gives a pill.
            Box(

                modifier = Modifier
                    .clip(CircleShape)
                    .background(primary)
                    .clickable(
                        onClick = onRescan
                    )
                    .padding(
                        vertical = 8.dp,
                        horizontal = 24.dp
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = t("rescan"),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium)
                )
            }
        } else {
            // Called with defaults, so it uses the "searching_nearby_devices" label and no extra
            // modifier.
            SearchScanningStatus()
        }
    }
}
