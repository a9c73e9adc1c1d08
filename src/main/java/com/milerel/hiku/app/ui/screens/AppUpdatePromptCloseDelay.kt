/*
 * Waits 620 milliseconds without blocking, then runs the given callback.
 */
package com.milerel.hiku.app.ui.screens

import kotlinx.coroutines.delay

private suspend fun appUpdatePromptCloseDelay(then: () -> Unit) {
    delay(620L)
    then()
}
