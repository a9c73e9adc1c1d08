/*
 * Draws a pill-shaped, tappable banner that shows one message's localized title and, when there is
 * one, its body, next to a small accent dot. A tap anywhere on the pill calls onShowMessages. The
 * message passed in is looked up by id in AppState.instance.messages, and that stored entry is
 * shown when found, so the text follows later changes to the list; otherwise the passed object is
 * used. A null message gives an empty title line and no body line.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel
import com.milerel.hiku.app.ui.theme.accent

@Composable
internal fun BannerSectionContent(
    onShowMessages: () -> Unit,
    bannerMessage: MessageModel?,
    lang: String,
    isEn: Boolean
) {
    // RoundedCornerShape(50) means 50 percent corners, which gives a full pill. Clipping before
    // the background keeps the translucent black fill inside that shape. Padding is applied after
    // clickable, so the padded area also responds to taps.
    Box(
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.75f))
                .shadow(8.dp, RoundedCornerShape(50))
                .clickable { onShowMessages() }
                .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is an 8dp circle filled with the theme accent colour.
            Box(
                modifier =
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(accent)
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Get fresh message data from AppState to ensure it's up-to-date
                val displayedMessage =
                    bannerMessage?.let { msg ->
                        AppState.instance.messages.find { it.id == msg.id } ?: msg
                    }

                // With no message the title falls back to an empty string, so the title Text is
                // still laid out.
                val title = displayedMessage?.let { MessageModel.localizedTitle(it, lang) } ?: ""
                // localizedBody takes isEn as well as lang, while localizedTitle uses only lang.
                val body = displayedMessage?.let { MessageModel.localizedBody(it, lang, isEn) } ?: ""
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // An empty body skips its Text entirely instead of leaving a blank second line.
                if (body.isNotEmpty()) {
                    Text(text = body, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}
