/*
 * Renders the text that t yields for "join_sync_invite" in semibold weight. No color is given, so
 * it takes its color from the enclosing content.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.milerel.hiku.app.t

@Composable
internal fun RowScope.JoinSyncInviteButtonLabel() {
    Text(t("join_sync_invite"), fontWeight = FontWeight.SemiBold)
}
