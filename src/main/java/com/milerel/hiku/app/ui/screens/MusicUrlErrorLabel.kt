/*
 * Shows helper text under the URL field: the current error in soft red when set, otherwise a
 * dimmed translated hint.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.softRed

class MusicUrlErrorLabel(private val urlError: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        Text(urlError.value ?: t("url_must_end_with_mp3"), color = if (urlError.value != null) softRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 13.sp)
    }
}
