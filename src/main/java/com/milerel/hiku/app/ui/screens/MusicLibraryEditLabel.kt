/*
 * Shows the edit-mode toggle label inside a row: the text t gives for "done" while edit mode is
 * on, otherwise for "edit", in primary colour at 16 sp.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.primary

@Composable
internal fun RowScope.MusicLibraryEditLabel(editMode: MutableState<Boolean>) {
    Text(
        text = if (editMode.value) t("done") else t("edit"),
        color = primary, fontSize = 16.sp
    )
}
