/*
 * Decorates the password field: while the shared password state is empty, it draws the text from
 * t("password") in textSecondary with the bodyMedium style, and then calls the inner field
 * content.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.milerel.hiku.app.t

internal class PasswordPlaceholderLambda(
    private val textSecondary: Color,
    private val password: MutableState<String>,
) : Function3<Function2<Composer, Int, Unit>, Composer, Int, Unit> {
    override fun invoke(
        inner: Function2<Composer, Int, Unit>,
        composer: Composer,
        i: Int,
    ) {
        val i_1: Int
        // Bits 1-2 of i describe inner, and when they are zero, changedInstance decides between
        // 0b0100 and 0b0010.
        if (i and 0b0110 == 0) {
            i_1 = i or (if (composer.changedInstance(inner))
                0b0100
            else
                0b0010)
        } else {
            i_1 = i
        }
        if ((i_1 and 0b10011) != 0b10010 || !composer.skipping) {
        // Placeholder is shown only while the field is empty
        if (password.value.isEmpty()) {
            Text(
                text = t("password"),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Bit 0 is dropped, so inner gets only its own state bits 1-3.
        inner.invoke(composer, i_1 and 0b1110)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
