/*
 * Sends the stored debug log and unpaired diagnostics for one device to the server, then reports
 * the outcome through Compose state. uploadDebugLog runs the network call on the caller's
 * dispatcher and switches to Main for every state write. Both outcomes clear the uploading flag.
 * showResult then posts a localized message that its own coroutine in the given scope clears
 * later.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.milerel.hiku.app.t
import com.milerel.hiku.app.ble.DebugDeviceInfo
import com.milerel.hiku.app.ble.DebugLogStore
import com.milerel.hiku.app.ble.DebugRecord
import com.milerel.hiku.app.network.ApiService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun uploadDebugLog(
    deviceInfo: DebugDeviceInfo?,
    deviceId: String,
    records: SnapshotStateList<DebugRecord>,
    uploading: MutableState<Boolean>,
    scope: CoroutineScope,
    resultMsg: MutableState<String?>
) {
    try {
        // The device serial is preferred; deviceId is used when deviceInfo or its serial is null.
        val serial = deviceInfo?.serial ?: deviceId
        val logs = DebugLogStore.toJsonArray()
        val diagnostics = DebugLogStore.unpairedDiagnosticsJson()
        ApiService.debugUpload(serial, logs, deviceInfo, diagnostics)
        withContext(Dispatchers.Main) {
            uploading.value = false
            // The success text is formatted with the current size of records.
            showResult(scope, resultMsg, String.format(t("debug_upload_success"), records.size))
        }
    } catch (e: Exception) {
        // Any exception from building the payload or uploading it ends here; a null exception
        // message is formatted as an empty string.
        withContext(Dispatchers.Main) {
            uploading.value = false
            showResult(scope, resultMsg, String.format(t("debug_upload_failed"), e.message ?: ""))
        }
    }
}

// DebugLogScreen's showResult for a caller outside it: the message clears after 3000 ms.
private fun showResult(scope: CoroutineScope, resultMsg: MutableState<String?>, msg: String) {
    resultMsg.value = msg
    // The reset runs inside scope, so it is cancelled if that scope ends before the delay
    // finishes.
    scope.launch { delay(3000); resultMsg.value = null }
}
