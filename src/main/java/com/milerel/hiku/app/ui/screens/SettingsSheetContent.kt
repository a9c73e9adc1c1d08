/*
 * Builds the settings bottom sheet's body as a fixed-height box holding a scrolling column: a
 * profile header, an icon-color group, the app rows and, only while logged in, a session group
 * with its own logout dialogs. Nearly every screen this sheet can open is controlled by a
 * MutableState flag owned by the caller, so the sheet just sets those flags to true and leaves
 * showing the screens to whoever reads them. The drag handle overlay is drawn after the column in
 * the same Box, so it sits on top of the scrolled content.
 */
package com.milerel.hiku.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ui.components.SplitActionDialog
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius
import com.milerel.hiku.app.ui.theme.softRed

/**
 * The MutableState parameters outlive this composable, so their values survive when this sheet
 * recomposes or leaves composition. Only the session dialogs' flags are created here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.SettingsSheetContent(
    appState: AppState,
    sheetHeight: Dp,
    isDark: Boolean,
    onShowLogin: () -> Unit,
    showAccount: MutableState<Boolean>,
    context: Context,
    pm: PackageManager,
    whiteAlias: ComponentName,
    useWhiteIcon: MutableState<Boolean>,
    showDeviceMgmt: MutableState<Boolean>,
    showFeedbackList: MutableState<Boolean>,
    showHelpWeb: MutableState<Boolean>,
    showAboutSheet: MutableState<Boolean>,
    cacheSizeStr: MutableState<String>,
    showClearCacheConfirm: MutableState<Boolean>,
) {
    val lang = appState.language
    // Box and Column both take sheetHeight, so the column scrolls inside a fixed height. Because
    // padding comes after verticalScroll, the 48dp top and 40dp bottom gaps are part of the
    // scrolled content and move with it.
    Box(Modifier.fillMaxWidth().height(sheetHeight)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 48.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Profile section (key remounts on language change) ─────────────
            key(lang) {
                // Wrapped in key(lang), so a language change recreates the section and discards
                // its remembered state. The trailing lambda only raises showAccount.
                ProfileSection(appState, onShowLogin) { showAccount.value = true }
            }

            // ── Account group ─────────────────────────────────────────────────
            SettingsGroup(isDark) {
                IconColorSettingsContent(appState, isDark, context, pm, whiteAlias, useWhiteIcon)
            }

            // ── App group ─────────────────────────────────────────────────────
            key(lang) {
                Surface(
                    shape = RoundedCornerShape(cardCornerRadius.dp),
                    color = AppTheme.cardBg(isDark),
                    tonalElevation = 0.dp,
                ) {
                    // Gets the caller's flags, so these rows can open the device, feedback, help,
                    // about and clear-cache screens by setting them.
                    SettingsSheetRows(
                        appState, onShowLogin,
                        showDeviceMgmt, showFeedbackList, showHelpWeb,
                        showAboutSheet, cacheSizeStr, showClearCacheConfirm
                    )
                }
            }

            // ── Session group ─────────────────────────────────────────────────
            if (appState.isLoggedIn) {
                // Both flags are remembered inside the isLoggedIn branch, so leaving that branch
                // drops them and they start at false on the next login.
                val showSplit = remember { mutableStateOf(false) }
                val showLogoutConfirm = remember { mutableStateOf(false) }
                
                SettingsGroup(isDark) {
                    SessionGroupContent(showLogoutConfirm, showSplit)
                }
                
                // Passed as a Float for modalMaxHeightDp, so the login sheet may grow to the full
                // screen height, for example 800 dp becomes 800f.
                val screenHeightDp = LocalConfiguration.current.screenHeightDp
                if (showLogoutConfirm.value) {
                    // Created only while the flag is true, so each opening gets a fresh state that
                    // goes straight to fully expanded.
                    val confirmSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                    AppModalBottomSheet(
                        onDismissRequest = { showLogoutConfirm.value = false },
                        sheetState = confirmSheetState,
                        isDarkTheme = isDark
                    ) {
                        // Receives showLogoutConfirm as its showLogin flag, so setting it to false
                        // from inside closes this sheet.
                        LoginSheetContent(
                            modalMaxHeightDp = screenHeightDp.toFloat(),
                            appState = appState,
                            isDark = isDark,
                            onShowLogin = onShowLogin,
                            showLogin = showLogoutConfirm
                        )
                    }
                }

                if (showSplit.value) {
                    // The arguments are positional, in this order: dismiss, five text slots, the
                    // logout action, a second action and the accent color. The second action only
                    // closes the dialog.
                    SplitActionDialog(
                        { showSplit.value = false },
                        { Text(Strings.Logout) },
                        { Text(Strings.LogoutAction) },
                        { Text(Strings.LogoutDesc) },
                        { Text(Strings.LogoutErase) },
                        { Text(Strings.LogoutEraseDesc) },
                        remember(appState) {
                            {
                                // The dialog flag is cleared before logout() runs. The lambda is
                                // remembered with appState as its key, so it stays the same object
                                // as long as appState is the same.
                                showSplit.value = false
                                appState.logout()
                            }
                        },
                        {
                            showSplit.value = false
                        },
                        softRed
                    )
                }
            }
        }

        // Sheet drag handle overlay
        SettingsSheetHandleOverlay(isDark)
    }
}
