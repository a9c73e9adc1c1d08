/*
 * Wraps AlertDialog so callers pass content slots and actions. The confirm button always uses the
 * accent colour, and a second button appears only when dismissContent is given.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Confirmation dialog with the confirm action in [accentColor] beside an optional second action.
 * Without [onCancel] the second action only dismisses.
 */
@Composable
fun SplitActionDialog(
    onDismiss: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmContent: @Composable () -> Unit,
    dismissContent: (@Composable () -> Unit)? = null,
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)? = null,
    accentColor: Color = MaterialTheme.colorScheme.primary,
) {
    // A back press or outside tap always calls onDismiss. onCancel is used only by the second
    // button, so with a null dismissContent it is never called.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, colors = ButtonDefaults.textButtonColors(contentColor = accentColor)) {
                // Confirming does not close the dialog by itself; onConfirm has to clear whatever
                // state keeps it composed.
                confirmContent()
            }
        },
        dismissButton = dismissContent?.let { content ->
            { TextButton(onClick = onCancel ?: onDismiss) { content() } }
        },
        icon = icon,
        title = title,
        text = text,
    )
}
