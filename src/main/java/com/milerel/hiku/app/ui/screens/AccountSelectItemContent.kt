/*
 * Renders one row of an account picker: a round avatar, a name with an optional badge, a subtitle,
 * and a trailing chevron or spinner. A tap on an account without a token goes straight to sign-in.
 * With a token, the tap calls appState.switchAccount with two callbacks: the first sends the user
 * to sign-in and the second closes the picker. switchingIdDelegate is state owned by the caller,
 * so writing an id into it disables clicks on every row that reads the same state and shows the
 * spinner only on the row with that id. Both callbacks reset it to null.
 */
package com.milerel.hiku.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.Primary

/**
 * Draws a single account entry. hasToken picks between signing in again and switching accounts.
 * idx is the row's position in the caller's list and only matters for the badge.
 */
@Composable
private fun AccountSelectItemContent(
    hasToken: Boolean,
    account: AppState.SavedAccount,
    onReauthProvider: (String, String) -> Unit,
    onRelogin: (String) -> Unit,
    appState: AppState,
    switchingIdDelegate: MutableState<Int?>,
    textSecondary: Color,
    textPrimary: Color,
    idx: Int,
) {
    // Delegating through the caller's MutableState means reads and writes reach the shared value,
    // so every row that reads it recomposes when a switch starts or ends.
    var switchingId by switchingIdDelegate

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = switchingId == null) {
                // Without a token no switch is attempted, and switchingId stays untouched, so no
                // spinner appears.
                if (!hasToken) {
                    val provider = account.authProvider
                    // A null provider or "email" leads to onRelogin(email). Any other value, for
                    // example "google", leads to onReauthProvider("google", email).
                    if (provider != null && provider != "email") {
                        onReauthProvider(provider, account.email)
                    } else {
                        onRelogin(account.email)
                    }
                } else {
                    // Block taps while a switch is already in flight so the user
                    // can't queue up multiple attempts.
                    switchingId = account.id

                    // The account is passed on without its avatar bytes and last-used time.
                    appState.switchAccount(
                        AppState.SavedAccount(
                            id = account.id,
                            email = account.email,
                            nickname = account.nickname,
                            authProvider = account.authProvider,
                        ),
                        {
                            // Clear the spinner and send the user to sign in again.
                            switchingId = null
                            // Uses the same provider rule as the tap path, so both routes to
                            // sign-in pick the same handler.
                            val provider = account.authProvider
                            if (provider != null && provider != "email") {
                                onReauthProvider(provider, account.email)
                            } else {
                                onRelogin(account.email)
                            }
                        },
                        {
                            // Clear the spinner and close the account picker.
                            switchingId = null
                            // Hides the picker through app state rather than through a callback
                            // parameter, so the row needs appState for this step as well as for
                            // the switch.
                            appState.setShowAccountSelect(false)
                        },
                    )
                }
            }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Avatar — initial in a tinted circle when no avatar is stored.
        val imgBmp = remember(account.id) {
            // Keyed on account.id only, so the bitmap is decoded once per id and is not redone if
            // the bytes change under the same id. A null result from BitmapFactory, which it
            // returns for bytes it cannot decode, falls through to the initial.
            account.avatarBytes?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            if (imgBmp != null) {
                Image(
                    bitmap = imgBmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Initial fallback — first character of the nickname
                // (or of the email if no nickname was filled).
                val seed = account.nickname.ifEmpty { account.email }
                // Gives the first character upper-cased, for example "alice" gives "A". If both
                // nickname and email are empty, take(1) yields "", and the circle shows only its
                // tint.
                val initials = seed.take(1).uppercase()
                Text(
                    text = initials,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = Primary,
                )
            }
        }

        // Display name + email or provider label
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // weight with fill = false lets a long name shrink and end in an ellipsis so the
                // badge still fits, without stretching a short name across the row.
                Text(
                    text = account.nickname.ifEmpty { account.email },
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The caller must order the list with the most recent account first, since only
                // index 0 can carry the badge.
                if (idx == 0 && account.lastUsedAt != null) {
                    // Badge on the first listed account when it has a last-used time.
                    Text(
                        text = t("last_used"),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                        color = Primary,
                        modifier = Modifier
                            .background(
                                Primary.copy(alpha = 0.12f),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            // The email is shown whenever it is non-empty. Only an empty email falls back to a
            // provider label, and an unknown provider gives "".
            val subtitle = account.email.ifEmpty {
                when (account.authProvider) {
                    "wechat" -> t("wechat_account")
                    "google" -> t("google_account")
                    "apple" -> t("apple_account")
                    else -> ""
                }
            }
            // Skips the second line entirely for an empty subtitle instead of drawing a blank
            // Text.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Trailing chevron, or a spinner on the row whose switch is in progress.
        if (switchingId != account.id) {
            // Rows other than the one being switched keep their chevron during a switch. They are
            // still unclickable, because clickable checks for any non-null id.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                tint = textSecondary.copy(alpha = 0.5f),
                modifier = Modifier.size(18.dp),
            )
        } else {
            // Shown only on the row whose id was stored at tap time, until either callback sets
            // switchingId back to null.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = Primary,
            )
        }
    }
}
