/*
 * Three-step password reset driven by the step holder. Step 1 sends a code to the email, step 2
 * verifies the code and fills tempToken, and step 3 sets the new password using that token. Each
 * button hands the relevant holders to a suspend helper, which moves step forward or sets
 * errorMsg. When success becomes true, an effect dismisses the sheet. The countdown holder
 * throttles resending.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Forgot password: email (step 1), code (step 2), new password (step 3). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordSheet(appState: AppState, isDark: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val tempToken = remember { mutableStateOf("") }
    val step = remember { mutableIntStateOf(1) }
    val countdown = remember { mutableIntStateOf(0) }
    val errorMsg = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    // Built once around the email holder, so the field keeps the same state across recompositions.
    val emailRow = remember { ForgotPasswordEmailRow(email) }
    // The effect is keyed on the countdown value, so each decrement restarts it. This gives one
    // tick per second until it reaches 0. For example, 60 reaches 0 after about sixty seconds, and
    // 0 does nothing.
    LaunchedEffect(countdown.intValue) { if (countdown.intValue > 0) { delay(1000); countdown.intValue-- } }
    // onDismiss runs once, when success turns true.
    LaunchedEffect(success.value) { if (success.value) onDismiss() }
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = isDark) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Reset password", style = MaterialTheme.typography.titleMedium)
            // Marks loading and clears the old error before launching. run never resets loading
            // itself; each helper is given the loading holder for that.
            fun run(block: suspend () -> Unit) { loading.value = true; errorMsg.value = ""; scope.launch { block() } }
            when (step.intValue) {
                1 -> {
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) { with(emailRow) { EmailField() } }
                    Button(enabled = !loading.value && email.value.isNotBlank(), onClick = {
                        run { resetPasswordRequest(appState, email, step, countdown, errorMsg, loading) }
                    }) { Text(t("send_code")) }
                }
                2 -> {
                    Text("${t("verification_code_sent_to")} ${email.value}", style = MaterialTheme.typography.bodySmall)
                    // Edits longer than six characters are ignored rather than cut, so pasting
                    // seven characters leaves the old code in place.
                    OutlinedTextField(code.value, { if (it.length <= 6) code.value = it }, Modifier.fillMaxWidth(), label = { Text(t("enter_verification_code")) }, singleLine = true)
                    Button(enabled = !loading.value && code.value.isNotBlank(), onClick = {
                        run { verifyResetCode(email, code, tempToken, step, errorMsg, loading) }
                    }) { Text(t("verify")) }
                    // Resend is enabled only when the countdown is 0, and its label shows the
                    // seconds left, for example "(42)". It bypasses run, so loading is unchanged
                    // and the old error stays until a new one replaces it.
                    Button(enabled = countdown.intValue == 0, onClick = {
                        scope.launch { runCatching { sendResetCode(appState, email, countdown) }.onFailure { errorMsg.value = it.message ?: t("send_failed") } }
                    }) { Text(if (countdown.intValue > 0) "${t("resend_code")} (${countdown.intValue})" else t("resend_code")) }
                }
                else -> {
                    // Any step other than 1 or 2 shows the masked new password field.
                    OutlinedTextField(newPwd.value, { newPwd.value = it }, Modifier.fillMaxWidth(), label = { Text(t("password")) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                    Button(enabled = !loading.value && newPwd.value.isNotBlank(), onClick = {
                        run { resetPassword(email, newPwd, tempToken, success, errorMsg, loading) }
                    }) { Text(t("done")) }
                }
            }
            // The error shows below whichever step is active.
            if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = MaterialTheme.colorScheme.error)
        }
    }
}
