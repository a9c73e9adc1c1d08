/*
 * Hides a shown toast after 2.5 seconds and does nothing when none is shown.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun musicContentScreenToast(showToast: MutableState<Boolean>) {
    if (showToast.value) { delay(2500); showToast.value = false }
}
