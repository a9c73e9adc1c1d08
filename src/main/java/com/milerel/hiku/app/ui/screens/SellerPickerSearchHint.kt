/*
 * Draws a dimmed placeholder hint for the seller search field while the query is empty, then draws
 * the given inner content in every case.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.t

@Composable
private fun SellerPickerSearchHint(query: MutableState<String>, inner: @Composable () -> Unit) {
    // Any typed character, including a space, hides the hint.
    if (query.value.isEmpty()) {
        Text(
            text = t("ship_seller_search"),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
    inner()
}
