/*
 * Draws the backdrop shown behind a swipe-to-dismiss row, as an object that can be passed where a
 * composable lambda taking RowScope is expected. It reads the swipe direction from the given
 * SwipeToDismissBoxState on every recomposition, so the backdrop follows the gesture without
 * keeping any state of its own. Only an end-to-start swipe paints the rounded red panel with a
 * trash symbol at its end; any other direction leaves it transparent.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.SoftRed

internal class DismissBackgroundContent(
    private val dismissState: SwipeToDismissBoxState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Settled and start-to-end swipes give false here, so they reveal nothing.
        val isActive = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .background(if (isActive) SoftRed else Color.Transparent),
            contentAlignment = Alignment.CenterEnd,
        ) {
            if (isActive) {
                SFSymbolIcon(
                    "trash.fill",
                    null,
                    Modifier.padding(end = 20.dp),
                    MaterialTheme.colorScheme.onError,
                )
            }
        }
    }
}
