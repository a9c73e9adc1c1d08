/*
 * Shows the confirm-update text in semibold on one line, with a seconds countdown before it while
 * one is running.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.milerel.hiku.app.t

@Composable
internal fun RowScope.OtaUpdateSheetConfirmLabel(
    otaConfirmSeconds: Int,
) {
    Text(
        text = run {
            val secLeft = otaConfirmSeconds
            // Only a positive count adds the prefix: 3 shows "3s" and two spaces before the label,
            // while 0 or a negative count shows the label alone.
            if (secLeft > 0) {
                "${secLeft}s  ${t("ota_confirm_update")}"
            } else {
                t("ota_confirm_update")
            }
        },
        fontWeight = FontWeight.SemiBold,
        maxLines = 1
    )
}
