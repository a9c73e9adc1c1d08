/*
 * Starts the update prompt's entrance by playing a sound and marking the prompt presented, then
 * reveals the card half a second later.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.audio.AppSound
import com.milerel.hiku.app.audio.AppSoundPlayer
import kotlinx.coroutines.delay

private suspend fun runUpdatePromptEntrance(
    context: Context,
    isPresented: MutableState<Boolean>,
    isClosing: MutableState<Boolean>,
    isCardVisible: MutableState<Boolean>,
) {
    AppSoundPlayer.play(context, AppSound.AppUpdateCrystalConverge)
    isPresented.value = true
    delay(500L)
    // Checked after the 500 ms wait because isClosing may have been set meanwhile, in which case
    // the card stays hidden.
    if (!isClosing.value) {
        isCardVisible.value = true
    }
}
