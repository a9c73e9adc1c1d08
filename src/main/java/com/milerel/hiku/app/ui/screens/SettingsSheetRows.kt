/*
 * Builds the settings menu as a column of five tappable rows separated by inset dividers. No row
 * opens a screen itself; each one sets one of the caller's MutableState flags to true, and the
 * caller decides what to show. The device and feedback rows call onShowLogin instead when no user
 * is logged in.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.R
import com.milerel.hiku.app.t

/** Settings menu rows: device management, feedback, help, about and clear cache. */
@Composable
internal fun SettingsSheetRows(
    appState: AppState,
    onShowLogin: () -> Unit,
    showDeviceMgmt: MutableState<Boolean>,
    showFeedbackList: MutableState<Boolean>,
    showHelpWeb: MutableState<Boolean>,
    showAboutSheet: MutableState<Boolean>,
    cacheSizeStr: MutableState<String>,
    showClearCacheConfirm: MutableState<Boolean>
) {
    Column(Modifier.fillMaxWidth()) {
        // Device management and feedback need a signed-in user. When appState.isLoggedIn is false,
        // the flag stays as it is and the login prompt is requested instead.
        SettingsRow(painterResource(R.drawable.ic_mobile_check), t("device_management"), onClick = {
            if (appState.isLoggedIn) showDeviceMgmt.value = true else onShowLogin()
        })
        // The 48.dp start inset keeps each divider from spanning the full row width.
        HorizontalDivider(Modifier.padding(start = 48.dp), 0.5.dp)
        SettingsRow(painterResource(R.drawable.ic_lab_profile), t("feedback"), onClick = {
            if (appState.isLoggedIn) showFeedbackList.value = true else onShowLogin()
        })
        HorizontalDivider(Modifier.padding(start = 48.dp), 0.5.dp)
        SettingsRow(Icons.Outlined.Article, t("help"), onClick = { showHelpWeb.value = true })
        HorizontalDivider(Modifier.padding(start = 48.dp), 0.5.dp)
        // The subtitle shows "new" only while appState.hasAppUpdate is true. Otherwise it is null,
        // even though the primary color is always passed.
        SettingsRow(Icons.Outlined.Info, t("about"),
            subtitle = if (appState.hasAppUpdate) t("new") else null,
            subtitleColor = MaterialTheme.colorScheme.primary,
            onClick = { showAboutSheet.value = true })
        HorizontalDivider(Modifier.padding(start = 48.dp), 0.5.dp)
        // Reading cacheSizeStr.value here makes the row recompose when the caller updates the
        // size. A tap only requests the confirmation dialog, and nothing is cleared at this point.
        SettingsRow(painterResource(R.drawable.ic_delete), t("clear_cache"), subtitle = cacheSizeStr.value,
            onClick = { showClearCacheConfirm.value = true })
    }
}
