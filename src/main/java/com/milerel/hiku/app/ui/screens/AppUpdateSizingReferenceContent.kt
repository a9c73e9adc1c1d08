/*
 * Composes AppUpdateSizingReference with the given title and message.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun appUpdateSizingReferenceContent(title: String, message: String) {
    AppUpdateSizingReference(title, message)
}
