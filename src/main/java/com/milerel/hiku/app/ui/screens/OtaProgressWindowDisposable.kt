package com.milerel.hiku.app.ui.screens

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

// Lets the screen turn off again once the progress view leaves composition.
internal class OtaProgressWindowDisposable(private val window: Window?) : DisposableEffectResult {
    /**
     * A null window makes this a no-op, and only the keep-screen-on flag is cleared.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
