/*
 * Renders the registration form inside a bottom sheet, with a small drag handle drawn over its top
 * centre. The callbacks given to RegisterScreen write into the caller's MutableState holders. On
 * success the register view is hidden, agreement is recorded through markAgreed, and
 * onLoginSuccess runs. Back only hides the register view. Wrap sends actions through privacyGate
 * with the three privacy state holders.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState

@Composable
fun ColumnScope.LoginScreenBottomSheetContent(
    screenHeightDp: Int,
    appState: AppState,
    isDark: Boolean,
    prefs: SharedPreferences,
    context: Context,
    onLoginSuccess: () -> Unit,
    showRegister: MutableState<Boolean>,
    agreedOnce: MutableState<Boolean>,
    agreedPrivacy: MutableState<Boolean>,
    pendingPrivacyAction: MutableState<(() -> Unit)?>,
    showPrivacyConfirm: MutableState<Boolean>
) {
    // Caps the sheet at 85% of screen height; for example, 800 dp gives a 680 dp maximum, and
    // shorter content stays shorter.
    Box(modifier = Modifier.heightIn(max = (screenHeightDp * 0.85f).dp)) {
        // Rebuilt only when prefs, context or onLoginSuccess change; the MutableState holders are
        // captured from the composition that built the lambda.
        val onRegisterSuccess: () -> Unit = remember(prefs, context, onLoginSuccess) {
            {
                showRegister.value = false
                // The sheet is hidden before agreement is recorded, and both happen before the
                // login callback runs.
                markAgreed(prefs, context, agreedOnce)
                onLoginSuccess()
            }
        }
        val onClose: () -> Unit = remember {
            { showRegister.value = false }
        }
        // Takes an action and hands it to privacyGate instead of running it directly.
        val onPrivacy: (() -> Unit) -> Unit = remember {
            { action: () -> Unit ->
                privacyGate(agreedPrivacy, pendingPrivacyAction, showPrivacyConfirm, action)
            }
        }
        RegisterScreen(
            appState = appState, isDark = isDark,
            onSuccess = onRegisterSuccess,
            onBack = onClose, wrap = onPrivacy
        )
        // Drag handle at the top of the sheet
        Box(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            // A 36 by 4 dp pill, white at 40% opacity.
            Box(Modifier.size(36.dp, 4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.4f)))
        }
    }
}
