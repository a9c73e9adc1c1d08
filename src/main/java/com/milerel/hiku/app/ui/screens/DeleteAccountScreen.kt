/*
 * Runs a multi-step account-deletion flow as one Compose screen that swaps pages according to a
 * DeleteStep value kept in remembered state. DeleteAccountScreen owns all flow state and passes
 * values and callbacks down to the private page composables. Apart from the resend countdown,
 * those pages hold no flow state of their own. From the info page the flow calls
 * appState.authApi.initDeleteAccount and moves to a method chooser. From there it either sends an
 * email code and confirms it with confirmDeleteAccount, or goes to a re-authentication page that
 * confirms with a method name. A successful confirm sets the step to DONE and calls onDeleted,
 * while exceptions from these calls raise a short toast laid over the bottom of the screen.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.R
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.WebViewSheet
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardDark
import com.milerel.hiku.app.ui.theme.cardLight
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.softRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the whole flow. The close button on the info page and the final button on the done page
 * both use onDismiss. onDeleted is called in the same coroutine right after a confirm call returns
 * without throwing, so it runs before the done page has been recomposed.
 */
@Composable
fun DeleteAccountScreen(
    appState: AppState,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit
) {
    @Suppress("UNUSED_VARIABLE") val lang = appState.language
    val scope = rememberCoroutineScope()
    // Holds the current page. This and every state below survive recomposition but not leaving the
    // composition, so reopening the screen starts again at INFO with the box unticked, an empty
    // code and no fetched methods.
    var step by remember { mutableStateOf(DeleteStep.INFO) }
    var checked by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // Shared by the info, email-code and third-party pages to disable their confirm buttons while
    // a request runs. Only those confirm handlers set it, and each clears it in finally, so a
    // thrown error cannot leave the buttons disabled.
    var isSending by remember { mutableStateOf(false) }
    // The toast text and its visibility are kept apart so the text can be replaced while the
    // overlay stays up; the LaunchedEffect further down decides how long it stays.
    var toastMessage by remember { mutableStateOf("") }
    var showToast by remember { mutableStateOf(false) }
    // Filled from the init response. A null list becomes empty, and then the method page shows no
    // rows at all.
    var verifyMethods by remember { mutableStateOf<List<String>>(emptyList()) }
    // The address returned by the init call, shown on the code page; a null from the server
    // becomes an empty string.
    var email by remember { mutableStateOf("") }
    var showPolicy by remember { mutableStateOf(false) }

    // The background is read once per composition from the theme helper, so toggling isDark
    // recolours the whole screen on the next recomposition.
    val pageBg = AppTheme.pageBg(isDark)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            // Top bar: a leading icon button followed by the title, drawn above every page.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // On any page past INFO the leading button steps back instead of closing.
                // VERIFY_METHOD goes to INFO, EMAIL_CODE and THIRD_PARTY go to VERIFY_METHOD, and
                // DONE falls to the else branch and returns to INFO. Going back clears none of
                // code, checked or the fetched methods.
                if (step != DeleteStep.INFO) {
                    IconButton(onClick = {
                        step = when (step) {
                            DeleteStep.VERIFY_METHOD -> DeleteStep.INFO
                            DeleteStep.EMAIL_CODE -> DeleteStep.VERIFY_METHOD
                            DeleteStep.THIRD_PARTY -> DeleteStep.VERIFY_METHOD
                            else -> DeleteStep.INFO
                        }
                    }) {}
                } else {
                    // Only the first page closes the screen outright, through onDismiss.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, null, tint = AppTheme.textPrimary(isDark))
                    }
                }
                // The title switches to the plain account label once the flow reaches DONE, and
                // uses the delete label on every other step.
                Text(
                    text = t(if (step == DeleteStep.DONE) "account" else "delete_account"),
                    style = MaterialTheme.typography.titleMedium
                )
            }

            when (step) {
                DeleteStep.INFO -> DeleteInfoPage(
                    checked = checked,
                    onCheckedChange = { checked = it },
                    onViewPolicy = { showPolicy = true },
                    onConfirm = {
                        isSending = true
                        scope.launch {
                            // isSending is raised before launch, so the confirm button disables on
                            // the next frame even before the request leaves. Only a response with
                            // success true fills verifyMethods and email and moves to
                            // VERIFY_METHOD. A response with success false keeps the user on INFO.
                            try {
                                val resp = appState.authApi.initDeleteAccount()
                                if (resp.body.success) {
                                    verifyMethods = resp.body.verifyMethods ?: emptyList()
                                    email = resp.body.email ?: ""
                                    step = DeleteStep.VERIFY_METHOD
                                }
                            } catch (e: Exception) {
                                android.util.Log.e("DeleteAccount", "init proof error", e)
                                toastMessage = t("action_failed")
                                showToast = true
                            } finally {
                                isSending = false
                            }
                        }
                    },
                    isSending = isSending,
                    isDark = isDark
                )
                // Every non-email row leads to THIRD_PARTY, whichever method name it carries. The
                // email row starts its own request chain instead.
                DeleteStep.VERIFY_METHOD -> DeleteVerifyMethodPage(
                    methods = verifyMethods,
                    isDark = isDark,
                    appState = appState,
                    onEmailClick = {
                        scope.launch {
                            // Choosing email calls initDeleteAccount again and sends the code only
                            // when that second init succeeds. The step changes to EMAIL_CODE after
                            // sendDeleteCode returns, so a throw from either call leaves the user
                            // on the method page with a toast. This handler does not touch
                            // isSending.
                            try {
                                val resp = appState.authApi.initDeleteAccount()
                                if (resp.body.success) {
                                    appState.authApi.sendDeleteCode()
                                    step = DeleteStep.EMAIL_CODE
                                } else {
                                    toastMessage = t("action_failed")
                                    showToast = true
                                }
                            } catch (e: Exception) {
                                android.util.Log.e("DeleteAccount", "init+sendCode error", e)
                                toastMessage = t("action_failed")
                                showToast = true
                            }
                        }
                    },
                    onMethodSelected = { method ->
                        step = DeleteStep.THIRD_PARTY
                    }
                )
                // The length is capped at 6 here as well as in the page, which also demands
                // digits, so the stored code never exceeds six characters.
                DeleteStep.EMAIL_CODE -> DeleteEmailCodePage(
                    code = code,
                    onCodeChange = { if (it.length <= 6) code = it },
                    email = email,
                    isSending = isSending,
                    isDark = isDark,
                    onResend = {
                        scope.launch {
                            // A successful resend shows a code_sent toast. The page has already
                            // restarted its 60-second countdown before this runs, so after a
                            // failure the user still waits the full minute again.
                            try {
                                appState.authApi.sendDeleteCode()
                                toastMessage = t("code_sent")
                                showToast = true
                            } catch (e: Exception) {
                                toastMessage = t("action_failed")
                                showToast = true
                            }
                        }
                    },
                    onConfirm = {
                        isSending = true
                        scope.launch {
                            // The request carries only the typed code. Any normal return counts as
                            // success and moves to DONE, while only a thrown exception keeps the
                            // user here with a logged error and a toast.
                            try {
                                appState.authApi.confirmDeleteAccount(
                                    VerifyBody(code = code)
                                )
                                step = DeleteStep.DONE
                                onDeleted()
                            } catch (e: Exception) {
                                android.util.Log.e("DeleteAccount", "confirm error", e)
                                toastMessage = t("action_failed")
                                showToast = true
                            } finally {
                                isSending = false
                            }
                        }
                    }
                )
                DeleteStep.THIRD_PARTY -> DeleteThirdPartyPage(
                    isSending = isSending,
                    isDark = isDark,
                    onConfirm = {
                        isSending = true
                        scope.launch {
                            // The method name is chosen from step at the moment the coroutine
                            // runs. This page is shown only while step is THIRD_PARTY, so that
                            // branch is the one taken. The returned response is not inspected: any
                            // return moves to DONE.
                            try {
                                val resp = appState.authApi.confirmDeleteAccount(
                                    VerifyBody(method =
                                        when (step) {
                                            DeleteStep.EMAIL_CODE -> "email"
                                            DeleteStep.THIRD_PARTY -> "apple"
                                            else -> "email"
                                        }
                                    )
                                )
                                step = DeleteStep.DONE
                                onDeleted()
                            } catch (e: Exception) {
                                toastMessage = t("action_failed")
                                showToast = true
                            } finally {
                                isSending = false
                            }
                        }
                    }
                )
                // The done button closes the screen through onDismiss, and onDeleted has already
                // run by the time this page appears.
                DeleteStep.DONE -> DeleteDonePage(
                    isDark = isDark,
                    onDone = onDismiss
                )
            }
            // Pairs with the status-bar spacer at the top so page content sits between the system
            // bars.
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }

        // Toast
        if (showToast) {
            // Placed after the Column inside the same Box, so it overlays the page at the bottom
            // centre instead of pushing content aside.
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.BottomCenter
            ) {
                Text(
                    text = toastMessage,
                    color = Color.White,
                    modifier = Modifier
                        .padding(bottom = 40.dp)
                        .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The timer is keyed on the message text. A different message while the toast is up
            // restarts the 2.5 s timer, but setting the same text again does not, so the toast
            // hides 2.5 s after that text first appeared. Once showToast is false this effect
            // leaves composition, and the next showToast = true starts a fresh timer.
            LaunchedEffect(toastMessage) { delay(2500); showToast = false }
        }
    }

    // Deletion policy sheet
    if (showPolicy) {
        // Dismissing the sheet only clears showPolicy, so the tick state and the current step are
        // kept.
        WebViewSheet(
            url = "https://app.example/delete_account.html",
            title = t("view_deletion_policy"),
            isDark = isDark,
            onDismiss = { showPolicy = false }
        )
    }
}

/**
 * Holds no flow state: the parent owns checked and isSending, and this page only reports taps
 * through its callbacks.
 */
@Composable
private fun DeleteInfoPage(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onViewPolicy: () -> Unit,
    onConfirm: () -> Unit,
    isSending: Boolean,
    isDark: Boolean
) {
    // Scrolls vertically so the illustration, both boxes, the agreement row and the button stay
    // reachable on short screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(8.dp))

        // Illustration at top, 20% of the screen height
        val context = LocalContext.current
        // The illustration height follows the screen height in dp. On an 800 dp tall screen,
        // imgHeight is 800 × 0.2 = 160 dp, and the width fills the column.
        val config = LocalConfiguration.current
        val screenHeight = config.screenHeightDp
        val imgHeight = (screenHeight * 0.2f).dp
        // The resource is loaded through Coil with SvgDecoder.Factory set on the request, so it is
        // decoded as SVG.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(R.raw.feeling_blue_theme)
                .decoderFactory(SvgDecoder.Factory())
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(imgHeight)
        )

        Spacer(Modifier.height(12.dp))

        Text(
            text = t("delete_account_warning_title"),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        Spacer(Modifier.height(20.dp))

        // Red box listing what gets removed
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(softRed.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Delete, null, modifier = Modifier.size(16.dp), tint = softRed)
                Text(t("deletion_will_remove"), color = softRed, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(8.dp))
            // Four fixed bullet items, each a localized key passed through t() and drawn by
            // DeleteBulletText.
            DeleteBulletText(t("deletion_item_profile"), isDark)
            DeleteBulletText(t("deletion_item_favorites"), isDark)
            DeleteBulletText(t("deletion_item_shared_modes"), isDark)
            DeleteBulletText(t("deletion_item_devices"), isDark)
        }

        Spacer(Modifier.height(12.dp))

        // Cooling-off period box
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(primary.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Unlike the red box, this heading spaces its icon with an explicit 6 dp Spacer
            // instead of spacedBy; the result looks the same.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Schedule, null, modifier = Modifier.size(16.dp), tint = primary)
                Spacer(Modifier.width(6.dp))
                Text(t("cooling_off_period"), color = primary, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(4.dp))
            Text(t("cooling_off_desc"), color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(16.dp))

        // Agreement checkbox row
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // clickable comes before padding, so the whole 24 dp box toggles the flag, and the top
            // padding nudges the icon down to line up with the text.
            Box(
                modifier = Modifier.size(24.dp).clickable { onCheckedChange(!checked) }.padding(top = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (checked) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (checked) primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                )
            }
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.padding(top = 2.dp)) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(t("agree_deletion_prefix"), color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodySmall)
                    // Only the link text opens the policy sheet; the prefix and suffix around it
                    // are plain text.
                    Text(
                        t("agree_deletion_link"),
                        color = primary,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium),
                        modifier = Modifier.clickable { onViewPolicy() }
                    )
                }
                Text(t("agree_deletion_suffix"), color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(16.dp))

        // Enabled only with the agreement ticked and no request running. The container colour
        // argument follows checked alone; while disabled, the button uses the default disabled
        // colours.
        val confirmEnabled = checked && !isSending
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = confirmEnabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = if (checked) softRed else Color.Gray.copy(alpha = 0.3f))
        ) {
            
        }
    }
}

/**
 * Builds at most three rows, one for each known method name found in methods, always in the order
 * email, wechat, google. Other names are ignored, and a repeated name still produces one row.
 */
@Composable
private fun DeleteVerifyMethodPage(
    methods: List<String>,
    isDark: Boolean,
    appState: AppState,
    onEmailClick: () -> Unit,
    onMethodSelected: (String) -> Unit
) {
    @Suppress("UNUSED_VARIABLE") val lang = appState.language
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            text = t("select_verification_method"),
            color = AppTheme.textSecondary(isDark),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(16.dp))

        // email — shows masked email (first char + *** + domain)
        if (methods.contains("email")) {
            val displayEmail = appState.userProfile?.email?.let { e ->
                val parts = e.split("@")
                if (parts.size == 2) "${parts[0].take(1)}***@${parts[1]}" else e
            } ?: t("email_verification_code")
            AuthMethodRow(
                icon = { },
                text = displayEmail,
                isDark = isDark,
                onClick = onEmailClick
            )
            Spacer(Modifier.height(10.dp))
        }

        // wechat — shows userName
        if (methods.contains("wechat")) {
            // The wechat row shows appState.userName as it is.
            AuthMethodRow(
                icon = { },
                text = appState.userName,
                isDark = isDark,
                onClick = { onMethodSelected("wechat") }
            )
            Spacer(Modifier.height(10.dp))
        }

        // google — shows email or userName
        if (methods.contains("google")) {
            // Falls back to userName when the profile or its email is null.
            val displayGoogle = appState.userProfile?.email ?: appState.userName
            AuthMethodRow(
                icon = { },
                text = displayGoogle,
                isDark = isDark,
                onClick = { onMethodSelected("google") }
            )
        }

        // Takes any leftover height so the rows stay pinned to the top.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * clip comes before background and clickable, so both the card fill and the touch ripple follow
 * the 12 dp rounded corners. padding comes after clickable, so the whole padded card is tappable.
 * The icon slot is always a 44 dp circle, whatever the lambda draws.
 */
@Composable
private fun AuthMethodRow(
    icon: @Composable () -> Unit,
    text: String,
    isDark: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isDark) cardDark else cardLight)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }
        // weight(1f) gives the label the space between the icon and the chevron, and maxLines = 1
        // keeps long names on one line.
        Text(
            text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1
        )
        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
    }
}

/**
 * Owns only the resend countdown; code, email and isSending come from the parent, and every edit
 * goes back through onCodeChange. The countdown is remembered here, so returning to EMAIL_CODE
 * from the method page starts it at 60 again.
 */
@Composable
private fun DeleteEmailCodePage(
    code: String,
    onCodeChange: (String) -> Unit,
    email: String,
    isSending: Boolean,
    isDark: Boolean,
    onResend: () -> Unit,
    onConfirm: () -> Unit
) {
    // Seconds until the code can be resent
    var countdown by remember { mutableIntStateOf(60) }
    // Keyed on the counter, so it restarts on every change, including a resend. It ticks down once
    // a second and stops at zero, which is when the resend button replaces the countdown text.
    LaunchedEffect(countdown) { if (countdown > 0) { delay(1000); countdown-- } }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(48.dp))
        Text(t("verification_code_sent_to"), modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.bodyMedium)
        Text(email, modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))

        // The filter passes only strings of at most six digits. Typing "12a" or pasting "1234567"
        // leaves the code unchanged rather than trimming it.
        CodeBoxInput(
            code,
            { if (it.length <= 6 && it.all { ch -> ch.isDigit() }) onCodeChange(it) },
            isDark
        )

        Spacer(Modifier.height(8.dp))
        Text(t("code_valid_10min"), modifier = Modifier.align(Alignment.CenterHorizontally), color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))

        // String.format fills the remaining seconds into the localized template, so that template
        // needs exactly one integer placeholder.
        if (countdown > 0) {
            Text(
                String.format(t("resend_in_seconds"), countdown),
                modifier = Modifier.align(Alignment.CenterHorizontally), color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Resetting countdown to 60 restarts the keyed LaunchedEffect and swaps this button
            // back to the countdown text at once, before onResend's request finishes.
            TextButton(onClick = { countdown = 60; onResend() }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                
            }
        }

        Spacer(Modifier.height(24.dp))

        // Confirm needs exactly six characters and no running request. With five digits the button
        // is disabled, and its container colour argument is set to half-opacity red.
        val confirmEnabled = code.length == 6 && !isSending
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = confirmEnabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = softRed.copy(alpha = if (code.length == 6) 1f else 0.5f))
        ) {
            
        }
    }
}

/**
 * Shows one re-authentication prompt. Its button is disabled while the parent's isSending is true
 * and otherwise calls onConfirm.
 */
@Composable
private fun DeleteThirdPartyPage(isSending: Boolean, isDark: Boolean, onConfirm: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(80.dp))
        Box(modifier = Modifier.size(80.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Person, null, modifier = Modifier.size(44.dp), tint = primary)
        }
        Spacer(Modifier.height(16.dp))
        Text(t("reauth_title"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            t("reauth_desc"), modifier = Modifier.padding(horizontal = 40.dp),
            color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onConfirm, modifier = Modifier.fillMaxWidth(0.8f).height(48.dp),
            enabled = !isSending, shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = primary)
        ) {
            
        }
    }
}

/**
 * The final page after a successful confirm. It only shows the result texts and hands the single
 * button to onDone.
 */
@Composable
private fun DeleteDonePage(isDark: Boolean, onDone: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(80.dp))

        Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(48.dp), tint = softRed)
        Spacer(Modifier.height(16.dp))

        Text(
            t("deletion_submitted"),
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))

        Text(
            t("deletion_submitted_desc"),
            modifier = Modifier.padding(horizontal = 40.dp),
            color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(24.dp))

        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(0.8f).height(48.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = primary)
        ) {
            
        }
    }
}

/**
 * The bullet is a separate Text in a top-aligned Row. A wrapped item therefore continues under its
 * own first line rather than under the bullet.
 */
@Composable
private fun DeleteBulletText(text: String, isDark: Boolean) {
    Row(modifier = Modifier.padding(vertical = 2.dp, horizontal = 0.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("• ", color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodySmall)
        Text(text, color = AppTheme.textSecondary(isDark), style = MaterialTheme.typography.bodySmall)
    }
}
