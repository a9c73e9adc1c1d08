package com.milerel.hiku.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.t

// Decoration box of IdeaDetailSheet's reply field: shows a placeholder while
// the reply text is empty, then the inner text field; values forwarded at
// construction.
internal class ReplyPlaceholderContent(
    private val replyText: MutableState<String>
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The placeholder shows only while the field is empty and hides on the first character.
        if (replyText.value.isEmpty()) {
                                Text(t("reply_placeholder"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), style = MaterialTheme.typography.bodyMedium)
                            }
                    // Always called, so the editable field is present even with the placeholder
                    // showing.
                    inner()
    }
}
