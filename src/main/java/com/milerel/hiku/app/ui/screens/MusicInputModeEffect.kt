package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableIntState
import com.milerel.hiku.app.AppState

// Stores the selected music input mode in the app state
internal class MusicInputModeEffect(
    private val appState: AppState,
    private val inputMode: MutableIntState
) {
    suspend operator fun invoke(): Unit {
        // Copies the current value each time the effect runs.
        appState.musicInputMode = inputMode.intValue
    }
}
