/*
 * Fills a sheet's column with the feedback form, stretched over all available space. The form gets
 * the app state, the dark-mode flag and a callback. When that callback fires, the form flag is
 * cleared and FeedbackListSheetLoad receives the same coroutine scope and the loading, list and
 * error states this object holds.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.network.ApiService
import kotlinx.coroutines.CoroutineScope

internal class FeedbackListSheetContent(
    private val appState: AppState,
    private val isDark: Boolean,
    private val coroutineScope: CoroutineScope,
    private val showForm: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val items: MutableState<List<ApiService.FeedbackItem>>,
    private val loadError: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override operator fun invoke(columnScope: ColumnScope) {
    val modifier = Modifier.fillMaxSize()
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        FeedbackFormSheet(appState, isDark, {
            // Close the form and reload the list
            showForm.value = false
            // Because this call sits inside the callback, it runs only when the form reports back,
            // not on every recomposition.
            FeedbackListSheetLoad(coroutineScope, isLoading, items, loadError)
        })
    }
  }
}
