/*
 * Lays out the password input row: a 15 dp lock icon, a 12 dp gap, a single-line password field
 * taking the remaining width, and a 32 dp toggle button. Edits write the shared password state and
 * clear loginError. The showPwd state ties the parts together: the button flips it, the field
 * switches between plain and masked text on it, and PasswordVisibilityIconContent picks its icon
 * from it. The placeholder comes from PasswordPlaceholderLambda over the same password state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.primary

internal class PasswordFieldRowContent(
    private val textPrimary: Color,
    private val password: MutableState<String>,
    private val loginError: MutableState<Boolean>,
    private val showPwd: MutableState<Boolean>,
    private val textSecondary: Color,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        i: Int,
    ) {
        val i_1: Int
        // As in the email row, a missing rowScope state in bits 1-2 is filled in from the composer
        // as 0b0100 (changed) or 0b0010 (unchanged).
        if (i and 0b0110 == 0) {
            i_1 = i or (if (composer.changed(rowScope))
                0b0100
            else
                0b0010)
        } else {
            i_1 = i
        }
        // Children are skipped only when the masked bits equal 0b10010 while the composer is
        // skipping, which leaves the previous field and toggle in place.
        if ((i_1 and 0b10011) != 0b10010 || !composer.skipping) {
        SFSymbolIcon(
            "lock.fill",
            null,
            Modifier.size(15.dp),
            primary,
        )
        Spacer(
            modifier = Modifier.width(12.dp),
        )
        // While showPwd is false, PasswordVisualTransformation masks each displayed character, but
        // password.value still holds the real text.
        BasicTextField(
            value = password.value,
            onValueChange = {
                password.value = it
                loginError.value = false
            },
            modifier = with(rowScope) { Modifier.weight(1f) },
            singleLine = true,
            textStyle = TextStyle(
                color = textPrimary,
                fontSize = 15.sp,
            ),
            visualTransformation = if (showPwd.value)
                VisualTransformation.None
            else
                PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            decorationBox = rememberComposableLambda(
                898314240,
                true,
                PasswordPlaceholderLambda(textSecondary, password),
            ),
        )
        // Each click inverts showPwd, which changes both the field's transformation and the icon
        // drawn inside this button.
        IconButton(
            onClick = {
                showPwd.value = !showPwd.value
            },
            modifier = Modifier.size(32.dp),
            content = rememberComposableLambda(
                -803201439,
                true,
                PasswordVisibilityIconContent(textSecondary, showPwd),
            ),
        )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
