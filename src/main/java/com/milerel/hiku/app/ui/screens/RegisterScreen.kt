/*
 * Runs a three-step sign-up flow in Compose: the user enters an email, then types a six-digit code
 * sent to it, then picks a nickname and password. RegisterScreen holds every form value in
 * remembered state. One submit button branches on the current RegisterStep to call AppState's
 * sendCode, verifyCode or register, and each success callback moves to the next step. The token
 * returned by verifyCode is stored and passed to register, so the calls only work in that order.
 * GlassField and transparentFieldColors style the text inputs, and CodeBoxInput draws the code as
 * six boxes over a hidden text field.
 */
package com.milerel.hiku.app.ui.screens

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.primaryLight
import com.milerel.hiku.app.ui.theme.softRed
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The declaration order matters: ordinal drives the "step N" label and how many progress segments
 * are filled, so reordering the entries changes both.
 */
enum class RegisterStep { EMAIL, VERIFICATION, PROFILE }

/**
 * wrap receives only the register call; its default runs the block at once, so a caller can
 * decorate account creation without touching sendCode or verifyCode. onBack is reached only from
 * the EMAIL step's close button, and onSuccess fires 1500 ms after register reports success.
 */
@Composable
fun RegisterScreen(
    appState: AppState,
    isDark: Boolean,
    onSuccess: () -> Unit,
    onBack: () -> Unit,
    wrap: (() -> Unit) -> Unit = { it() }
) {
    val ctx = LocalContext.current
    // The resend countdown and the post-registration delay run in this scope, so both are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Current step. Changed only by the back button and by the success callbacks of sendCode and
    // verifyCode, never by typing.
    var step by remember { mutableStateOf(RegisterStep.EMAIL) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    // Set only in verifyCode's success callback and passed unchanged to register; it stays empty
    // until a code has been verified.
    var token by remember { mutableStateOf("") }
    // An empty string means no error is shown; every submit clears it before its request starts.
    var errorMsg by remember { mutableStateOf("") }
    // Seconds left before resend is offered; at zero the countdown text is replaced by the resend
    // link.
    var countdown by remember { mutableIntStateOf(0) }
    // Keeping the running countdown lets each new send cancel the previous loop, so two loops
    // never decrement countdown at the same time.
    var countdownJob by remember { mutableStateOf<Job?>(null) }
    // Set only after register succeeds, and never reset, because the screen is expected to
    // navigate away.
    var showOverlay by remember { mutableStateOf(false) }

    // Must read language to trigger recomposition on language change
    appState.language

    val colors = AppTheme
    val gradient = if (isDark) colors.darkGradient else colors.lavenderGradient

    // Sync authError from appState
    LaunchedEffect(appState.authError) {
        // Copies any pending AppState error into the local message and then clears it. Clearing
        // re-keys this effect with null, which the let skips, so each error is copied exactly
        // once.
        appState.authError?.let { errorMsg = it; appState.authError = null }
    }

    // The outer Box lets the success overlay below be stacked on top of the scrolling form.
    Box(modifier = Modifier.fillMaxSize().background(gradient)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top bar: back + step indicator
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first step shows a close button that leaves through onBack. Later steps show
                // a back button that moves one step earlier inside the screen and clears the
                // error, while the entered values, the token and any running countdown are kept.
                if (step != RegisterStep.EMAIL) {
                    TextButton(onClick = {
                        step = when (step) {
                            RegisterStep.VERIFICATION -> RegisterStep.EMAIL
                            RegisterStep.PROFILE -> RegisterStep.VERIFICATION
                            else -> RegisterStep.EMAIL
                        }
                        errorMsg = ""
                    }) {
                        SFSymbolIcon("chevron.backward", null, Modifier.size(14.dp), primary)
                        Spacer(Modifier.width(4.dp))
                        Text(t("back"), color = primary, style = MaterialTheme.typography.labelMedium)
                    }
                } else {
                    IconButton(onClick = onBack) {
                        SFSymbolIcon("xmark", null, Modifier.size(22.dp), colors.textPrimary(isDark))
                    }
                }
                Spacer(Modifier.weight(1f))
                // ordinal + 1 gives the 1-based number inserted into the localized template, e.g.
                // PROFILE (ordinal 2) shows 3.
                Text(
                    String.format(t("step_of_three"), step.ordinal + 1),
                    color = (if (isDark) Color.White else colors.cardBg(true)).copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.width(16.dp))
            }

            // Progress bar
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A segment is filled for the current step and every earlier one, so VERIFICATION
                // fills two of the three.
                RegisterStep.entries.forEach { s ->
                    val filled = s.ordinal <= step.ordinal
                    Box(
                        modifier = Modifier.weight(1f).height(3.dp).clip(CircleShape).background(
                            if (filled) primary else (if (isDark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.2f))
                        )
                    )
                }
            }

            // Controls only the dropdown's visibility and is independent of the registration
            // steps.
            var langExpanded by remember { mutableStateOf(false) }
            // Language selector row
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Box {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f))
                            .clickable { langExpanded = true }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Maps the stored language code to the label on the chip. Any code other
                        // than "zh" or "zh-TW" shows English.
                        val langLabel = when (appState.language) {
                            "zh" -> "\u7B80\u4F53\u4E2D\u6587"
                            "zh-TW" -> "\u7E41\u9AD4\u4E2D\u6587"
                            else -> "English"
                        }
                        Text(langLabel, color = primary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium))
                        Spacer(Modifier.width(4.dp))
                        SFSymbolIcon("chevron.down", null, Modifier.size(9.dp), primary)
                    }
                    DropdownMenu(
                        expanded = langExpanded,
                        onDismissRequest = { langExpanded = false },
                        modifier = Modifier.widthIn(min = 148.dp),
                        shape = RoundedCornerShape(14.dp),
                        containerColor = colors.cardBg(isDark),
                        tonalElevation = 0.dp,
                        shadowElevation = 10.dp
                    ) {
                        val c = colors.textPrimary(isDark)
                        // Each item writes its code to appState.language, persists it with save()
                        // and closes the menu. Because the screen reads appState.language near the
                        // top, every t() string then recomposes in the new language.
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    Text("\u7B80\u4F53\u4E2D\u6587", color = c, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                                    // The checkmark appears only for an exact match, so the
                                    // English item is checked only for "en", even though the chip
                                    // label falls back to English for any other code.
                                    if (appState.language == "zh") SFSymbolIcon("checkmark", null, Modifier.size(9.dp), primary)
                                }
                            },
                            onClick = { appState.language = "zh"; appState.save(); langExpanded = false }
                        )
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    Text("\u7E41\u9AD4\u4E2D\u6587", color = c, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                                    if (appState.language == "zh-TW") SFSymbolIcon("checkmark", null, Modifier.size(9.dp), primary)
                                }
                            },
                            onClick = { appState.language = "zh-TW"; appState.save(); langExpanded = false }
                        )
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    Text("English", color = c, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                                    if (appState.language == "en") SFSymbolIcon("checkmark", null, Modifier.size(9.dp), primary)
                                }
                            },
                            onClick = { appState.language = "en"; appState.save(); langExpanded = false }
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Icon
            val iconName = when (step) {
                // The header icon follows the step, matching the icons used inside the form fields
                // for that step.
                RegisterStep.EMAIL -> Icons.Filled.Email
                RegisterStep.VERIFICATION -> Icons.Filled.Lock
                RegisterStep.PROFILE -> Icons.Filled.Person
            }
            Box(
                modifier = Modifier.size(80.dp).clip(CircleShape).background(primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(iconName, null, Modifier.size(36.dp), tint = primary)
            }

            Spacer(Modifier.height(12.dp))

            // Title
            val title = when (step) {
                RegisterStep.EMAIL -> t("enter_your_email")
                RegisterStep.VERIFICATION -> t("enter_verification_code")
                RegisterStep.PROFILE -> t("set_up_your_profile")
            }
            val subtitle = when (step) {
                RegisterStep.EMAIL -> t("well_send_a_verification_code")
                // Inserts the trimmed email, the same value that sendCode and verifyCode receive.
                RegisterStep.VERIFICATION -> String.format(t("sent_to_email"), email.trim())
                RegisterStep.PROFILE -> t("choose_a_nickname_and_password")
            }
            Text(title, color = colors.textPrimary(isDark), style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(4.dp))
            // Secondary text reuses the dark card colour at 60% alpha in light mode and white in
            // dark mode.
            Text(subtitle, color = (if (isDark) Color.White else colors.cardBg(true)).copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(24.dp))

            // Form fields
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only the current step's inputs are composed, but their values live in
                // RegisterScreen state, so they survive moving between steps.
                when (step) {
                    RegisterStep.EMAIL -> {
                        GlassField(
                            icon = Icons.Filled.Email,
                            isDark = isDark
                        ) {
                            OutlinedTextField(
                                value = email, onValueChange = { email = it },
                                modifier = Modifier.fillMaxWidth(), singleLine = true,
                                placeholder = { Text(t("enter_your_email_address"), color = colors.textSecondary(isDark), style = MaterialTheme.typography.bodySmall) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                                colors = transparentFieldColors()
                            )
                        }
                    }
                    RegisterStep.VERIFICATION -> {
                        // A change is accepted only as a whole. Input longer than six characters
                        // or containing any non-digit is dropped, so pasting "1234567" leaves the
                        // code unchanged instead of cutting it to six.
                        CodeBoxInput(code = code, onCodeChange = { if (it.length <= 6 && it.all { c -> c.isDigit() }) code = it }, isDark = isDark)
                    }
                    RegisterStep.PROFILE -> {
                        GlassField(icon = Icons.Filled.Person, isDark = isDark) {
                            OutlinedTextField(
                                value = nickname, onValueChange = { nickname = it },
                                modifier = Modifier.fillMaxWidth(), singleLine = true,
                                placeholder = { Text(t("nickname"), color = colors.textSecondary(isDark), style = MaterialTheme.typography.bodySmall) },
                                colors = transparentFieldColors()
                            )
                        }
                        // The trailing button flips showPwd, which swaps both the eye icon and the
                        // field's visual transformation.
                        GlassField(
                            icon = Icons.Filled.Lock, isDark = isDark,
                            trailing = {
                                IconButton(onClick = { showPwd = !showPwd }, modifier = Modifier.size(36.dp)) {
                                    if (showPwd) SFSymbolIcon("eye.slash", null, Modifier.size(14.dp), colors.textSecondary(isDark))
                                    else SFSymbolIcon("eye", null, Modifier.size(14.dp), colors.textSecondary(isDark))
                                }
                            }
                        ) {
                            // Masking is visual only; the stored password is the raw text and is
                            // sent to register untrimmed.
                            OutlinedTextField(
                                value = password, onValueChange = { password = it },
                                modifier = Modifier.fillMaxWidth(), singleLine = true,
                                placeholder = { Text(t("password"), color = colors.textSecondary(isDark), style = MaterialTheme.typography.bodySmall) },
                                visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                                colors = transparentFieldColors()
                            )
                        }
                    }
                }
            }

            // Error
            if (errorMsg.isNotEmpty()) {
                // The message block takes up space only while errorMsg is non-empty, so the layout
                // shifts down when an error appears.
                Spacer(Modifier.height(8.dp))
                Text(errorMsg, color = softRed, style = MaterialTheme.typography.labelSmall)
            }

            Spacer(Modifier.height(20.dp))

            // Submit button
            val canSubmit = when (step) {
                // Gates the button per step. EMAIL needs the trimmed text to match Android's email
                // pattern, VERIFICATION needs exactly six digits, and PROFILE needs a non-blank
                // nickname and a password of at least six characters. The password is not trimmed,
                // so six spaces pass.
                RegisterStep.EMAIL -> Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
                RegisterStep.VERIFICATION -> code.length == 6
                RegisterStep.PROFILE -> nickname.trim().isNotEmpty() && password.length >= 6
            }
            val btnText = when (step) {
                RegisterStep.EMAIL -> t("send_code")
                RegisterStep.VERIFICATION -> t("verify")
                RegisterStep.PROFILE -> t("create_account")
            }
            // The gradient is drawn at 40% alpha while canSubmit is false. Clicks are also
            // disabled while AppState is loading, which stops a second request while one is
            // running.
            Box(
                modifier = Modifier.padding(horizontal = 28.dp).fillMaxWidth()
                    .clip(CircleShape)
                    .background(
                        if (canSubmit) Brush.horizontalGradient(listOf(primary, primaryLight))
                        else Brush.horizontalGradient(listOf(primary.copy(alpha = 0.4f), primaryLight.copy(alpha = 0.4f)))
                    )
                    .clickable(enabled = canSubmit && !appState.isLoading) {
                        // Clearing first means that any message now shown comes from this
                        // request's onError or from a later authError.
                        errorMsg = ""
                        when (step) {
                            RegisterStep.EMAIL -> {
                                // On success the step moves to VERIFICATION and a fresh countdown
                                // starts. On failure the step stays on EMAIL with the message
                                // shown.
                                appState.sendCode(
                                    email.trim(),
                                    onSuccess = {
                                        step = RegisterStep.VERIFICATION
                                        // Countdown
                                        countdownJob?.cancel()
                                        countdownJob = scope.launch {
                                            // Counts from 60 to 0 with a one-second delay before
                                            // each decrement, so the resend link returns about 60
                                            // seconds after the code was sent.
                                            countdown = 60
                                            while (countdown > 0) { delay(1000); countdown-- }
                                        }
                                    },
                                    onError = { errorMsg = it }
                                )
                            }
                            RegisterStep.VERIFICATION -> {
                                // The code is sent as typed; canSubmit has already ensured it has
                                // exactly six digits. The token from the success callback is saved
                                // before the step moves to PROFILE.
                                appState.verifyCode(
                                    email.trim(), code,
                                    onSuccess = { t -> token = t; step = RegisterStep.PROFILE },
                                    onError = { errorMsg = it }
                                )
                            }
                            RegisterStep.PROFILE -> {
                                // Only this call goes through wrap, so anything the caller adds
                                // around it applies to account creation alone.
                                wrap {
                                    appState.register(
                                        email.trim(), nickname.trim(), password, token,
                                        onSuccess = {
                                            showOverlay = true
                                            scope.launch {
                                                // The overlay stays up for 1500 ms before onSuccess
                                                // runs. The delay runs in the screen scope, so
                                                // leaving the screen earlier cancels it and
                                                // onSuccess is not called.
                                                delay(1500)
                                                onSuccess()
                                            }
                                        },
                                        onError = { errorMsg = it }
                                    )
                                }
                            }
                        }
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // While any AppState request is loading, a spinner replaces the label, matching
                // the disabled click state.
                if (appState.isLoading) {
                    CircularProgressIndicator(Modifier.size(20.dp), MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                } else {
                    Text(btnText, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                }
            }

            // Countdown text
            if (step == RegisterStep.VERIFICATION) {
                Spacer(Modifier.height(12.dp))
                // The resend link is hidden while the countdown is above zero. Since countdown is
                // not reset when going back, returning to this step mid-count still shows the
                // remaining seconds.
                if (countdown > 0) {
                    // Only English gets a leading phrase; the number is followed by the suffix
                    // that t() returns for the current language.
                    Text("${if (appState.isEnglish()) "Resend in " else ""}${countdown}${t("s93845_1")}",
                        color = (if (isDark) Color.White else colors.cardBg(true)).copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
                } else {
                    // Resending keeps the user on this step and only restarts the countdown in the
                    // same way as the first send. The link is disabled while a request is loading.
                    Text(t("resend_code"),
                        modifier = Modifier.clickable(enabled = !appState.isLoading) { appState.sendCode(email.trim(), { countdownJob?.cancel(); countdownJob = scope.launch { countdown = 60; while (countdown > 0) { delay(1000); countdown-- } } }, { errorMsg = it }) },
                        color = primary, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Medium))
                }
            }

            Spacer(Modifier.height(40.dp))
        }

        // "Joining Hiku..." overlay
        if (showOverlay) {
            // Drawn after the scrolling column in the same Box, so it sits above the form, 80 dp
            // from the bottom edge, until navigation happens.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                Surface(
                    modifier = Modifier.padding(bottom = 80.dp),
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.75f)
                ) {
                    Row(Modifier.padding(horizontal = 24.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Joining Hiku...", color = Color.White, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
                    }
                }
            }
        }
    }
}

/**
 * Glass-style input field.
 */
@Composable
private fun GlassField(
    icon: ImageVector,
    isDark: Boolean,
    trailing: @Composable (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit
) {
    // Lays out a pill-shaped row: a leading icon tinted primary, then the caller's field as
    // content, then the optional trailing slot. Background and border are more transparent in dark
    // mode so the gradient shows through.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = if (isDark) 0.1f else 0.72f))
            .border(1.dp, Color.White.copy(alpha = if (isDark) 0.15f else 0.5f), CircleShape)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = primary)
        Spacer(Modifier.width(8.dp))
        // Content runs in RowScope, so a field placed here shares the row width left over after
        // the icon and spacer.
        content()
        if (trailing != null) trailing()
    }
}

/**
 * Text field colors with transparent borders and containers.
 */
@Composable
private fun transparentFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
    focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent
)

/**
 * 6-box code input.
 */
@Composable
fun CodeBoxInput(
    code: String,
    onCodeChange: (String) -> Unit,
    isDark: Boolean
) {
    // The same requester is used by the box taps and by the auto-focus effect, and it points at
    // the hidden field, which is the only component that receives typing.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val textColor = AppTheme.textPrimary(isDark)
    val borderColorInactive = if (isDark) Color.White.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.4f)

    // Keyed on length, so the keyboard is hidden when the sixth digit arrives. Deleting back below
    // six does not reopen it; the user taps a box for that.
    LaunchedEffect(code.length) {
        if (code.length == 6) keyboardController?.hide()
    }

    // The hidden field and the box row are stacked and centred. The field is shrunk to 1 dp so it
    // still takes keystrokes while the boxes show its text.
    Box(contentAlignment = Alignment.Center) {
        // Hidden real input
        BasicTextField(
            value = code,
            onValueChange = onCodeChange,
            modifier = Modifier.size(1.dp).focusRequester(focusRequester),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            singleLine = true
        )

        // Visual boxes
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Always draws six boxes whatever the code length; getOrNull leaves boxes past the end
            // of the code blank.
            repeat(6) { index ->
                val char = code.getOrNull(index)
                // The active box is the next empty one. For example, code "12" highlights index 2
                // with a 2 dp primary border. At six digits no box is active and all six use the
                // faded filled border.
                val isActive = index == code.length && code.length < 6
                val isFilled = code.length == 6

                val borderColor = when {
                    isActive -> primary
                    isFilled -> primary.copy(alpha = 0.6f)
                    else -> borderColorInactive
                }

                Box(
                    modifier = Modifier
                        .size(44.dp, 54.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = if (isDark) 0.1f else 0.72f))
                        .border(if (isActive) 2.dp else 0.5.dp, borderColor, RoundedCornerShape(12.dp))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            // Tapping any box focuses the hidden field, but only while the code is
                            // incomplete. The remembered interaction source with a null indication
                            // removes the ripple.
                            if (code.length < 6) focusRequester.requestFocus()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        char?.toString() ?: "",
                        color = textColor,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // Auto-focus
    LaunchedEffect(Unit) {
        // Runs once on first composition and requests focus after 100 ms, so the number keyboard
        // opens without a tap when the verification step appears.
        delay(100)
        focusRequester.requestFocus()
    }
}
