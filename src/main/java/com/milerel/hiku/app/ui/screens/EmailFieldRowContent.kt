/*
 * Lays out the email input row: a 15 dp envelope icon, a 12 dp gap and a single-line email field
 * that takes the rest of the width. The field reads and writes the shared email state and clears
 * loginError on each edit, so an error flag disappears as soon as the user types. Its decoration
 * box is an EmailPlaceholderLambda built from the same email state, so the placeholder follows the
 * typed text.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.primary

internal class EmailFieldRowContent(
    private val textPrimary: Color,
    private val email: MutableState<String>,
    private val loginError: MutableState<Boolean>,
    private val textSecondary: Color,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        i: Int,
    ) {
        val i_1: Int
        // If bits 1-2 of i are zero, the caller left the rowScope state open, so the composer is
        // asked and either 0b0100 (changed) or 0b0010 (unchanged) is recorded.
        if (i and 0b0110 == 0) {
            i_1 = i or (if (composer.changed(rowScope))
                0b0100
            else
                0b0010)
        } else {
            i_1 = i
        }
        // The row is skipped only when the masked bits equal 0b10010 and the composer is skipping.
        // For example, i = 0b10000 with an unchanged scope gives exactly 0b10010, so
        // skipToGroupEnd keeps the previous children.
        if ((i_1 and 0b10011) != 0b10010 || !composer.skipping) {
        SFSymbolIcon(
            "envelope.fill",
            null,
            Modifier.size(15.dp),
            primary,
        )
        Spacer(
            modifier = Modifier.width(12.dp),
        )
        BasicTextField(
            value = email.value,
            onValueChange = {
                email.value = it
                loginError.value = false
            },
            modifier = with(rowScope) { Modifier.weight(1f) },
            singleLine = true,
            textStyle = TextStyle(
                color = textPrimary,
                fontSize = 15.sp,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
            decorationBox = rememberComposableLambda(
                343360983,
                true,
                EmailPlaceholderLambda(textSecondary, email),
            ),
        )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
