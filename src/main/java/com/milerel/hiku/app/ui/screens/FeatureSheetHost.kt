/*
 * Builds the callbacks for the device feature sheet and hands them, with the current values read
 * from caller-owned Compose state holders, to FeatureSheetContent. Setting callbacks update their
 * holder, send the change to the device over BLE and store it in the device params, so the screen
 * that owns the holders sees each change at once. Navigation callbacks close the feature sheet and
 * then raise another sheet's flag after a delay. Hazard and SOS changes also set the shared
 * ignoreNextDeviceStateUpdate flag before anything is sent.
 */
package com.milerel.hiku.app.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.sync.SyncService
import com.milerel.hiku.app.ui.theme.light

/** Content of the feature bottom sheet on the device control screen. */
internal class FeatureSheetHost(
    private val appState: AppState,
    private val deviceId: String,
    private val isDark: Boolean,
    private val hasFirmwareUpdate: Boolean,
    private val firmwareVersion: String,
    private val hazardOnDelegate: MutableState<Boolean>,
    private val sosOnDelegate: MutableState<Boolean>,
    private val groupRoleDelegate: MutableIntState,
    private val globalBrightnessDelegate: MutableDoubleState,
    private val ledCountDelegate: MutableIntState,
    private val haptic: HapticFeedback,
    private val ignoreNextDeviceStateUpdateDelegate: MutableState<Boolean>,
    private val showFeatureSheetDelegate: MutableState<Boolean>,
    private val showBrakeSheetDelegate: MutableState<Boolean>,
    private val showColorCalibSheetDelegate: MutableState<Boolean>,
    private val showGyroCalibSheetDelegate: MutableState<Boolean>,
    private val showSmartSheetDelegate: MutableState<Boolean>,
    private val showOTASheetDelegate: MutableState<Boolean>,
    private val showRebootAlertDelegate: MutableState<Boolean>,
    private val showManualWebViewDelegate: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    /**
     * Each callback is wrapped in remember and keyed on the holders and ids it captures, so
     * FeatureSheetContent gets the same lambda instances across recompositions until one of those
     * keys changes.
     */
    @Composable
    override operator fun invoke(columnScope: ColumnScope) {
        // Order is flag, holder, BLE write, then load, modify and save of the stored params, so
        // the stored value follows the value just sent.
        val stableOnHazardChanged = remember(hazardOnDelegate, deviceId) {
            { v: Boolean ->
                ignoreNextDeviceStateUpdateDelegate.value = true
                hazardOnDelegate.value = v
                BleService.setHazard(v, deviceId)
                val p = com.milerel.hiku.app.device.loadDeviceParams(deviceId)
                p.hazardEnabled = v
                com.milerel.hiku.app.device.saveDeviceParams(deviceId, p)
            }
        }
        // The gyro extended config command carries fall detection together with the other gyro
        // settings, so the stored params are loaded first and their sleep timeout, thresholds,
        // confirm count and auto-off are resent unchanged alongside v.
        val stableOnSosChanged = remember(sosOnDelegate, deviceId) {
            { v: Boolean ->
                ignoreNextDeviceStateUpdateDelegate.value = true
                sosOnDelegate.value = v
                val p = com.milerel.hiku.app.device.loadDeviceParams(deviceId)
                BleService.setGyroExtConfig(p.sleepTimeoutMin, v, p.stillThreshold, p.wakeThreshold, p.wakeConfirmCnt, p.autoOffMin, deviceId)
                p.fallDetectEnabled = v
                com.milerel.hiku.app.device.saveDeviceParams(deviceId, p)
            }
        }
        // Unlike hazard and SOS, this path does not set the ignoreNextDeviceStateUpdate flag.
        val stableOnGroupRoleChanged = remember(groupRoleDelegate, deviceId) {
            { role: Int ->
                groupRoleDelegate.intValue = role
                BleService.setPppRole(role, deviceId)
                val p = com.milerel.hiku.app.device.loadDeviceParams(deviceId)
                p.pppRole = role
                com.milerel.hiku.app.device.saveDeviceParams(deviceId, p)
            }
        }
        // Only updates the holder; nothing is sent or saved until the apply callback runs.
        val stableOnGlobalBrightnessChange = remember(globalBrightnessDelegate) {
            { v: Double -> globalBrightnessDelegate.doubleValue = v }
        }
        // Reads the holder when called, not when remembered, and saves that value as the global
        // brightness and as the brightness of every dynamic and music mode entry; no BLE command
        // is sent here.
        val stableOnGlobalBrightnessApply = remember(deviceId, globalBrightnessDelegate) {
            {
                val p = com.milerel.hiku.app.device.loadDeviceParams(deviceId)
                p.globalBrightness = globalBrightnessDelegate.doubleValue
                for ((key, m) in p.dynamicModes) {
                    p.dynamicModes[key] = m.copy(brightness = globalBrightnessDelegate.doubleValue)
                }
                for ((key, m) in p.musicModes) {
                    p.musicModes[key] = m.copy(brightness = globalBrightnessDelegate.doubleValue)
                }
                com.milerel.hiku.app.device.saveDeviceParams(deviceId, p)
            }
        }

        // If no BLE session exists for the device, the session update is skipped, but the holder
        // and SyncService are still updated.
        val stableOnLedCountChange = remember<(Int) -> Unit>(ledCountDelegate, deviceId, appState) {
            { count: Int ->
                ledCountDelegate.intValue = count
                val session = BleService.sessionFor(deviceId)
                session?.setLedCount(count)
                SyncService.recordLedCount(appState, deviceId, count)
            }
        }
        // Uses the holder's value at call time. For example, a count of 300 (0x012C) gives the
        // bytes 0xFE, 0x01, 0x2C and five zeros; only the low 16 bits of the count are sent.
        val stableOnLedCountApply = remember<() -> Unit>(ledCountDelegate, deviceId) {
            {
                // 0xFE command carries the LED count as a big-endian 16-bit value
                BleService.writeCommandToDevice(
                    byteArrayOf(0xFE.toByte(), (ledCountDelegate.intValue shr 8).toByte(), (ledCountDelegate.intValue and 0xFF).toByte(), 0, 0, 0, 0, 0),
                    deviceId
                )
            }
        }

        // The feature sheet is closed first and the brake sheet flag is set 300 ms later on the
        // main looper, so the two sheets are never flagged visible together.
        val stableOnShowBrake = remember<() -> Unit> {
            {
                showFeatureSheetDelegate.value = false
                Handler(Looper.getMainLooper()).postDelayed({ showBrakeSheetDelegate.value = true }, 300)
            }
        }
        val stableOnShowColorCalib = remember<() -> Unit> {
            {
                showFeatureSheetDelegate.value = false
                Handler(Looper.getMainLooper()).postDelayed({ showColorCalibSheetDelegate.value = true }, 300)
            }
        }
        // Same close-then-delay pattern as the brake sheet, applied to gyro calibration.
        val stableOnShowGyroCalib = remember<() -> Unit> {
            {
                showFeatureSheetDelegate.value = false
                Handler(Looper.getMainLooper()).postDelayed({ showGyroCalibSheetDelegate.value = true }, 300)
            }
        }
        val stableOnShowSmart = remember<() -> Unit> {
            {
                showFeatureSheetDelegate.value = false
                Handler(Looper.getMainLooper()).postDelayed({ showSmartSheetDelegate.value = true }, 300)
            }
        }
        // Same pattern for the OTA sheet; whether an update exists is passed separately as
        // hasFirmwareUpdate.
        val stableOnShowOTA = remember<() -> Unit> {
            {
                showFeatureSheetDelegate.value = false
                Handler(Looper.getMainLooper()).postDelayed({ showOTASheetDelegate.value = true }, 300)
            }
        }
        // Keyed on haptic because it captures it; the light haptic fires before the sheet closes
        // and the reboot alert appears after the same 300 ms delay.
        val stableOnReboot = remember<() -> Unit>(haptic) {
            {
                haptic.light()
                showFeatureSheetDelegate.value = false
                Handler(Looper.getMainLooper()).postDelayed({ showRebootAlertDelegate.value = true }, 300)
            }
        }
        // Unlike the other navigation callbacks, this leaves the feature sheet open and shows the
        // manual web view immediately.
        val stableOnShowManual = remember { { showManualWebViewDelegate.value = true } }

        // Holder values are read here during composition, so a change to any of them recomposes
        // this content with the new values.
        FeatureSheetContent(
            appState, deviceId, isDark,
            hazardOnDelegate.value, sosOnDelegate.value, groupRoleDelegate.intValue, globalBrightnessDelegate.doubleValue, ledCountDelegate.intValue,
            hasFirmwareUpdate, firmwareVersion,
            stableOnHazardChanged, stableOnSosChanged, stableOnGroupRoleChanged,
            stableOnGlobalBrightnessChange, stableOnGlobalBrightnessApply,
            stableOnLedCountChange, stableOnLedCountApply,
            stableOnShowBrake, stableOnShowColorCalib, stableOnShowGyroCalib, stableOnShowSmart,
            stableOnShowOTA, stableOnReboot, stableOnShowManual
        )
    }

}
