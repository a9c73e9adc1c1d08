/*
 * Runs when a DisposableEffect leaves composition and cancels whichever countdown and push-timeout
 * jobs the states hold at that moment.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Cancels both calibration coroutines when [GyroCalibSheet] leaves composition.
 */
class GyroCalibDisposer(
    private val countdownJob: MutableState<Job?>,
    private val pushTimeoutJob: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * Null entries are skipped, and cancelling a job that has already finished has no effect.
     */
    override fun dispose() {
        countdownJob.value?.cancel()
        pushTimeoutJob.value?.cancel()
    }
}
