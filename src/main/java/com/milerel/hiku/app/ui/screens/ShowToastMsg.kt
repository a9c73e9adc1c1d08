/*
 * Waits 200 ms, then shows the toast only if toastId still equals newId, so a later request
 * replaces this one.
 */
package com.milerel.hiku.app.ui.screens

private suspend fun showToastMsg(newId: Int, toastId: androidx.compose.runtime.MutableState<Int>, showToast: androidx.compose.runtime.MutableState<Boolean>) {
        kotlinx.coroutines.delay(200)
        if (toastId.value == newId) {
            showToast.value = true
        }
    }
