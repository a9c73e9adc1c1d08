/*
 * Decides what a tap on a track row does: pause it if it is playing, resume it if it is the
 * current but paused track, otherwise select track idx.
 */
package com.milerel.hiku.app.ui.screens

class TrackTapAction(
    private val isThisPlaying: Boolean,
    private val onPause: () -> Unit,
    private val isCurrent: Boolean,
    private val onPlay: () -> Unit,
    private val onTrackSelect: (Int) -> Unit,
    private val idx: Int

) : Function0<Unit> {
    override fun invoke() {
        if (isThisPlaying) onPause()
        else if (isCurrent) onPlay()
        else onTrackSelect(idx)
    }
}
