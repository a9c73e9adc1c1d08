/*
 * Hosts the Compose UI and ties the activity lifecycle to the shared BleService state. In onCreate
 * it hands the AppState view model to BleService, then sequences the splash and login: splash
 * visibility follows splashDone and isLoggedIn, and login runs only once the splash is done. When
 * the app is stopped, ring connections drop to low-power priority and a foreground service starts
 * if any session is ready. Resuming reverses this. Push-notification extras from both launch and
 * later intents become pending flags on AppState.
 */
package com.milerel.hiku.app

import android.bluetooth.BluetoothGatt
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.milerel.hiku.app.ble.BleForegroundService
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ui.theme.HikuTheme

class MainActivity : FragmentActivity() {

    private val appState: AppState by viewModels()
    /**
     * Holds the permission result from the last check, so onResume can tell when permissions went
     * from missing to granted and refresh BLE just once for that change.
     */
    private var hadBluetoothRuntimePermissions = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // BleService keeps this reference, so it is set before the BLE permission check and before
        // any UI is built.
        BleService.appState = appState
        hadBluetoothRuntimePermissions = BleService.hasRequiredBluetoothPermissions()

        // Heal home-screen icon state when no launcher alias is enabled
        ensureIconAliasConsistency()

        // Handle push notification intent
        handlePushIntent(intent)

        setContent {
            val darkTheme = androidx.compose.foundation.isSystemInDarkTheme()
            var showSplash by remember { mutableStateOf(false) }

            // Don't trigger login yet — wait for splash to finish first
            var pendingLogin by remember { mutableStateOf(false) }

            var isLoading by remember { mutableStateOf(true) }

            // SYSTEM follows the device's dark-theme flag; DARK and LIGHT ignore it.
            val effectiveDarkTheme by derivedStateOf {
                when (appState.appearanceMode) {
                    AppearanceMode.DARK -> true
                    AppearanceMode.LIGHT -> false
                    AppearanceMode.SYSTEM -> darkTheme
                }
            }

            // Keyed on both values, so splash visibility is recomputed whenever either one
            // changes.
            LaunchedEffect(appState.splashDone, appState.isLoggedIn) {
                showSplash = shouldShowSplash(
                    splashDone = appState.splashDone,
                    isLoggedIn = appState.isLoggedIn
                )
            }

            // Trigger login AFTER splash animation finishes
            LaunchedEffect(appState.splashDone) {
                // If the splash is not done and the user is not logged in, neither branch runs and
                // isLoading stays true until splashDone changes.
                if (appState.splashDone && !appState.isLoggedIn) {
                    pendingLogin = false
                    // performLogin gets a setter, so it can drive the loading indicator from its
                    // own progress.
                    performLogin(
                        context = this@MainActivity,
                        isLoading = { isLoading = it }
                    )
                } else if (appState.isLoggedIn) {
                    isLoading = false
                }
            }

            HikuTheme(darkTheme = effectiveDarkTheme) {
                AppContent(
                    showSplash = showSplash,
                    isLoading = isLoading,
                    onLoginClick = { pendingLogin = true },
                    effectiveDarkTheme = effectiveDarkTheme,
                    showLoginScreen = !appState.isLoggedIn
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Relaxar conexões BLE para low power com a app em background
        BleService.stopRSSITimer()
        // Sessions without a GATT connection are skipped by the safe call.
        BleService.sessions.values.forEach { session ->
            session.gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
        }
        // Start foreground service if any ring is connected
        if (BleService.sessions.values.any { it.isReady }) {
            BleForegroundService.start(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BleService.disconnect()
        BleForegroundService.stop(this)
    }

    override fun onResume() {
        super.onResume()
        val hasRuntimePermissions = BleService.hasRequiredBluetoothPermissions()
        // For example, missing at the last check and granted now gives a refresh with scanning;
        // granted at both checks does nothing.
        if (hasRuntimePermissions && !hadBluetoothRuntimePermissions) {
            BleService.refreshAfterBluetoothPermissionGrant(startScanning = true)
        }
        hadBluetoothRuntimePermissions = hasRuntimePermissions

        // Remove foreground service (activity is visible again)
        BleForegroundService.stop(this)
        // HIGH com o ecrã aberto; em background usa-se LOW_POWER (ver onStop)
        BleService.sessions.values.forEach { session ->
            session.gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        }
        // Reativa o polling de RSSI (desligado ao minimizar)
        if (BleService.sessions.values.any { it.isReady }) {
            BleService.startRSSITimer()
        }
    }

    private fun ensureIconAliasConsistency() {
        val pm = packageManager
        val mainWhite = android.content.ComponentName(this, "com.milerel.hiku.app.MainActivityWhite")
        val mainColor = android.content.ComponentName(this, "com.milerel.hiku.app.MainActivityColor")
        val whiteState = pm.getComponentEnabledSetting(mainWhite)
        val colorState = pm.getComponentEnabledSetting(mainColor)

        val colorEnabled = colorState == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        val colorDefault = colorState == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        val whiteEnabled = whiteState == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED

        // Heals only when both launcher aliases are off. For example, Color DISABLED and White
        // DEFAULT gives three false flags, so Color is enabled and White disabled. DONT_KILL_APP
        // keeps the running process alive.
        if (!colorEnabled && !colorDefault && !whiteEnabled) {
            pm.setComponentEnabledSetting(
                mainColor,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
            pm.setComponentEnabledSetting(
                mainWhite,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Covers notification taps that reach an already-running activity rather than going
        // through onCreate.
        handlePushIntent(intent)
    }

    private fun handlePushIntent(intent: android.content.Intent?) {
        // A null intent or a missing extra counts as false.
        if (intent?.getBooleanExtra("openMessages", false) == true) {
            appState.pendingOpenMessages = true
            val msgId = intent.getIntExtra("messageId", -1)
            // A missing id reads as -1 and is ignored, leaving any earlier pendingMessageId
            // unchanged.
            if (msgId > 0) appState.pendingMessageId = msgId
        }
    }
}
