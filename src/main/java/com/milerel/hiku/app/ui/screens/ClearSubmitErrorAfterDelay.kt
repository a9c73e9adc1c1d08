/*
 * Waits three seconds and then clears a non-null submit error; an already null error returns at
 * once.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun clearSubmitErrorAfterDelay(submitError: MutableState<String?>) {
    fun readSubmitError(): String? = submitError.value
    fun writeSubmitError(v: String?) { submitError.value = v }
    if (readSubmitError() != null) { delay(3000); writeSubmitError(null) }
}
