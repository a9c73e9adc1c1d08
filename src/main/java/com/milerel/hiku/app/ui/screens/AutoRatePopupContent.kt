/*
 * The body of the rating popup and the star row that decorates its card. The popup's visibility
 * flag is passed through, so the card's content can close the popup.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ui.theme.accent

/** Body of the rating popup (AutoRatePopup): the rating card. */
@Composable
internal fun AutoRatePopupContent(appState: AppState, showAutoRatePopup: MutableState<Boolean>) {
    // The Column only wraps RatingCardContent, which receives the same flag that an outside tap in
    // AutoRatePopup clears.
    Column { RatingCardContent(appState, showAutoRatePopup) }
}

/** Five stars over the rating card's buttons. */
@Composable
internal fun RatingStarsRow() {
    // Always five filled accent stars, 6 dp apart. They are decoration only, with no click
    // handling and no rating state.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null contentDescription keeps the stars out of accessibility announcements.
        repeat(5) { Icon(Icons.Filled.Star, contentDescription = null, tint = accent, modifier = Modifier.size(32.dp)) }
    }
}
