/*
 * Hides the toast 2.5 seconds after the call, unless toastId changed in the meantime; ids of zero
 * or below skip this.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showToastTimeout(toastId: MutableState<Int>, showToast: MutableState<Boolean>) {
    if (toastId.value <= 0) return
    val myId = toastId.value
    delay(2500)
    if (toastId.value == myId) {
        showToast.value = false
    }
}
