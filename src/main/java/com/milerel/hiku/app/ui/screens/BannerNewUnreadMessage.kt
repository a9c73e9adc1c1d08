/*
 * Diffs message ids against the set saved by the previous call and passes at most one new unread
 * message to showPushBanner.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.showPushBanner

// Shows a banner for the newest unread message that wasn't known before.
internal fun bannerNewUnreadMessage(
    knownMessageIds: MutableState<Set<Int>>,
    appState: AppState,
) {
    val known = knownMessageIds.value
    val current = appState.messages.map { it.id }.toSet()
    val newOne = appState.messages
        .asSequence()
        .filter { !it.isRead && it.id !in known }
        .maxByOrNull { it.date.time }
    // Updated before the early return, so ids seen now never trigger later.
    knownMessageIds.value = current
    val fresh = newOne ?: return
    appState.showPushBanner(fresh)
}
