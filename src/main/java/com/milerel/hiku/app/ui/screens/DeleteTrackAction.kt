/*
 * Wraps a deleteTrack call as a no-argument function, so it can be passed where a plain () -> Unit
 * click handler is expected.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import com.milerel.hiku.app.AppState

class DeleteTrackAction(
    private val idx: Int,
    private val appState: AppState,
    private val context: Context,
    private val currentIdx: Int?,
    private val onPause: () -> Unit

) : Function0<Unit> {
    override fun invoke() {
        // All arguments are fixed when this object is built, so currentIdx is the value at that
        // time.
        deleteTrack(appState, context, currentIdx, onPause, idx)
    }
}
