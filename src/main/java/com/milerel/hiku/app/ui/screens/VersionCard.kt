package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius

/**
 * One firmware version in the update sheet: the version with its date (or, for the installed one, the
 * version in the date slot), a beta tag, the release notes, a status line and an action label.
 * Written from its call site in OtaUpdateSheetVersionContent.
 */
@Composable
internal fun VersionCard(
    version: String,
    date: String,
    notes: List<String>,
    dateColor: Color,
    cardBg: Color,
    isEnglish: Boolean,
    showAppleStyleNote: Boolean,
    isCurrent: Boolean,
    ignoreNetworkStatus: Boolean,
    isBeta: Boolean,
    statusMessage: String?,
    action: String?,
) {
    Column(
        Modifier.fillMaxWidth().background(cardBg, RoundedCornerShape(cardCornerRadius.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(version, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.weight(1f, fill = false))
            if (isBeta) Text("Beta", color = AppTheme.systemGray, fontSize = 12.sp)
            Text(date, color = dateColor, fontSize = 13.sp)
        }
        notes.forEach { Text("• $it", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        statusMessage?.let { Text(it, fontSize = 13.sp, color = AppTheme.systemGray) }
        action?.let { Text(it, fontSize = 13.sp, color = dateColor) }
    }
}
