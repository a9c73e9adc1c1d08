/*
 * Draws the sign-in form and sends every login route except biometric through privacyGate. The
 * gate either runs the action at once or parks it in pendingPrivacyAction and raises a dialog
 * whose OK sets agreedPrivacy and then runs the parked action. The Google and WeChat buttons only
 * flip a trigger flag behind that gate, and a LaunchedEffect keyed on the flag hands it to the
 * launcher helper. The agreement becomes permanent through markAgreed, which onSuccess calls
 * before onLoginSuccess. The register sheet receives the same agreement and gate state objects as
 * this screen.
 */
package com.milerel.hiku.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import cn.jpush.android.api.JPushInterface
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.R
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.WebViewSheet
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.primary
import kotlinx.coroutines.launch

/** Stores the privacy agreement once a login succeeds; push starts only after it. */
internal fun markAgreed(prefs: SharedPreferences, context: Context, agreedOnce: MutableState<Boolean>) {
    // agreedOnce starts from the stored preference, so a user who agreed earlier returns here at
    // once, and push is never re-initialised from this screen.
    if (agreedOnce.value) return
    // Flipped before the write and init, so every later success in the same screen stops at the
    // check above.
    agreedOnce.value = true
    // apply() writes asynchronously; agreed_privacy is the same key LoginScreen reads to seed
    // agreedOnce.
    prefs.edit().putBoolean("agreed_privacy", true).apply()
    // Passed the application context rather than the screen's, so push holds no reference to an
    // activity.
    JPushInterface.init(context.applicationContext)
}

/** Runs [action] once the privacy terms are agreed; otherwise asks first and keeps it pending. */
internal fun privacyGate(
    agreedPrivacy: MutableState<Boolean>,
    pendingPrivacyAction: MutableState<(() -> Unit)?>,
    showPrivacyConfirm: MutableState<Boolean>,
    action: () -> Unit
) {
    // Only one action is kept: a second tap before the dialog is answered replaces the earlier
    // pending action. OK on the dialog runs it, while cancel or dismiss drops it.
    if (agreedPrivacy.value) action() else {
        pendingPrivacyAction.value = action
        showPrivacyConfirm.value = true
    }
}

/**
 * Sign-in: email and password, and the entry points to register, forgot password, Google, WeChat
 * and biometric login. Full screen when logged out, or inside a sheet (Explore, main host).
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    appState: AppState,
    isDark: Boolean,
    onLoginSuccess: () -> Unit = {},
    onSkip: (() -> Unit)? = null,
    onUseEmail: (() -> Unit)? = null,
    isSheetMode: Boolean = true,
    showCloseButton: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One preferences file holds both the privacy flag and the authToken that decides whether
    // biometric login is offered.
    val prefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    val textPrimary = AppTheme.textPrimary(isDark)
    val textSecondary = AppTheme.textSecondary(isDark)

    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf("") }
    // agreedOnce mirrors the stored preference and is the one markAgreed flips.
    val agreedOnce = remember { mutableStateOf(prefs.getBoolean("agreed_privacy", false)) }
    // agreedPrivacy is in-memory only. Agreeing in the dialog lets the login run now, but the
    // agreement is stored only after a login succeeds.
    val agreedPrivacy = remember { mutableStateOf(agreedOnce.value) }
    val pendingPrivacyAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val showPrivacyConfirm = remember { mutableStateOf(false) }
    val showRegister = remember { mutableStateOf(false) }
    val showForgotPassword = remember { mutableStateOf(false) }
    val showWebView = remember { mutableStateOf(false) }
    // Filled by the terms row below, then shown by WebViewSheet when showWebView turns true.
    val webViewUrl = remember { mutableStateOf("") }
    val webViewTitle = remember { mutableStateOf("") }
    // Flags that the two LaunchedEffects below watch; the buttons set them only after the privacy
    // gate passes.
    val triggerGoogleLogin = remember { mutableStateOf(false) }
    val triggerWechatLogin = remember { mutableStateOf(false) }
    // Guards the biometric button while doBiometricLogin runs; the coroutine receives the flag as
    // well.
    val biometricLoading = remember { mutableStateOf(false) }

    // Order matters: the agreement is stored and push initialised before the caller is told of
    // success. Email and biometric logins use this. The Google and WeChat flows receive
    // onLoginSuccess, prefs and agreedOnce separately.
    val onSuccess: () -> Unit = {
        markAgreed(prefs, context, agreedOnce)
        onLoginSuccess()
    }

    // Registered unconditionally during composition, as activity-result launchers must be, so it
    // exists before the Google trigger effect runs.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // runCatching turns an exception from reading a failed sign-in Task into null; a missing
        // account or token also gives null. Every one of these cases lands in the error branch.
        val idToken = runCatching {
            GoogleSignIn.getSignedInAccountFromIntent(result.data).result?.idToken
        }.getOrNull()
        if (idToken == null) {
            // Written to appState.authError, which the error line under the password field shows
            // when there is no local error.
            appState.authError = t("login_failed")
        } else {
            // The server exchange runs in the screen's scope, so it is cancelled if the screen
            // leaves composition.
            scope.launch { googleSignInLogin(appState, idToken, context, onLoginSuccess, prefs, agreedOnce) }
        }
    }
    // Keyed on the flag value: the effect runs once at composition with false and again each time
    // the flag changes.
    LaunchedEffect(triggerGoogleLogin.value) { launchGoogleSignIn(context, googleSignInLauncher, triggerGoogleLogin) }
    // The helper reports a code through the callback. The exchange is launched in scope, not in
    // this effect, so a later flag change that restarts the effect does not cancel it.
    LaunchedEffect(triggerWechatLogin.value) {
        launchWeChatLogin(context, triggerWechatLogin) { code ->
            scope.launch { wechatLoginFlow(appState, code, context, onLoginSuccess, prefs, context, agreedOnce) }
        }
    }

    // A Box, so the close button can sit over the top-end corner of the scrolling column.
    Box(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isSheetMode) Modifier else Modifier.statusBarsPadding())
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Extra top space only when the screen fills the window.
            if (!isSheetMode) Spacer(Modifier.height(48.dp))
            Image(
                painter = painterResource(if (isDark) R.drawable.ic_logo_light else R.drawable.ic_logo_dark),
                contentDescription = "Logo",
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(18.dp))
            )
            Text(
                t("login.title"),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                color = textPrimary
            )
            // Typing in either field clears the local error, so a stale validation message does
            // not linger.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it; errorMsg.value = "" },
                label = { Text(t("email")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; errorMsg.value = "" },
                label = { Text(t("password")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            // A local validation message wins over appState.authError. With errorMsg empty, a
            // non-null authError is shown; with both empty or null, the line is hidden.
            val shownError = errorMsg.value.ifEmpty { appState.authError ?: "" }
            if (shownError.isNotEmpty()) {
                Text(shownError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            Button(
                onClick = {
                    when {
                        // Checks run in order, so with both fields empty only the email message
                        // shows. Email uses isBlank but the password uses isEmpty, so a password
                        // of spaces passes.
                        email.value.isBlank() -> errorMsg.value = t("enter_your_email")
                        password.value.isEmpty() -> errorMsg.value = t("enter_your_password")
                        else -> privacyGate(agreedPrivacy, pendingPrivacyAction, showPrivacyConfirm) {
                            // The email is trimmed, while the password is sent exactly as typed.
                            appState.login(email.value.trim(), password.value, onSuccess)
                        }
                    }
                },
                enabled = !appState.isLoading,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                // While appState.isLoading is true the button is also disabled, so a login cannot
                // be submitted twice.
                if (appState.isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(t("log_in"))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A caller-supplied onUseEmail replaces the in-screen register sheet.
                TextButton(onClick = { if (onUseEmail != null) onUseEmail() else showRegister.value = true }) {
                    Text(t("create_account"), color = primary)
                }
                TextButton(onClick = { showForgotPassword.value = true }) {
                    Text(t("forgot_password"), color = textSecondary)
                }
            }
            // Google and WeChat both go through the same gate as email, so the first tap may only
            // open the privacy dialog.
            OutlinedButton(
                onClick = { privacyGate(agreedPrivacy, pendingPrivacyAction, showPrivacyConfirm) { triggerGoogleLogin.value = true } },
                shape = RoundedCornerShape(50),
                modifier = Modifier.fillMaxWidth()
            ) { Text(t("google_account"), color = textPrimary) }
            OutlinedButton(
                onClick = { privacyGate(agreedPrivacy, pendingPrivacyAction, showPrivacyConfirm) { triggerWechatLogin.value = true } },
                shape = RoundedCornerShape(50),
                modifier = Modifier.fillMaxWidth()
            ) { Text(t("wechat"), color = textPrimary) }
            // Quick login with the stored token, only when one is stored.
            if (!prefs.getString("authToken", null).isNullOrBlank()) {
                // biometricLoading is set here, before the coroutine starts, so the button is
                // disabled for a quick second tap.
                TextButton(onClick = {
                    biometricLoading.value = true
                    scope.launch { doBiometricLogin(context, appState, onSuccess, biometricLoading, errorMsg) }
                }, enabled = !biometricLoading.value) {
                    Text(t("biometric_login"), color = primary)
                }
            }
            // Rebuilt only when the text colour or theme changes. The state holders passed in are
            // the same objects across recompositions, so the row still reads current values.
            val flowRowContent = remember(textSecondary, isDark) {
                LoginScreenFlowRowContent(textSecondary, isDark, agreedPrivacy, webViewUrl, webViewTitle, showWebView)
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxWidth()
            ) { with(flowRowContent) { invoke() } }
        }
        // The close button needs both the flag and a callback; without onSkip there is nowhere to
        // go.
        if (showCloseButton && onSkip != null) {
            TextButton(
                onClick = onSkip,
                modifier = Modifier.align(Alignment.TopEnd).then(if (isSheetMode) Modifier else Modifier.statusBarsPadding())
            ) { Text(t("close"), color = textSecondary) }
        }
    }

    // Confirm clears the pending slot before invoking the action, so an action that reopens the
    // gate stores its new action rather than having it wiped.
    if (showPrivacyConfirm.value) {
        AlertDialog(
            onDismissRequest = { showPrivacyConfirm.value = false; pendingPrivacyAction.value = null },
            text = { Text(t("agree_privacy")) },
            confirmButton = {
                TextButton(onClick = {
                    agreedPrivacy.value = true
                    showPrivacyConfirm.value = false
                    val action = pendingPrivacyAction.value
                    pendingPrivacyAction.value = null
                    action?.invoke()
                }) { Text(t("ok")) }
            },
            dismissButton = {
                TextButton(onClick = { showPrivacyConfirm.value = false; pendingPrivacyAction.value = null }) { Text(t("cancel")) }
            }
        )
    }
    // Read inside the sheet branch so the register content can size itself to the current screen
    // height.
    if (showRegister.value) {
        val screenHeightDp = LocalConfiguration.current.screenHeightDp
        AppModalBottomSheet(
            onDismissRequest = { showRegister.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            showDragHandle = false,
            isDarkTheme = isDark
        ) {
            LoginScreenBottomSheetContent(
                screenHeightDp, appState, isDark, prefs, context, onLoginSuccess,
                showRegister, agreedOnce, agreedPrivacy, pendingPrivacyAction, showPrivacyConfirm
            )
        }
    }
    // The forgot-password and web sheets each close by clearing their own flag through onDismiss.
    if (showForgotPassword.value) {
        ForgotPasswordSheet(appState = appState, isDark = isDark, onDismiss = { showForgotPassword.value = false })
    }
    if (showWebView.value) {
        WebViewSheet(url = webViewUrl.value, title = webViewTitle.value, isDark = isDark, onDismiss = { showWebView.value = false })
    }
}
