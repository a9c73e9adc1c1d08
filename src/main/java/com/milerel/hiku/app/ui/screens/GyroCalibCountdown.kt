/*
 * Counts the shared countdown state down from 3 to 1, one second per step, then either starts a
 * push-timeout watcher (phase 3) or saves the mount calibration and jumps to phase 5. Callers read
 * phase and countdown as Compose state.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 3→2→1 countdown body of [GyroCalibSheet]. Marked `suspend` so `scope.launch {}` at the
 * call site can drive it directly.
 */
internal suspend fun gyroCalibCountdown(
    dir: MountDir,
    pushTimeoutJob: MutableState<Job?>,
    scope: CoroutineScope,
    countdown: MutableIntState,
    phase: MutableIntState,
    pushTimeout: MutableState<Boolean>,
    deviceId: String,
    appState: AppState,
    context: Context,
) {
    countdown.intValue = 3
    // The loop stops once 1 is shown: 3→2→1 takes two seconds, and the delay after it holds 1 on
    // screen for one more second.
    while (countdown.intValue > 1) {
        delay(1_000)
        countdown.intValue = countdown.intValue - 1
    }
    delay(1_000)

    if (dir.needPush) {
        phase.intValue = 3
        // Cancelling any earlier watcher first keeps only one timeout job running when the
        // countdown is repeated.
        pushTimeoutJob.value?.cancel()
        pushTimeoutJob.value = scope.launch { pushTimeoutWatch(pushTimeout) }
    } else {
        saveMountCalibDone(deviceId, appState, context)
        phase.intValue = 5
    }
}
