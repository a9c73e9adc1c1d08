/*
 * Shows the installed-firmware part of the update sheet: a small gray heading, a VersionCard for
 * the installed build, then 16dp of space. The card shows the installed version's display text or
 * the "unknown" text, and is marked as current and beta as given. Because it is an extension on
 * AnimatedVisibilityScope, it can only be called where such a scope is the receiver.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme

@Composable
internal fun AnimatedVisibilityScope.OtaUpdateSheetVersionContent(
    localDisplayVersion: String?,
    cardBg: Color,
    isEnglish: Boolean,
    installedIsBeta: Boolean,
    firmwareUpdatedLabel: String?,
    isChecking: Boolean,
    hasUpdate: Boolean,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = t("current_version"),
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
            color = AppTheme.systemGray,
            fontSize = 13.sp
        )
        // The version slot repeats the heading text, and the installed version string goes in the
        // date slot instead.
        VersionCard(
            version = t("current_version"),
            date = localDisplayVersion ?: t("unknown"),
            notes = emptyList(),
            dateColor = AppTheme.systemGray,
            cardBg = cardBg,
            isEnglish = isEnglish,
            showAppleStyleNote = false,
            isCurrent = true,
            ignoreNetworkStatus = true,
            isBeta = installedIsBeta,
            statusMessage = if (!isChecking && !hasUpdate) t("firmware_is_up_to_date") else null,
            action = firmwareUpdatedLabel
        )
        Spacer(Modifier.height(16.dp))
    }
}
