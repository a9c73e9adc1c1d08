/*
 * Renders exactly what DoneButtonLabel renders, the "done" key's text in semibold. Because it is a
 * separate function, changing one label leaves the other unchanged.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.milerel.hiku.app.t

@Composable
internal fun RowScope.SecondDoneButtonLabel() {
    Text(t("done"), fontWeight = FontWeight.SemiBold)
}
