/*
 * Account screens shown in bottom sheets and dialogs. AccountSettingsSheet keeps every flag and
 * field for its sub-dialogs in remembered MutableStates and passes some of them to helpers that
 * change them, such as the section content, the restore action and the password request. The
 * dialogs are composed after the sheet, so each one appears on top of it while its flag is true.
 * ChangePasswordDialog closes itself once its request sets success. LoginDevicesSheet fetches the
 * device list once and then removes rows locally after each successful delete.
 */
package com.milerel.hiku.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import com.milerel.hiku.app.t
import kotlinx.coroutines.launch

/** Shows msg in the account sheet's toast. */
internal fun accountSettingsToast(toastMsg: MutableState<String>, showToast: MutableState<Boolean>, msg: String) {
    // Setting the same text again while the toast is visible does not restart the sheet's 2 s
    // timer, because that effect is keyed on the text.
    toastMsg.value = msg
    showToast.value = true
}

/** Account settings from the profile section: nickname, password, avatar, restore, delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AccountSettingsSheet(appState: AppState, isDark: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from appState.userName. After that, it changes only through the nickname save's
    // onSuccess, not when appState changes.
    val nickname = remember { mutableStateOf(appState.userName) }
    // This is the editable copy behind the nickname dialog's field. It is trimmed on confirm, and
    // the shown nickname changes only if the server accepts it.
    val editingNickname = remember { mutableStateOf("") }
    val showEditNickname = remember { mutableStateOf(false) }
    val showChangePwd = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val toastMsg = remember { mutableStateOf("") }
    val showToast = remember { mutableStateOf(false) }
    // Built once per appState and handed the states it needs to open the nickname and password
    // dialogs. It is invoked inside the first settings group with that group's scope.
    val section = remember(appState) { AccountSettingsSectionContent(appState, nickname, editingNickname, showEditNickname, showChangePwd) }
    // A null uri means the picker was cancelled, and nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadPickedAvatar(context, uri, appState) }
    }
    // skipPartiallyExpanded makes the sheet open fully expanded instead of at half height.
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(t("account"), style = MaterialTheme.typography.titleMedium)
            SettingsGroup(isDark) {
                section(this)
                HorizontalDivider(Modifier.padding(start = 52.dp), 0.5.dp)
                SettingsRow(Icons.Outlined.Image, "Avatar", onClick = { picker.launch("image/*") })
            }
            SettingsGroup(isDark) {
                // While deletion is pending, the delete row is replaced by a restore row whose
                // subtitle is the number of days left.
                if (appState.isDeletionPending) {
                    SettingsRow(Icons.Outlined.Restore, "Restore account", subtitle = "${appState.deletionDaysRemaining}",
                        onClick = { scope.launch { restoreAccountAction(appState, toastMsg, showToast) } })
                } else {
                    SettingsRow(Icons.Outlined.Delete, t("delete_account"), onClick = { showDelete.value = true })
                }
            }
            // The toast is inline at the bottom of the sheet. The effect hides it 2000 ms after
            // each new message text.
            if (showToast.value) {
                Text(toastMsg.value, style = MaterialTheme.typography.bodyMedium)
                LaunchedEffect(toastMsg.value) { kotlinx.coroutines.delay(2000); showToast.value = false }
            }
        }
    }
    // The dialog closes before the request is sent. A name that is blank after trimming is dropped
    // without a request, and errors come back through the toast.
    if (showEditNickname.value) {
        AlertDialog(
            onDismissRequest = { showEditNickname.value = false },
            title = { Text(t("nickname")) },
            text = { OutlinedTextField(editingNickname.value, { editingNickname.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val name = editingNickname.value.trim()
                    showEditNickname.value = false
                    if (name.isNotEmpty()) appState.updateProfile(name, onSuccess = { nickname.value = name },
                        onError = { accountSettingsToast(toastMsg, showToast, it) })
                }) { Text(t("saved")) }
            },
            dismissButton = { TextButton(onClick = { showEditNickname.value = false }) { Text(t("cancel")) } },
        )
    }
    // The dialog only reports that it should close. Clearing the flag removes it from composition,
    // which discards both password fields.
    if (showChangePwd.value) ChangePasswordDialog { showChangePwd.value = false }
    if (showDelete.value) {
        // usePlatformDefaultWidth = false lets DeleteAccountScreen span the full width instead of
        // the platform dialog width.
        Dialog(onDismissRequest = { showDelete.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The pending flag is set at once, so the restore row shows before the status request
            // returns.
            DeleteAccountScreen(appState, isDark, onDismiss = { showDelete.value = false },
                // The days left and the deadline come from the server's account status.
                onDeleted = { appState.isDeletionPending = true; scope.launch { appState.loadAccountStatus() } })
        }
    }
}

/**
 * Password change dialog. The request coroutine reports back only through the success, errorMsg
 * and loading states it is given.
 */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val success = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // onDismiss runs from an effect rather than during composition, once success becomes true. The
    // caller's flag then removes this dialog.
    if (success.value) LaunchedEffect(Unit) { onDismiss() }
    // OK stays disabled while loading is true or while either field is empty, which stops a second
    // request from starting mid-flight.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("change_password")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields are masked and use the password keyboard. Each pair binds one state
                // to its label.
                listOf(oldPwd to "Current password", newPwd to "New password").forEach { (field, label) ->
                    OutlinedTextField(field.value, { field.value = it }, label = { Text(label) }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                }
                // An empty errorMsg means there is no message, and every confirm clears it before
                // the request starts.
                if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !loading.value && oldPwd.value.isNotEmpty() && newPwd.value.isNotEmpty(), onClick = {
                loading.value = true
                errorMsg.value = ""
                scope.launch { changePasswordRequest(oldPwd, newPwd, success, errorMsg, loading) }
            }) { Text(t("ok")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("cancel")) } },
    )
}

/** Devices logged in to the account, each removable but the current one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LoginDevicesSheet(appState: AppState, isDark: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null until the fetch finishes. It stays null on failure, and the message is stored in
    // loadError instead.
    val result = remember { mutableStateOf<ApiService.LoginDevicesResult?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Runs once each time the sheet enters composition, and there is no retry.
    LaunchedEffect(Unit) {
        result.value = runCatching { ApiService.fetchLoginDevices() }
            .onFailure { loadError.value = it.message ?: it.toString() }.getOrNull()
    }
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        Text(t("device_management"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
        // While loading, only the title shows. After a failure, the error text follows it. The
        // labelled return ends the sheet content early.
        val r = result.value ?: run {
            loadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            return@AppModalBottomSheet
        }
        LazyColumn {
            // Rows are keyed by device id, so removing one keeps the others' state. The current
            // device's row gets a null onClick, so it cannot start a delete.
            items(r.devices, key = { it.id }) { d ->
                SettingsRow(Icons.Outlined.Image, "${d.deviceName} (${d.deviceModel})", subtitle = d.lastLogin,
                    onClick = if (d.id == r.currentId) null else {
                        {
                            scope.launch {
                                // On success, the first element equal to d is removed from the
                                // latest list. A failed delete leaves the list unchanged and shows
                                // no message.
                                runCatching { ApiService.deleteLoginDevice(d.id) }
                                    .onSuccess { result.value = result.value?.let { it.copy(devices = it.devices - d) } }
                            }
                        }
                    })
            }
        }
    }
}
