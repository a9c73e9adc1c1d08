/*
 * Shows the current title's length against maxLen in small text, tinted with the theme's error
 * color when the caller reports the limit is exceeded.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CharCountLabel(title: MutableState<String>, maxLen: Int, overLimit: Boolean) {
    // The count comes from dynamicContentScreenTitleValue rather than from title directly, and
    // overLimit is not recomputed from that length here, so the color depends only on the caller.
    Text(
        text = "${dynamicContentScreenTitleValue(title).length}/$maxLen",
        modifier = Modifier.padding(end = 4.dp),
        color = if (overLimit) MaterialTheme.colorScheme.error
               else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
        fontSize = 12.sp
    )
}
