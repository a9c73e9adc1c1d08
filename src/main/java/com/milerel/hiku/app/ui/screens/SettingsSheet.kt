/*
 * Hosts the settings bottom sheet and the small pieces it is built from. SettingsSheet owns the
 * open flags for each sub-sheet and dialog, the launcher icon state and the cache-size text, and
 * hands all of them to SettingsSheetContent. The sub-sheets and dialogs are composed after the
 * bottom sheet, and each one closes by resetting only its own flag. The language and appearance
 * rows write straight into AppState and save it. switchIcon flips the two launcher aliases in the
 * package manager and then updates the icon state.
 */
package com.milerel.hiku.app.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.AppearanceMode
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.WebViewSheet
import com.milerel.hiku.app.ui.theme.AppTheme
import com.milerel.hiku.app.ui.theme.cardCornerRadius

/** Settings sheet of the main host; onShowLogin closes it and opens login. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    appState: AppState,
    darkTheme: Boolean,
    language: String,
    onDismiss: () -> Unit,
    onShowLogin: () -> Unit,
) {
    val context = LocalContext.current
    val pm = context.packageManager
    // Only the white alias is looked up here. switchIcon builds the colour alias itself from its
    // fixed class name.
    val whiteAlias = remember { ComponentName(context, "com.milerel.hiku.app.MainActivityWhite") }
    // Read once while this sheet stays composed. It is true only when the white alias is
    // explicitly enabled, so the default enabled state counts as the colour icon. switchIcon
    // writes this state after changing the aliases.
    val useWhiteIcon = remember {
        mutableStateOf(pm.getComponentEnabledSetting(whiteAlias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
    }
    val showAccount = remember { mutableStateOf(false) }
    val showDeviceMgmt = remember { mutableStateOf(false) }
    val showFeedbackList = remember { mutableStateOf(false) }
    val showHelpWeb = remember { mutableStateOf(false) }
    val showAboutSheet = remember { mutableStateOf(false) }
    // Measured once when the sheet is composed, which walks the whole cache directory. It is
    // measured again only after the clear-cache dialog deletes files.
    val cacheSizeStr = remember { mutableStateOf(cacheSize(context)) }
    val showClearCacheConfirm = remember { mutableStateOf(false) }
    // 85% of the screen height, passed on as the content height. For example, an 800 dp tall
    // screen gives 680 dp.
    val sheetHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
    AppModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        showDragHandle = false,
        isDarkTheme = darkTheme,
    ) {
        // Every flag is passed down as MutableState, so rows inside the content can open a
        // sub-sheet or dialog by setting its flag to true.
        SettingsSheetContent(
            appState, sheetHeight, darkTheme, onShowLogin, showAccount, context, pm, whiteAlias,
            useWhiteIcon, showDeviceMgmt, showFeedbackList, showHelpWeb, showAboutSheet,
            cacheSizeStr, showClearCacheConfirm,
        )
    }
    // These are composed after the bottom sheet, outside it. Closing one only resets its flag and
    // leaves the settings sheet open.
    if (showAccount.value) AccountSettingsSheet(appState, darkTheme) { showAccount.value = false }
    if (showDeviceMgmt.value) LoginDevicesSheet(appState, darkTheme) { showDeviceMgmt.value = false }
    if (showFeedbackList.value) FeedbackListSheet(appState, darkTheme) { showFeedbackList.value = false }
    if (showHelpWeb.value) WebViewSheet(url = "https://app.example/help.html", title = t("help"), isDark = darkTheme, onDismiss = { showHelpWeb.value = false })
    if (showAboutSheet.value) {
        AlertDialog(
            onDismissRequest = { showAboutSheet.value = false },
            confirmButton = { TextButton(onClick = { showAboutSheet.value = false }) { Text(t("ok")) } },
            title = { Text(t("about")) },
            text = { Text("${t("current_version")} ${com.milerel.hiku.app.BuildConfig.VERSION_NAME}") },
        )
    }
    // Confirming deletes every child of the cache directory but keeps the directory itself. If
    // listFiles returns null because the directory cannot be read, nothing is deleted. The size is
    // measured again afterwards, so cacheSizeStr shows the new figure.
    if (showClearCacheConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearCacheConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                    cacheSizeStr.value = cacheSize(context)
                    showClearCacheConfirm.value = false
                }) { Text(t("clear")) }
            },
            dismissButton = { TextButton(onClick = { showClearCacheConfirm.value = false }) { Text(t("cancel")) } },
            title = { Text(t("clear_cache")) },
            text = { Text(cacheSizeStr.value) },
        )
    }
}

/**
 * Sums the length of every file under the cache directory. Below 1 MiB it shows whole KiB by
 * integer division: 1,500 bytes give "1 KB", and anything under 1,024 bytes gives "0 KB". From 1
 * MiB up it shows one decimal place: 3,145,728 bytes give "3.0 MB". String.format uses the default
 * locale, which can change the decimal mark.
 */
private fun cacheSize(context: Context): String {
    val bytes = context.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    return if (bytes < 1024 * 1024) "${bytes / 1024} KB" else "%.1f MB".format(bytes / 1048576.0)
}

/** Avatar, name and email; a tap opens the account settings, or login when logged out. */
@Composable
internal fun ProfileSection(appState: AppState, onShowLogin: () -> Unit, onOpenAccount: () -> Unit) {
    // The whole row is one tap target. isLoggedIn is read at tap time to choose between the
    // account settings and the login flow.
    Row(
        Modifier.fillMaxWidth().clickable { if (appState.isLoggedIn) onOpenAccount() else onShowLogin() }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same decode-and-fallback as the account row: missing or undecodable bytes show
        // the person icon.
        val avatar = appState.avatarBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        Box(Modifier.size(56.dp).clip(CircleShape).background(AppTheme.primary), contentAlignment = Alignment.Center) {
            if (avatar != null) Image(avatar.asImageBitmap(), null, Modifier.size(56.dp), contentScale = ContentScale.Crop)
            else Icon(Icons.Outlined.Person, null, tint = androidx.compose.ui.graphics.Color.White)
        }
        Spacer(Modifier.width(14.dp))
        Column {
            // When logged out, the name slot shows the log-in prompt and the email line is left
            // out.
            Text(if (appState.isLoggedIn) appState.userName else t("log_in"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (appState.isLoggedIn) Text(appState.userEmail, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A rounded card holding one group of rows. */
@Composable
internal fun SettingsGroup(isDark: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // tonalElevation is zero, so Material adds no elevation tint over the cardBg colour.
    Surface(shape = RoundedCornerShape(cardCornerRadius.dp), color = AppTheme.cardBg(isDark), tonalElevation = 0.dp) {
        Column(Modifier.fillMaxWidth(), content = content)
    }
}

/** Switch account (opens the sheet behind showLogoutConfirm) and log out (the split dialog). */
@Composable
internal fun SessionGroupContent(showLogoutConfirm: MutableState<Boolean>, showSplit: MutableState<Boolean>) {
    // Both rows only set a flag. Whoever owns showLogoutConfirm and showSplit draws what these
    // rows open.
    SettingsRow(Icons.Outlined.SwitchAccount, t("switch"), onClick = { showLogoutConfirm.value = true })
    // The 48 dp inset lines the divider up with the row text: 16 dp padding, a 20 dp icon and a 12
    // dp gap.
    HorizontalDivider(Modifier.padding(start = 48.dp), 0.5.dp)
    SettingsRow(Icons.AutoMirrored.Outlined.Logout, Strings.Logout, onClick = { showSplit.value = true })
}

/** Saved accounts or another login, from the session group. */
@Composable
internal fun LoginSheetContent(
    modalMaxHeightDp: Float,
    appState: AppState,
    isDark: Boolean,
    onShowLogin: () -> Unit,
    showLogin: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("choose_an_account_to_continue"), style = MaterialTheme.typography.titleMedium, color = AppTheme.textPrimary(isDark))
        SettingsGroup(isDark) {
            // Each choice first closes this sheet by clearing showLogin. It then starts its own
            // flow: the saved-account picker through AppState, or the login screen through
            // onShowLogin.
            SettingsRow(Icons.Outlined.SwitchAccount, t("switch"), onClick = {
                showLogin.value = false
                appState.showAccountSelect = true
            })
            HorizontalDivider(Modifier.padding(start = 48.dp), 0.5.dp)
            SettingsRow(Icons.Outlined.Person, t("use_another_account"), onClick = {
                showLogin.value = false
                onShowLogin()
            })
        }
    }
}

/** The grab handle drawn over the top of the settings sheet. */
@Composable
internal fun SettingsSheetHandleOverlay(isDark: Boolean) {
    Box(Modifier.fillMaxWidth().padding(top = 10.dp), contentAlignment = Alignment.TopCenter) {
        // A 36 by 4 dp pill. The CircleShape clip fully rounds its short ends, and it uses the
        // secondary text colour at 40% alpha.
        Box(Modifier.size(36.dp, 4.dp).clip(CircleShape).background(AppTheme.textSecondary(isDark).copy(alpha = 0.4f)))
    }
}

/** Texts of the logout dialog. */
internal object Strings {
    const val Logout = "Log out"
    const val LogoutAction = "Log out of this account?"
    const val LogoutDesc = "Your devices and favourites stay with your account."
    const val LogoutErase = "Log out"
    const val LogoutEraseDesc = "Cancel"
}

/** Language: English, 简体中文, 繁體中文. */
@Composable
internal fun LanguageRow(appState: AppState, isDark: Boolean) {
    // Pairs of stored language code and shown label. Each label is written in its own language, so
    // it can be read whatever language is current.
    val names = listOf("en" to "English", "zh" to "简体中文", "zh-TW" to "繁體中文")
    // A pick writes the code into AppState and saves at once. The title is fixed in two languages
    // and is not passed through t.
    ChoiceRow(Icons.Outlined.Language, "Language / 语言", names, appState.language) { appState.language = it; appState.save() }
}

/** Appearance: system, light or dark. */
@Composable
internal fun AppearanceRow(appState: AppState, isDark: Boolean) {
    val names = listOf(AppearanceMode.SYSTEM to "System", AppearanceMode.LIGHT to "Light", AppearanceMode.DARK to "Dark")
    // Stores the AppearanceMode value itself, not its label, and saves immediately.
    ChoiceRow(Icons.Outlined.DarkMode, "Appearance", names, appState.appearanceMode) { appState.appearanceMode = it; appState.save() }
}

/** App icon colour: colour or white. */
@Composable
internal fun IconColorRow(isDark: Boolean, isWhite: Boolean, onChange: (Boolean) -> Unit) {
    // false stands for the colour icon and true for white, matching isWhite. The picked value is
    // handed to onChange unchanged.
    ChoiceRow(Icons.Outlined.Palette, "App icon", listOf(false to "Colour", true to "White"), isWhite, onChange)
}

@Composable
private fun <T> ChoiceRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, choices: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        choices.forEach { (value, label) ->
            TextButton(onClick = { onPick(value) }) {
                Text(label, color = if (value == current) AppTheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            }
        }
    }
}

/** Enables the white or the colour launcher alias and disables the other. */
internal fun switchIcon(context: Context, pm: PackageManager, whiteAlias: ComponentName, useWhiteIcon: MutableState<Boolean>, white: Boolean) {
    val colorAlias = ComponentName(context, "com.milerel.hiku.app.MainActivityColor")
    // Decides which alias to enable and which to disable. Enabling runs first, so the two aliases
    // are never both disabled between the calls. DONT_KILL_APP keeps the running process alive
    // through each change.
    val (on, off) = if (white) whiteAlias to colorAlias else colorAlias to whiteAlias
    pm.setComponentEnabledSetting(on, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    pm.setComponentEnabledSetting(off, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    // The state is set only after both package manager calls return, so if either call throws, the
    // state is left unchanged.
    useWhiteIcon.value = white
}
