/*
 * Builds the three entries of the add-track dropdown menu from state objects passed in by the
 * screen that owns them. Each entry first closes the menu through showAddMenu. It then either
 * opens the system file picker or switches on one of two dialog flags, so the caller decides which
 * dialogs to draw from those flags.
 */
package com.milerel.hiku.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class AddMenuContent(
    private val filePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val textColor: Color,
    private val showAddMenu: MutableState<Boolean>,
    private val urlText: MutableState<String>,
    private val showUrlDialog: MutableState<Boolean>,
    private val showWebUrlDialog: MutableState<Boolean>

) {
    @Composable
    operator fun invoke(
        dropdownMenu: ColumnScope
    ) {
        val onImportFromFiles = remember(filePicker) {
            { showAddMenu.value = false; filePicker.launch("audio/*") }
        }
        DropdownMenuItem(
            text = {
                ImportFromFilesText(textColor = textColor)
            },
            onClick = onImportFromFiles
        )
        val onImportFromUrl = remember{
            {
                showAddMenu.value = false
                // The shared URL field is emptied before the dialog opens, so text typed last time
                // does not show up again.
                urlText.value = ""
                showUrlDialog.value = true
            }
        }
        DropdownMenuItem(
            text = {
                ImportFromUrlText(textColor = textColor)
            },
            onClick = onImportFromUrl
        )
        // Unlike the URL import entry, this leaves urlText as it is and only switches on the web
        // dialog flag.
        val onDownloadFromWeb = remember{
            {
                showAddMenu.value = false
                showWebUrlDialog.value = true
            }
        }
        DropdownMenuItem(
            text = {
                DownloadFromWebText(textColor = textColor)
            },
            onClick = onDownloadFromWeb
        )
    }
}
