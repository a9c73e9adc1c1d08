/*
 * Shows a centered, dimmed, full-width message as a lazy list item in the seller picker.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t

@Composable
private fun LazyItemScope.SellerPickerLoadError(loadError: MutableState<String?>) {
    // When loadError holds a message, that message is shown; when it is null, the text from
    // t("no_results") is shown instead. Reading loadError.value here makes the text follow later
    // changes to that state.
    Text(
        text = loadError.value ?: t("no_results"),
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}
