/*
 * Shows a red warning sheet before a firmware update, with a Cancel button and an Update Now
 * button. All state comes from the caller as mutable holders. This composable only reads
 * otaConfirmSeconds, which gates the start button, and never changes it. Cancel only clears
 * showOTAStartWarning. A start click needs four things: a zero count, otaStarted still false, and
 * non-null currentInfo and downloadedData. It then flips both flags and records the pending
 * firmware version, channel and beta sequence on OTAService. After that it calls startOTA with the
 * downloaded bytes and deviceId, and calls onDismiss last.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.OTAService
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.softRed

/**
 * Safety warning content shown before an OTA update is started.
 */
@Composable
internal fun OtaUpdateSheetContent(
    currentInfo: ApiService.FirmwareInfo?,
    selectedChannel: androidx.compose.runtime.MutableState<ApiService.FirmwareChannel>,
    deviceId: String,
    onDismiss: () -> Unit,
    showOTAStartWarning: androidx.compose.runtime.MutableState<Boolean>,
    otaConfirmSeconds: MutableIntState,
    otaStarted: androidx.compose.runtime.MutableState<Boolean>,
    downloadedData: androidx.compose.runtime.MutableState<ByteArray?>,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 64dp tinted circle sits behind a 30dp icon. With a null contentDescription,
        // accessibility services skip the icon, so the title text carries the warning.
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(softRed.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = softRed,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            t("ota_safety_warning_title"),
            color = softRed,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            t("ota_safety_warning_message"),
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(24.dp))
        // One shared 10sp size keeps both labels alike. With one line, no soft wrap and Clip
        // overflow, a long translation is cut off rather than wrapped.
        val otaSheetButtonLabelFontSize = 10.sp
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 0.78 and 1.22 add up to 2. After the 12dp gap, Cancel gets 39 percent of
            // the row and the start button gets 61 percent.
            OutlinedButton(
                onClick = { showOTAStartWarning.value = false },
                modifier = Modifier
                    .weight(0.78f)
                    .height(48.dp),
                shape = CircleShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
                border = BorderStroke(1.dp, AppTheme.systemGray.copy(alpha = 0.3f)),
            ) {
                Text(
                    text = t("cancel"),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = otaSheetButtonLabelFontSize,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                )
            }
            // The button is enabled only when the count is exactly 0. For example, 3 leaves it
            // disabled, 0 enables it, and -1 disables it again.
            val otaStartEnabled = otaConfirmSeconds.intValue == 0
            // The click handler checks the count again and also checks otaStarted. Because
            // otaStarted is set before startOTA runs, a second tap returns early instead of
            // starting a second transfer. If currentInfo or downloadedData is null, the handler
            // returns quietly: the sheet stays open and otaStarted stays false. The three pending
            // values are set before startOTA is called. The beta sequence is info.betaSeq only for
            // the TEST channel, and -1 for any other channel.
            Button(
                onClick = {
                    if (otaConfirmSeconds.intValue != 0 || otaStarted.value) return@Button
                    val info = currentInfo ?: return@Button
                    val data = downloadedData.value ?: return@Button
                    showOTAStartWarning.value = false
                    otaStarted.value = true
                    OTAService.setPendingFirmwareVersion(info.version)
                    OTAService.setPendingFirmwareChannel(selectedChannel.value)
                    OTAService.setPendingFirmwareBetaSeq(
                        if (selectedChannel.value == ApiService.FirmwareChannel.TEST) info.betaSeq else -1,
                    )
                    OTAService.startOTA(data, deviceId)
                    onDismiss()
                },
                modifier = Modifier
                    .weight(1.22f)
                    .height(48.dp),
                enabled = otaStartEnabled,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = softRed,
                    disabledContainerColor = softRed.copy(alpha = 0.38f),
                    disabledContentColor = Color.White,
                ),
            ) {
                // Any positive count shows "update now" with the seconds left. Zero or below shows "update now",
                // though below zero the button stays disabled.
                if (otaConfirmSeconds.intValue > 0) {
                    // With 5 seconds left, the label reads as the translated update_now text
                    // followed by " (5)".
                    Text(
                        text = "${t("update_now")} (${otaConfirmSeconds.intValue})",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = otaSheetButtonLabelFontSize,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                    )
                } else {
                    Text(
                        text = t("update_now"),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = otaSheetButtonLabelFontSize,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
    }
}
