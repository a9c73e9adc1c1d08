/*
 * Shows a full-screen page for the device held in deviceControlTarget, growing it out of a shared
 * element keyed by the device id. Three shared mutable states steer it: setting the target to null
 * leaves the page, bootMode selects the boot screen, and bootSuppressIds lists devices that skip
 * the boot screen. A BLE session readiness effect hands the suppress set to
 * clearBootSuppressIdWhenReady. Content must run inside an AnimatedVisibilityScope and draws
 * nothing while the target is null.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ConnectType
import com.milerel.hiku.app.DeviceModel
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ui.theme.AppTheme

/**
 * The states are passed in rather than owned, so writes made here are seen by whoever holds the
 * same MutableState objects.
 */
internal class DeviceControlContent(
    private val sharedTransitionScope: SharedTransitionScope,
    private val isDark: Boolean,
    private val deviceControlTarget: MutableState<DeviceModel?>,
    private val appState: AppState,
    private val bootSuppressIds: MutableState<Set<String>>,
    private val bootMode: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // With no target the function returns before composing anything.
        val ctrlTarget = deviceControlTarget.value ?: return
        // Keyed on the device id, so switching to another device starts again at false.
        val videoReady = remember(ctrlTarget.id) { mutableStateOf(false) }

        // The effect runs only after the first composition, so the first frame shows the plain
        // background and the flip to true recomposes into the real screen.
        LaunchedEffect(ctrlTarget.id) {
            if (!videoReady.value) videoReady.value = true
        }

        with(sharedTransitionScope) {
            // Shared bounds pair elements whose keys are equal, so the key is built only from the
            // device id.
            val sharedState = rememberSharedContentState(key = "device_${ctrlTarget.id}")
            Box(
                Modifier
                    .fillMaxSize()
                    .sharedBounds(
                        sharedContentState = sharedState,
                        animatedVisibilityScope = this@Content,
                        boundsTransform = remember {
                            // Remembered so recompositions reuse one transform; damping 0.9 is
                            // just under critical (1.0), giving a settle with very little
                            // overshoot.
                            BoundsTransform { _, _ ->
                                spring(dampingRatio = 0.9f, stiffness = 380f)
                            }
                        },
                    )
                    .background(AppTheme.pageBg(isDark)),
                contentAlignment = Alignment.TopStart,
            ) {
                // There may be no session for the id, in which case sessionReady is null as well.
                val session = BleService.sessionFor(ctrlTarget.id)
                val sessionReady = session?.isReady
                // sessionReady is a key, so the effect runs again when readiness changes,
                // including a change from null to a value.
                LaunchedEffect(ctrlTarget.id, sessionReady) {
                    clearBootSuppressIdWhenReady(session, ctrlTarget, bootSuppressIds)
                }

                if (videoReady.value) {
                    // For example, with bootMode true, a normal device and its id absent from the
                    // set, the boot screen shows; adding the id to the set shows the control
                    // screen even while bootMode stays true.
                    if (bootMode.value && !ctrlTarget.isOTABootloader && ctrlTarget.id !in bootSuppressIds.value) {
                        // Falls back to the navigation target when the device is no longer in the
                        // live list.
                        val live = appState.devices.find { it.id == ctrlTarget.id } ?: ctrlTarget
                        // On completion boot mode is cleared and the target becomes a copy with
                        // powerState 1, which recomposes into the control screen.
                        DeviceBootScreen(
                            appState = appState,
                            deviceId = ctrlTarget.id,
                            deviceName = live.name,
                            isBluetooth = ctrlTarget.connectType == ConnectType.BLE,
                            battery = live.battery,
                            charging = live.isCharging,
                            onBack = { deviceControlTarget.value = null },
                            onPowerOn = {
                                bootMode.value = false
                                deviceControlTarget.value = ctrlTarget.copy(powerState = 1)
                            },
                        )
                    } else {
                        // Only BLE counts as Bluetooth here; every other connect type passes
                        // false.
                        val isBle = ctrlTarget.connectType == ConnectType.BLE
                        // Battery and charging come from the live device entry when there is one.
                        val live = appState.devices.find { it.id == ctrlTarget.id }
                        // The name comes from the live device entry too, so a rename shows at
                        // once, as on the boot screen. Suppress and unsuppress use set plus and minus, so repeated calls change
                        // nothing.
                        DeviceControlScreen(
                            appState = appState,
                            deviceId = ctrlTarget.id,
                            deviceName = live?.name ?: ctrlTarget.name,
                            isBle = isBle,
                            battery = live?.battery ?: ctrlTarget.battery,
                            isCharging = live?.isCharging ?: ctrlTarget.isCharging,
                            isDark = isDark,
                            onNavigateBack = { deviceControlTarget.value = null },
                            onNavigateBoot = { bootMode.value = true },
                            onSuppressSync = { bootSuppressIds.value = bootSuppressIds.value + ctrlTarget.id },
                            onUnsuppressSync = { bootSuppressIds.value = bootSuppressIds.value - ctrlTarget.id },
                        )
                    }
                } else {
                    // Plain page background until the content is ready
                    Box(Modifier.fillMaxSize().background(AppTheme.pageBg(isDark)))
                }
            }
        }
    }
}
