/*
 * Builds the body of a rate-us card: a bold title, a dimmed description, the star row and two
 * equal-width buttons. The caller owns visibility through showAutoRatePopup, and both buttons
 * clear it. Only the submit button also calls appState.markRatingShown, so dismissing with the
 * later button leaves that mark unset.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t

@Composable
fun ColumnScope.RatingCardContent(
        appState: AppState,
        showAutoRatePopup: MutableState<Boolean>
) {
    Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both texts come from t, which takes a string key, so the wording lives wherever those
        // keys are resolved.
        Text(
                t("rate_us_title"),
                color = MaterialTheme.colorScheme.onSurface,
                style =
                        MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.ExtraBold
                        )
        )
        Spacer(Modifier.height(8.dp))
        // At 60% alpha of onSurface, the description reads as secondary to the title.
        Text(
                t("rate_us_desc"),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // RatingStarsRow gets no arguments here, so nothing in this function reads a chosen star
        // count, and submit passes no rating on.
        RatingStarsRow()
        Spacer(Modifier.height(20.dp))
        // Each button takes weight(1f), so the two split the width equally after the 12dp gap.
        Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
        ) {
            // The later button only hides the popup. Its 12%-alpha onSurface fill keeps it
            // visually below the primary-colored submit button.
            Button(
                    onClick = {
                        showAutoRatePopup.value = false
                    },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = CircleShape,
                    colors =
                            ButtonDefaults.buttonColors(
                                    containerColor =
                                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                            )
            ) { Text(t("btn_later"), color = MaterialTheme.colorScheme.onSurface) }
            // The popup is hidden first and then the rating is recorded as shown.
            Button(
                    onClick = {
                        showAutoRatePopup.value = false
                        appState.markRatingShown()
                    },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = CircleShape,
                    colors =
                            ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary
                            )
            ) { Text(t("btn_submit"), color = MaterialTheme.colorScheme.onPrimary) }
        }
    }
}
