package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Opens the search sheet shortly after the search button was pressed.
internal class SearchSheetDelay(
    private val searchPressedState: MutableState<Boolean>,
    private val showSearchSheetState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The flag is cleared before the sheet opens, so another call does nothing until the
        // button is pressed again.
        if (searchPressedState.value) {
            delay(120L)
            searchPressedState.value = false
            showSearchSheetState.value = true
        }
    }
}
