/*
 * Names each app feedback sound and binds it to the raw audio resource AppSoundPlayer plays.
 */
package com.milerel.hiku.app.audio

import androidx.annotation.RawRes
import com.milerel.hiku.app.R

/**
 * Callers pass an entry to AppSoundPlayer.play, which hands resourceId to MediaPlayer.create.
 */
enum class AppSound(@param:RawRes val resourceId: Int) {
    AppUpdateCrystalConverge(R.raw.app_update_crystal_converge),
    OtaUpgradeCompleteSoftRise(R.raw.ota_upgrade_complete_soft_rise),
    NewDeviceGlassBell(R.raw.new_device_glass_bell),
    DoublePulse(R.raw.double_pulse),
    AuroraSwell(R.raw.aurora_swell),
    MorningRise(R.raw.morning_rise),
    CrystalDing(R.raw.crystal_ding),
    EnergyArp(R.raw.energy_arp),
    ConfirmLowHigh(R.raw.confirm_low_high),
    RippleDrop(R.raw.ripple_drop),
}
