/*
 * Keeps one idea and, when invoked inside a lazy list item, draws its displayDescription() text at
 * 17 sp in the theme's onSurface color.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.network.ApiService

// Idea description item of IdeaDetailSheet's LazyColumn; values forwarded
// at construction.
internal class IdeaDescriptionItem(
    private val idea: ApiService.IdeaItem
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                Text(idea.displayDescription(), color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp)
        }
}
