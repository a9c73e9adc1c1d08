/*
 * Stores the given label-and-number LED length presets in the app state.
 */
package com.milerel.hiku.app

suspend fun applyLedPresets(state: AppState, presets: List<Pair<String, Int>>) { state.ledLengthPresets = presets }
