/*
 * Draws the layer revealed behind a swipe-to-dismiss row: a rounded red panel with a white trash
 * icon at its end edge, shown only while the swipe runs end to start. It is invoked as background
 * content with the row scope, which it ignores, and reads the direction from the shared dismiss
 * state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.CardCornerRadius as cardCornerRadius
import com.milerel.hiku.app.ui.theme.AppTheme.softRed

internal class ExploreSwipeBackground(private val dismissState: SwipeToDismissBoxState) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Recomputed on each recomposition from the state's current direction; any other
        // direction, including none, leaves the box transparent and empty.
        val isEndToStart = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart

        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(cardCornerRadius.dp))
                .background(
                    if (isEndToStart) softRed else Color.Transparent
                )
                .padding(end = 20.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            if (isEndToStart) {
                SFSymbolIcon(
                    name = "trash",
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
        }
    }
}
