/*
 * Process-wide startup: repairs the launcher icon alias state, installs a shared Coil image
 * loader, sets map privacy consent, initializes the BLE, OTA and WeChat singletons, and starts
 * push only after the stored privacy agreement. It then observes the whole process moving between
 * foreground and background. On coming to the foreground it resyncs device states, and reconnects
 * known devices unless an OTA is active. On going to the background it sets flags on the shared
 * app state so parameters get persisted and mic recording stops.
 */
package com.milerel.hiku.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import cn.jpush.android.api.JPushInterface
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.amap.api.maps.MapsInitializer
import com.milerel.hiku.app.ble.BleService
import com.milerel.hiku.app.ble.OTAService

class HikuApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Ensure MainActivityColor is enabled if the icon alias state is broken.
        fixIconAliasState()

        // Configure Coil image loading
        val imageLoader = ImageLoader.Builder(this)
            .memoryCache {
                // Memory cache is capped at a quarter of the app's available memory; disk cache
                // lives under the app cache directory.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(50 * 1024 * 1024) // 50MB
                    .build()
            }
            .networkCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .build()
        // Installed as the global singleton, so every Coil load in the app shares these caches and
        // the crossfade.
        Coil.setImageLoader(imageLoader)

        // Map privacy notice and agreement are declared on every launch, independent of the
        // app_prefs flag that gates push below.
        MapsInitializer.updatePrivacyShow(this, true, true)
        MapsInitializer.updatePrivacyAgree(this, true)
        BleService.init(this)
        OTAService.init(this)
        WeChatManager.init(this)
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // A missing key reads as false, so push stays off until the user has agreed.
        if (prefs.getBoolean("agreed_privacy", false)) {
            JPushInterface.setDebugMode(false)
            JPushInterface.init(this)
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                BleService.syncConnectedDeviceStates()
                // Reconnect is skipped while OTAService reports active, leaving the device link to
                // the update.
                if (!OTAService.isActive()) {
                    BleService.reconnectKnownDevices()
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                val state = BleService.appState
                // appState is nullable, so both flags are set only when it exists. shouldStopMic
                // additionally requires the music tab with input mode 0.
                state?.shouldPersistParams = true
                // 在后台时停止麦克风录制
                if (state != null && state.isOnMusicTab && state.musicInputMode == 0) {
                    state.shouldStopMic = true
                }
            }
        })
    }

    // 确保 MainActivityColor 是唯一启用的图标 alias
    private fun fixIconAliasState() {
        val pm = packageManager
        val colorAlias = ComponentName(this, "com.milerel.hiku.app.MainActivityColor")
        val whiteAlias = ComponentName(this, "com.milerel.hiku.app.MainActivityWhite")

        val colorState = pm.getComponentEnabledSetting(colorAlias)
        val whiteState = pm.getComponentEnabledSetting(whiteAlias)

        // 如果 Color 既不是 ENABLED 也不是 DEFAULT，且 White 也不是 ENABLED，修复它
        if (colorState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            && colorState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            && whiteState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        ) {
            // Example: Color DISABLED and White DEFAULT passes the check, so Color is enabled and
            // White disabled. DONT_KILL_APP keeps the running process alive through the switch.
            pm.setComponentEnabledSetting(colorAlias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            pm.setComponentEnabledSetting(whiteAlias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }
}
