package com.milerel.hiku.app

import androidx.lifecycle.viewModelScope

import com.milerel.hiku.app.ui.PopupGate

import kotlinx.coroutines.launch

/** Show a real-time push banner for new messages. */
fun AppState.showPushBanner(msg: MessageModel) {
    // Dedup only messages with a positive id.
    if (msg.id > 0 && !shownBannerIds.add(msg.id)) return
    PopupGate.schedule {
        bannerMessage = msg
        // Cancelling the earlier timer gives each shown banner its own full five seconds.
        bannerDismissJob?.cancel()
        bannerDismissJob = viewModelScope.launch { clearBannerAfterDelay(this@showPushBanner, msg) }
    }
}
