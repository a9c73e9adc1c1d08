/*
 * Lays out the content of a single-field input dialog as a centred column. All state belongs to
 * the caller: it passes the current value, receives every edit through onValueChange, and decides
 * through enabled when confirm can be pressed.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Icon, title, text, one single-line field, then the dismiss and confirm buttons. */
@Composable
internal fun InputDialogBody(
    icon: (@Composable () -> Unit)?,
    text: (@Composable () -> Unit)?,
    keyboardType: KeyboardType,
    value: String,
    onValueChange: (String) -> Unit,
    title: @Composable () -> Unit,
    placeholder: String,
    onDismiss: () -> Unit,
    confirmButtonColor: Color,
    enabled: Boolean,
    onConfirm: () -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    confirmLabel: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Null icon or text slots emit nothing. The 12 dp spacing then falls only between the
        // children that are present.
        icon?.invoke()
        title()
        text?.invoke()
        // singleLine keeps Enter from inserting newlines. keyboardType only picks the soft
        // keyboard layout and does not filter what is typed.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        )
        // Both buttons are right-aligned, with dismiss first. Only confirm can be disabled, and
        // only confirm takes confirmButtonColor.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss, content = dismissLabel)
            TextButton(
                onClick = onConfirm,
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(contentColor = confirmButtonColor),
                content = confirmLabel,
            )
        }
    }
}
