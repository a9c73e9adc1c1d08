/*
 * Draws one saved-account card: a round avatar, the name with a status badge, a token preview or
 * fixed text, and action buttons. The avatar, badge, second line and button label are each picked
 * by comparing account.type with AppState provider constants. IntlPass and RegPass are matched
 * ignoring case, while S-Pass is matched exactly. The buttons read appState.reauthSpinnerIndex as
 * Compose state, so the row recomposes when it changes. Clicks never change the row directly; they
 * go to appState.clearDeviceSignature or to the onReauthProvider and onRelogin callbacks from the
 * caller.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.R
import com.milerel.hiku.app.ui.theme.DeepSpaceBlue
import com.milerel.hiku.app.ui.theme.cardCornerRadius

/**
 * isDark picks the card background and hasToken picks the avatar colour for accounts that are not
 * S-Pass. Text colours come from the caller, so the row follows the caller's theme.
 */
@Composable
internal fun AccountSelectRowContent(
    isDark: Boolean,
    hasToken: Boolean,
    account: AppState.SavedAccount,
    onReauthProvider: (String, String) -> Unit,
    onRelogin: (String) -> Unit,
    appState: AppState, switchingIdDelegate: MutableState<Int?>,
    textSecondary: Color, textPrimary: Color,
    idx: Int
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius.dp),
        color = if (isDark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.72f),
        tonalElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Avatar circle (initials, or the server logo for S-Pass accounts)
            val isSpass = account.type == AppState.PROVIDER_SPASS
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape)
                    .background(
                        when {
                            // S-Pass is checked first, so an S-Pass account gets a white circle
                            // whatever hasToken is. Other accounts are green with a token and
                            // orange without one.
                            isSpass -> Color.White
                            hasToken -> Color(0xFF4CAF50)
                            else -> Color(0xFFFF9800)
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // Cropped and clipped to a smaller rounded square inside the 44 dp circle.
                    isSpass -> androidx.compose.foundation.Image(
                        painter = painterResource(R.drawable.spass_server_logo),
                        contentDescription = "S-Pass",
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                    )
                    // Initials are the first two characters upper-cased, e.g. "alice" shows "AL"
                    // and a one-letter name shows just that letter. A blank name falls through to
                    // the person icon.
                    account.username.isNotBlank() -> Text(
                        account.username.take(2).uppercase(),
                        color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                    )

                    else -> Icon(
                        Icons.Outlined.Person,
                        contentDescription = null,
                        tint = Color.White, modifier = Modifier.size(22.dp),
                    )
                }
            }

            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A blank username is replaced with a placeholder, so the title never renders
                    // empty.
                    Text(
                        account.username.ifBlank {
                            if (account.type == AppState.PROVIDER_SPASS) "S-Pass" else "gtnh"
                        },
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = textPrimary,
                    )
                    // Only the first matching branch runs. S-Pass gets its badge, and any other
                    // type that is not IntlPass gets nothing. An IntlPass account shows OUTDATED
                    // only when its deviceSignature differs from LATEST_DEVICE_SIGNATURE; with no
                    // else branch, a current IntlPass account shows no badge.
                    when {
                        isSpass -> AccountStatusBadge("S-Pass", Color.White)
                        !account.type.equals(
                            AppState.PROVIDER_INTLPASS,
                            ignoreCase = true,
                        ) -> Unit

                        account.deviceSignature != AppState.LATEST_DEVICE_SIGNATURE ->
                            AccountStatusBadge(
                                "OUTDATED",
                                Color(0xFFFF9800) // warning colour
                            )
                    }
                }
                Spacer(Modifier.height(4.dp))
                if (isSpass) {
                    // S-Pass accounts show a fixed line instead of a token snippet.
                    Text(
                        "Server-managed account",
                        fontSize = 11.sp,
                        color = textSecondary,
                    )
                } else {
                    // Shows at most the first 12 token characters. A null token shows that no
                    // credentials are stored.
                    val typeStr = when {
                        // IntlPass and RegPass use the same format, e.g. token "abcdefghijklmnop"
                        // shows "token: abcdefghijkl…". A shorter token is shown whole but still
                        // gets the ellipsis.
                        account.type.equals(AppState.PROVIDER_INTLPASS, ignoreCase = true) ->
                            account.token?.let { "token: ${it.take(12)}…" } ?: "no credentials stored"
                        account.type.equals(AppState.PROVIDER_REGPASS, ignoreCase = true) -> account.token?.let { "token: ${it.take(12)}…" } ?: "no credentials stored"
                        account.type == AppState.PROVIDER_SPASS -> "spass"
                        else -> "no credentials stored"
                    }
                    Text(typeStr, fontSize = 11.sp, color = textSecondary)
                }
            }

            // Action buttons are hidden while the re-auth spinner runs.
            val spinningIdx by appState.reauthSpinnerIndex.collectAsState()
            // The value is compared only with null, not with this row's idx. So while any spinner
            // index is set, every row hides its buttons, not just the one being re-authenticated.
            if (spinningIdx == null) {
                // Resets through AppState for every account type, S-Pass included, since this
                // button sits outside the isSpass check below.
                OutlinedButton(onClick = {
                    appState.clearDeviceSignature(account)
                }, modifier = Modifier.height(32.dp)) {
                    Text("Reset device", fontSize = 10.sp)
                }
                Spacer(Modifier.width(4.dp))
                val typeStr = account.type
                // The label is worked out again on every recomposition. For IntlPass it follows
                // appState.isIntlPassSignedIn. For RegPass it follows whether the global RegPass
                // token is blank. Types that are not recognised get "Set Password".
                val providerName = when {
                    typeStr.equals(AppState.PROVIDER_INTLPASS, ignoreCase = true) ->
                        // Label depends on the IntlPass sign-in state.
                        if (appState.isIntlPassSignedIn) "IntlPass Re-login"
                        else "IntlPass Login"
                    typeStr.equals(AppState.PROVIDER_REGPASS, ignoreCase = true) ->
                        if (appState.regPassApi.getGlobalRegpassToken().isBlank())
                            "Re-authenticate"
                        else "RegPass Re-login"
                    typeStr == AppState.PROVIDER_SPASS ->
                        "Re-authenticate"
                    else -> "Set Password"
                }

                // S-Pass accounts get no re-authenticate button.
                if (!isSpass) {
                    // The label only changes the text. The click always hands account.type and
                    // account.region to the caller, which chooses the flow.
                    Button(
                        onClick = {
                            onReauthProvider(account.type, account.region)
                        },
                        modifier = Modifier.height(32.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = DeepSpaceBlue),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                    ) { Text(providerName, fontSize = 10.sp) }
                    Spacer(Modifier.width(4.dp))
                }
                // Only the username is passed on, so two accounts with the same username cannot be
                // told apart here.
                IconButton(
                    onClick = {
                        // Switch to this account.
                        onRelogin(account.username)
                    },
                    modifier = Modifier.size(32.dp),
                ) { Icon(Icons.AutoMirrored.Outlined.Login, "Switch to this", tint = DeepSpaceBlue) }
            }
        }
    }
}
