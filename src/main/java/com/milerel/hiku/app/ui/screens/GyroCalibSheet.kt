/*
 * Walks the user through the light's gyro mount calibration in one composable, using an integer
 * phase that each button, the countdown and a launched effect move forward. A chosen mount
 * direction is sent over BLE with a mode of 1 or 2, depending on whether it needs a push. A
 * countdown coroutine then runs, and its job and the push-timeout job are kept in remembered
 * holders so they can be cancelled. Completion is seen by watching the light's reported mount
 * calibration state while in phase 3. It is then stored in shared preferences under a key built
 * from the user id and device id, and phase 0 reads that key back.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.components.SFSymbolIcon
import com.milerel.hiku.app.ui.theme.AppTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The mount directions the light can be calibrated for; a flat light learns its forward axis from a push. */
private val mountDirs = listOf(
    MountDir(1, "mount_vertical", 90.0, 0.0, "mount_vertical_desc", needPush = false),
    MountDir(2, "mount_tilted", 45.0, 0.0, "mount_tilted_desc", needPush = false),
    MountDir(3, "mount_horizontal", 0.0, 90.0, "mount_horizontal_desc", needPush = true),
)

/** The light's mount calibration state (flag bits 5-6 of its state packet) once it is calibrated. */
private const val MOUNT_CALIB_DONE = 3

/**
 * How long the push phase waits for the light to report completion before pushTimeoutWatch raises
 * the timeout flag.
 */
private const val PUSH_TIMEOUT_MS = 10_000L

/**
 * Each user and device pair has its own flag, so another account on the same phone, or another
 * light, does not show as calibrated.
 */
private fun mountCalibKey(deviceId: String, appState: AppState) = "mount_calib_done_${appState.userId}_$deviceId"

/** Marks the push phase timed out when no push has been seen for [PUSH_TIMEOUT_MS]. */
internal suspend fun pushTimeoutWatch(pushTimeout: MutableState<Boolean>) {
    // The flag is cleared at the start, so each new watch starts without the timeout message. If
    // the coroutine is cancelled during the delay, the flag stays false.
    pushTimeout.value = false
    delay(PUSH_TIMEOUT_MS)
    pushTimeout.value = true
}

/** Remembers, per user and device, that the light's mount calibration is done. */
internal fun saveMountCalibDone(deviceId: String, appState: AppState, context: Context) {
    // apply() writes in the background. The key is the same one phase 0 reads to show the
    // "calibrated" line.
    context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean(mountCalibKey(deviceId, appState), true).apply()
}

/**
 * Gyro (mount) calibration: pick how the light is mounted (phase 0), start with the bike still (1), the
 * countdown while the light measures (2), the push forward for directions that need it (3), done (5).
 */
@Composable
internal fun GyroCalibSheet(appState: AppState, deviceId: String, isDark: Boolean, onDismiss: () -> Unit) {
    // The value is read and discarded. If language is observable state, this read ties the sheet's
    // recomposition to it, so the t() texts follow a language change.
    appState.language
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val textColor = AppTheme.textPrimary(isDark)
    // Phases used are 0, 1, 2, 3 and 5. Any value not matched below falls to the done branch.
    val phase = remember { mutableIntStateOf(0) }
    // Starts at 3 and is driven by gyroCalibCountdown, which also receives the phase and timeout
    // holders.
    val countdown = remember { mutableIntStateOf(3) }
    val dir = remember { mutableStateOf(mountDirs.first()) }
    val pushTimeout = remember { mutableStateOf(false) }
    // Both jobs are kept so they can be cancelled: the timeout job on success, and both from
    // GyroCalibDisposer.
    val countdownJob = remember { mutableStateOf<Job?>(null) }
    val pushTimeoutJob = remember { mutableStateOf<Job?>(null) }
    // Keyed on Unit, so it is set up once for as long as the sheet stays in composition.
    DisposableEffect(Unit) { GyroCalibDisposer(countdownJob, pushTimeoutJob) }
    // Null when there is no session for this device or no current state yet, and then the effect
    // below never finishes the calibration.
    val calibState = BleService.sessionFor(deviceId)?.currentDeviceState?.mountCalibState
    // Reruns whenever the phase or the reported state changes. If the light already reports 3
    // during the countdown, nothing happens until the phase becomes 3, and then the effect reruns
    // and jumps straight to 5.
    LaunchedEffect(phase.intValue, calibState) {
        if (phase.intValue == 3 && calibState == MOUNT_CALIB_DONE) {
            // Stops the timeout watch so it cannot raise the timeout flag after success.
            pushTimeoutJob.value?.cancel()
            saveMountCalibDone(deviceId, appState, context)
            phase.intValue = 5
        }
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(t("gyro_calibration"), color = textColor, fontSize = 20.sp)
        when (phase.intValue) {
            0 -> {
                // This remember lives inside the phase-0 branch, so the preference is read again
                // each time the user returns to phase 0.
                val done = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean(mountCalibKey(deviceId, appState), false) }
                if (done) Text(t("mount_calibrated"), color = AppTheme.textSecondary(isDark))
                Text(t("gyro_calib_pick"), color = textColor, modifier = Modifier.padding(vertical = 12.dp))
                // A tap stores the chosen direction and moves to the "bike still" step.
                for (d in mountDirs) Row(
                    Modifier.fillMaxWidth().clickable { dir.value = d; phase.intValue = 1 }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SFSymbolIcon("arrow.up.circle.fill", contentDescription = null, modifier = Modifier.size(28.dp).rotate(d.arrowRotDeg.toFloat()), tint = textColor)
                    Text(t(d.labelKey), color = textColor, modifier = Modifier.weight(1f).padding(start = 12.dp))
                    Text("${d.angleDeg.toInt()}°", color = AppTheme.textSecondary(isDark))
                }
            }
            1 -> {
                Text(t(dir.value.descKey), color = textColor, modifier = Modifier.padding(vertical = 12.dp))
                Text(t("gyro_calib_ready"), color = AppTheme.textSecondary(isDark))
                TextButton({
                    // The mode is 2 for directions that need a push and 1 otherwise. For example,
                    // horizontal (code 3) sends code 3 with mode 2. The command goes out before
                    // the countdown starts.
                    BleService.sendMountCalibration(dir.value.code, if (dir.value.needPush) 2 else 1, deviceId)
                    phase.intValue = 2
                    // The job is kept in countdownJob so disposal can cancel it.
                    countdownJob.value = scope.launch {
                        gyroCalibCountdown(dir.value, pushTimeoutJob, scope, countdown, phase, pushTimeout, deviceId, appState, context)
                    }
                }) { Text(t("start")) }
            }
            // Shows whatever value gyroCalibCountdown last wrote.
            2 -> Text("${countdown.intValue}", color = textColor, fontSize = 48.sp, modifier = Modifier.padding(24.dp))
            // While the timeout flag is false, the phase waits for the launched effect above to
            // see the light's done state.
            3 -> if (pushTimeout.value) {
                Text(t("gyro_push_timeout"), color = textColor, modifier = Modifier.padding(vertical = 12.dp))
                // A retry clears the flag and goes back to phase 1, so a new start sends the
                // command again and restarts the countdown.
                TextButton({ pushTimeout.value = false; phase.intValue = 1 }) { Text(t("retry")) }
            } else {
                Text(t("gyro_calib_push"), color = textColor, modifier = Modifier.padding(vertical = 24.dp))
            }
            else -> {
                // Reached at phase 5 after the calibration is saved.
                Text(t("gyro_calib_done"), color = textColor, modifier = Modifier.padding(vertical = 24.dp))
                TextButton(onDismiss) { Text(t("done")) }
            }
        }
    }
}
