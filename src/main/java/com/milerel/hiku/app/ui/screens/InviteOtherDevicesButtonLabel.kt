/*
 * Shows the text that t returns for "invite_other_devices" in semibold. Its color is set to the
 * theme's primary value instead of inheriting the surrounding content color.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.primary

@Composable
internal fun RowScope.InviteOtherDevicesButtonLabel() {
    Text(t("invite_other_devices"), color = primary, fontWeight = FontWeight.SemiBold)
}
