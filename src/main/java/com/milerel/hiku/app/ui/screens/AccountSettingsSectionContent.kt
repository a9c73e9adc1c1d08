/*
 * Draws the account settings card: a nickname row that opens an edit dialog, then a password row.
 * The caller owns the MutableState flags passed in, so setting them here opens its dialogs. The
 * password row is tappable only when the profile lists an email sign-in. Otherwise a dimmed,
 * non-clickable row names the linked providers instead.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon

/**
 * Holds references to state owned by the caller; writes go through these shared MutableState
 * objects rather than local copies.
 */
internal class AccountSettingsSectionContent(
    private val appState: AppState,
    private val nickname: MutableState<String>,
    private val editingNickname: MutableState<String>,
    private val showEditNickname: MutableState<Boolean>,
    private val showChangePwd: MutableState<Boolean>,
) {
    /**
     * Called like a composable function so the caller can place the card inside its settings
     * column.
     */
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
                    // form card
                    Column {
                        // Copies the saved nickname into the editing buffer before the dialog
                        // opens, so the editor starts from the current value and nickname itself
                        // is only read here.
                        SettingsFormRow(onClick = { editingNickname.value = nickname.value; showEditNickname.value = true }, iconContent = { AccountSettingsRowContent(appState, nickname) })
                        HorizontalDivider(modifier = Modifier.padding(start = 52.dp), thickness = 0.5.dp)
                        // Change password (only for email accounts)
                        val canChangePassword = appState.userProfile?.authMethods?.contains("email") ?: true
                        // A missing profile or missing auth list falls back to true, so the change
                        // password row shows while the profile is still unknown.
                        if (canChangePassword) {
                            SettingsFormRow(onClick = { showChangePwd.value = true }, iconContent = { SFSymbolIcon("lock.open", null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface) })
                        } else {
                            val linkedProviders = appState.userProfile?.authMethods ?: emptyList()
                            // Known provider keys become display names, and unknown keys pass
                            // through unchanged, e.g. ["google", "apple"] gives "Google, Apple
                            // ID".
                            val linkedText = linkedProviders.joinToString(", ") { when (it) { "google" -> "Google"; "apple" -> "Apple ID"; "wechat" -> t("wechat"); else -> it } }
                            // This Row has no click handler, so tapping it does nothing.
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Lower alpha values on the icon and texts mark the row as
                                // disabled.
                                SFSymbolIcon("lock", null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
                                Spacer(Modifier.width(12.dp))
                                Text(t("change_password"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
                                // The weighted spacer takes the free width, pushing the provider
                                // list to the trailing edge.
                                Spacer(Modifier.weight(1f))
                                Text(linkedText, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f))
                            }
                        }
                    }
        
    }
}
