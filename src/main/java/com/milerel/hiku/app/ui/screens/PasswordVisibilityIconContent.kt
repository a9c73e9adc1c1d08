/*
 * Draws the icon inside the password visibility button: a 16 dp Visibility icon while showPwd is
 * true and VisibilityOff while it is false, tinted with textSecondary and given no content
 * description.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PasswordVisibilityIconContent(
    private val textSecondary: Color,
    private val showPwd: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        i: Int,
    ) {
        // With no parameters of its own, only the low two bits of i matter: 0b0010 with a skipping
        // composer skips the icon, while any other value, such as 0b0011, redraws it.
        if ((i and 0b0011) == 0b0010 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Icon(
                imageVector = if (showPwd.value)
                    Icons.Filled.Visibility
                else
                    Icons.Filled.VisibilityOff,
                contentDescription = null,
                tint = textSecondary,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
