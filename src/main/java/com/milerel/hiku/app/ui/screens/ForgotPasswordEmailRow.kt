/*
 * Renders an email text field bound to a shared mutable string, for placement inside a row. Each
 * edit writes straight into that state, and a faded localized hint shows while it is empty.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.milerel.hiku.app.t

/**
 * EmailField is a member extension, so a caller needs both this instance and a RowScope in scope.
 */
internal class ForgotPasswordEmailRow(private val email: MutableState<String>) {
    @Composable
    fun RowScope.EmailField(): Unit {
        // weight(1f) gives the field the row width left over after its unweighted siblings.
        BasicTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            decorationBox = { inner ->
                // Placeholder shown while the field is empty
                if (email.value.isEmpty()) {
                    // Drawn before inner(), so the typed text and cursor render over the hint.
                    Text(
                        t("email"),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                inner()
            }
        )
    }
}
