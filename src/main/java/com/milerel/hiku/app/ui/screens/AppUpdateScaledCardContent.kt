/*
 * Invokes the given composable content with the supplied scale value.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun appUpdateScaledCardContent(content: @Composable (Float) -> Unit, scale: Float) {
    content(scale)
}
