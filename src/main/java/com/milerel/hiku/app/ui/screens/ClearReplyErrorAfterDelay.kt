/*
 * Waits three seconds, then clears the shared reply error.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

suspend fun clearReplyErrorAfterDelay(replyError: MutableState<String?>) {
    kotlinx.coroutines.delay(3000)
    replyError.value = null
}
