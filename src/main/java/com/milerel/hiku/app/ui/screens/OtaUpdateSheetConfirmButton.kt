/*
 * Renders the button that confirms a firmware update and also runs the download. It keeps no state
 * of its own: every change goes out through the callbacks, so the caller owns the beta-confirm,
 * downloading, progress, data and failure values. A click sets downloading and zero progress
 * first, then downloads in the given scope, and clears downloading on both the success and the
 * failure path.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun OtaUpdateSheetConfirmButton(
    currentInfo: ApiService.FirmwareInfo?,
    scope: CoroutineScope,
    onShowBetaConfirmChange: (Boolean) -> Unit,
    onDownloadingChange: (Boolean) -> Unit,
    onDownloadProgressChange: (Double) -> Unit,
    onDownloadedDataChange: (ByteArray?) -> Unit,
    onDownloadFailedChange: (Boolean) -> Unit,
) {
    TextButton(
        onClick = {
            onShowBetaConfirmChange(false)
            currentInfo?.let { info ->
                onDownloadingChange(true)
                onDownloadProgressChange(0.0)
                scope.launch {
                    delay(450)
                    // downloadFirmware throws on a bad status, size or checksum: that is the null result.
                    val data = try { ApiService.downloadFirmware(
                        info.download_url,
                        info.file_size,
                        info.checksum,
                        onProgress = onDownloadProgressChange
                    ) } catch (_: Exception) { null }
                    // The data is handed over before downloading is cleared, so the download never
                    // ends without either the data or the failure flag being set.
                    if (data != null) {
                        onDownloadedDataChange(data)
                        onDownloadingChange(false)
                    } else {
                        onDownloadFailedChange(true)
                        onDownloadingChange(false)
                    }
                }
            }
        },
        content = {
            Text(text = t("ota_confirm_update"))
        }
    )
}
