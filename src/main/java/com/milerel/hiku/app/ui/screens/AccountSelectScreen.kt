/*
 * Shows an account chooser in which each saved account from appState is a swipeable row, ordered
 * by last use, with an entry for signing in with another account below. Tapping a row that is not
 * the active account marks it as switching and then calls onSwitch if a stored auth token exists
 * for that account, or onRelogin if not. Swiping a row from end to start takes it out of
 * savedAccounts at once and shows an undo bar. The removal is confirmed through
 * appState.confirmRemoveAccount after 3000 ms, on the next swipe, or when the screen leaves
 * composition, and Undo puts the account back. The swipe callbacks, the timer coroutine, the undo
 * button and the dispose hook all share the same remembered state.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.R
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SplitActionDialog
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.primary
import com.milerel.hiku.app.ui.theme.softRed
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * By default onSwitch forwards only the email to onRelogin, so a caller that passes no onSwitch
 * sends accounts that still have a token through the relogin path too.
 */
@Composable
fun AccountSelectScreen(
    appState: AppState,
    dark: Boolean,
    onRelogin: (email: String) -> Unit,
    onOtherAccount: () -> Unit,
    onSwitch: (accountId: String, email: String) -> Unit = { _, email -> onRelogin(email) }
) {
    val language = appState.language
    val brush = if (dark) AppTheme.darkGradient else AppTheme.lavenderGradient
    val textPrimary = AppTheme.textPrimary(dark)
    val textSecondary = AppTheme.textSecondary(dark)
    // Uses the same white alphas as the account rows' background, so the other-account entry
    // matches them in both themes.
    val surfaceColor = if (dark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.72f)
    // Holds the sorted-list index of the row being switched to, or null when idle. While it is
    // non-null, row taps and the other-account entry are disabled.
    var switching by remember { mutableStateOf<Int?>(null) }
    // A non-null value is the message shown in the error dialog drawn over the screen.
    var dialog by remember { mutableStateOf<String?>(null) }

    // Holds the single account that has been removed from the list but not yet confirmed. It is
    // the only copy Undo can restore, since the list no longer holds it.
    var pendingDeleteAccount by remember { mutableStateOf<AppState.SavedAccount?>(null) }
    var showUndoToast by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The running 3000 ms undo timer. It is kept so that a new swipe or Undo can cancel it before
    // it confirms a removal or hides the bar.
    var dismissJob by remember { mutableStateOf<Job?>(null) }
    // A removal still pending when the screen leaves composition is confirmed here.
    DisposableEffect(Unit) {
        onDispose {
            pendingDeleteAccount?.let { appState.confirmRemoveAccount(it.id) }
            pendingDeleteAccount = null
        }
    }

    // The Box stacks the scrolling column, the dialog and the undo bar, so the last two draw over
    // the list and the bar can anchor to the bottom edge.
    Box(modifier = Modifier.fillMaxSize().background(brush)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(100.dp))
            // A light logo is used on the dark gradient and a dark logo on the lavender one.
            Image(
                painter = painterResource(if (dark) R.drawable.ic_logo_light else R.drawable.ic_logo_dark),
                contentDescription = "Logo",
                modifier = Modifier.size(90.dp).clip(RoundedCornerShape(22.dp))
            )
            Spacer(Modifier.height(16.dp))
            Text(
                t("welcome_back"),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                color = textPrimary
            )
            Spacer(Modifier.height(6.dp))
            Text(
                t("choose_an_account_to_continue"),
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary
            )
            Spacer(Modifier.height(32.dp))

            // Most recently used accounts first; accounts never used count as 0
            appState.savedAccounts.toList().sortedByDescending { it.lastUsedAt ?: 0L }.forEachIndexed { idx, acc ->
                val context = LocalContext.current
                // A row counts as connected when the app_prefs SharedPreferences file holds a
                // non-blank string under authToken_ followed by the account id. For id 7 the key
                // is authToken_7. A missing or blank value sends the tap to onRelogin instead. The
                // check runs again on each recomposition of the row.
                val isConnected = !context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .getString("authToken_${acc.id}", null).isNullOrBlank()

                // Keyed by account, so a row that takes a removed row's place does not inherit its dismissed state.
                val accountDismissState = key(acc.id) { rememberSwipeToDismissBoxState(
                    confirmValueChange = {
                        if (it == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart) {
                            // The row leaves the list at once, but the account is only removed for
                            // good by confirmRemoveAccount after the 3000 ms undo window. Only one
                            // removal is tracked at a time: a new swipe confirms the earlier
                            // removal, replaces pendingDeleteAccount and cancels the earlier timer.
                            pendingDeleteAccount?.let { appState.confirmRemoveAccount(it.id) }
                            pendingDeleteAccount = acc
                            // Removing the account from savedAccounts makes the row disappear on
                            // the next recomposition, while confirmRemoveAccount is held off until
                            // the window ends.
                            appState.savedAccounts.remove(acc)
                            showUndoToast = true
                            dismissJob?.cancel()
                            // The timer reads pendingDeleteAccount only when it fires. Because the
                            // previous job was cancelled just above, what it confirms is the
                            // account from this latest swipe, unless Undo has cleared it first.
                            dismissJob = scope.launch {
                                kotlinx.coroutines.delay(3000)
                                pendingDeleteAccount?.let { appState.confirmRemoveAccount(it.id) }
                                pendingDeleteAccount = null
                                showUndoToast = false
                            }
                            // Returning true lets the box settle in the dismissed state. Any other
                            // target value is rejected below, which keeps the row in place.
                            true
                        } else {
                            false
                        }
                    }
                ) }

                SwipeToDismissBox(
                    state = accountDismissState,
                    backgroundContent = {
                        val isSwipe = accountDismissState.dismissDirection == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart
                        Box(
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(cardCornerRadius.dp)).background(Color.Transparent).padding(end = 16.dp),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            if (isSwipe) {
                                Box(
                                    modifier = Modifier
                                        .size(52.dp)
                                        .clip(CircleShape)
                                        .background(softRed),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(imageVector = Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                                }
                            }
                        }
                    },
                    modifier = Modifier.padding(bottom = 8.dp),
                    enableDismissFromStartToEnd = false,
                    enableDismissFromEndToStart = true
                ) {
                    ListItem(
                        headlineContent = {
                            Text(acc.email, color = textPrimary, style = MaterialTheme.typography.titleMedium)
                        },
                        supportingContent = {
                            Text(
                                com.milerel.hiku.app.network.ApiService.BASE_URL.replace("https://", "").replace("http://", ""),
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1
                            )
                        },
                        trailingContent = {
                            if (switching == idx) {
                                // The spinner replaces the switch label only on the row whose
                                // index is in switching. The active account's row shows neither.
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = primary)
                            } else if (appState.activeAccountId != acc.id) {
                                Text(
                                    text = t("switch"),
                                    color = primary,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent
                        ),
                        modifier = Modifier
                            .clip(RoundedCornerShape(cardCornerRadius.dp))
                            .background(Color.White.copy(alpha = if (dark) 0.08f else 0.72f))
                            .clickable(enabled = switching == null) {
                                // Tapping the account that is already active does nothing and
                                // leaves switching null.
                                if (appState.activeAccountId != acc.id) {
                                    switching = idx
                                    // The id is passed to onSwitch as a String, with the email
                                    // alongside it. A row without a stored token goes to onRelogin
                                    // with the email only.
                                    if (isConnected) onSwitch(acc.id.toString(), acc.email) else onRelogin(acc.email)
                                }
                            }
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(cardCornerRadius.dp),
                color = surfaceColor
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = switching == null) { onOtherAccount() }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp), tint = primary)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        t("use_another_account"),
                        color = primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                    )
                }
            }

            Spacer(Modifier.height(40.dp))
        }

        // The error dialog stays on screen while dialog is non-null. Both dismissing it and
        // pressing OK clear the message, which closes it.
        dialog?.let { message ->
            SplitActionDialog(
                onDismiss = { dialog = null },
                icon = { Icon(Icons.Filled.Info, contentDescription = null, tint = primary) },
                title = { Text(t("error")) },
                text = { Text(message) },
                confirmContent = { Text(t("ok"), color = primary) },
                onConfirm = { dialog = null }
            )
        }

        // The undo bar is visible from a swipe until the timer fires or Undo is pressed. A new
        // swipe keeps it up and restarts the 3000 ms window.
        if (showUndoToast) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp),
                shape = RoundedCornerShape(50),
                color = Color.Black.copy(alpha = 0.8f),
                tonalElevation = 0.dp
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(t("account_removed"), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    // Undo cancels the timer first, so it cannot confirm the account after the
                    // account has been restored. It then reinserts the account at index 0 of
                    // savedAccounts, but the list is still drawn sorted by lastUsedAt, so the row
                    // returns to its place in that order.
                    TextButton(
                        onClick = {
                            dismissJob?.cancel()
                            pendingDeleteAccount?.let { appState.savedAccounts.add(0, it) }
                            pendingDeleteAccount = null
                            showUndoToast = false
                        },
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(t("undo"), color = primary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold), textDecoration = TextDecoration.Underline)
                    }
                }
            }
        }
    }
}
