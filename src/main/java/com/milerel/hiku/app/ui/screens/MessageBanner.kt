/*
 * Overlays a message notification at the top of a Compose dialog window, without dimming what lies
 * behind it. A side effect reshapes the host window on each recomposition. The content hands the
 * message model to MessageNotificationBanner, with callbacks that write into the shared AppState
 * and the showMessages flag. Both callbacks clear state.bannerMessage.
 */
package com.milerel.hiku.app.ui.screens

import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel
import com.milerel.hiku.app.ui.PopupGate

internal class MessageBanner(
    private val model: MessageModel,
    private val state: AppState,
    private val isDark: Boolean,
    private val showMessages: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Transparent overlay: no dimming, just anchored at top.
        val view = LocalView.current
        SideEffect {
            val window = (view.parent as? DialogWindowProvider)?.window ?: return@SideEffect
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0f)
            // Gravity TOP with a match-parent size lets the full-size Box take the whole screen,
            // so TopCenter alignment puts the banner at the top edge.
            window.setGravity(android.view.Gravity.TOP)
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Confirming records the message id only when it is positive, so an id of 0 stores
            // null. The messages view is then opened through PopupGate.schedule rather than by
            // setting showMessages at once. The banner's width is capped at 420dp.
            MessageNotificationBanner(
                model = model,
                isEnglish = state.isEnglish(),
                isDark = isDark,
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 12.dp, top = 6.dp, end = 12.dp)
                    .widthIn(max = 420.dp),
                onConfirm = {
                    state.bannerMessage = null
                    state.pendingMessageId = model.id.takeIf { it > 0 }
                    PopupGate.schedule { showMessages.value = true }
                },
                onDismiss = { state.bannerMessage = null },
            )
        }
    }
}
