/*
 * Frames an input dialog as a card: a rounded, shadowed Surface in the caller's background colour,
 * with every other parameter passed unchanged to InputDialogBody, so the caller owns the text
 * state and the confirm and dismiss callbacks.
 */
package com.milerel.hiku.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milerel.hiku.app.ui.theme.CardCornerRadius

/**
 * Stateless: typed text only appears once the caller stores the string from onValueChange and
 * passes it back as value.
 */
@Composable
internal fun InputDialogContent(
    cardBg: Color,
    icon: (@Composable () -> Unit)?,
    text: (@Composable () -> Unit)?,
    keyboardType: androidx.compose.ui.text.input.KeyboardType,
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
    // The corner radius comes from the shared theme constant, so this card matches other cards
    // using it.
    val shape = RoundedCornerShape(CardCornerRadius.dp)
    // Width is held between 280 and 300 dp; depth comes only from the 8 dp shadow, as tonal
    // elevation is zero and there is no border.
    Surface(
        modifier = Modifier.widthIn(min = 280.dp, max = 300.dp),
        shape = shape,
        color = cardBg,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = null,
    ) {
        InputDialogBody(
            icon = icon,
            text = text,
            keyboardType = keyboardType,
            value = value,
            onValueChange = onValueChange,
            title = title,
            placeholder = placeholder,
            onDismiss = onDismiss,
            confirmButtonColor = confirmButtonColor,
            enabled = enabled,
            onConfirm = onConfirm,
            dismissLabel = dismissLabel,
            confirmLabel = confirmLabel,
        )
    }
}
