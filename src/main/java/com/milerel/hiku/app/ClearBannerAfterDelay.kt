/*
 * Clears the banner after five seconds, unless a different message replaced it.
 */
package com.milerel.hiku.app

import kotlinx.coroutines.delay

suspend fun clearBannerAfterDelay(state: AppState, msg: MessageModel) {
    delay(5_000L)
    if (state.bannerMessage?.id == msg.id) state.bannerMessage = null
}
