/*
 * Draws the toast shown after a message is deleted: a white label and a pill-shaped undo chip. The
 * five state holders are shared with the caller, so a tap here changes what the caller sees.
 * Tapping the chip cancels the pending job if there is one and restores the held message through
 * AppState. It then clears the pending message and id and hides the toast.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.primary
import kotlinx.coroutines.Job

internal class MessagesSheetUndoToastContent(
    private val appState: AppState,
    private val undoJob: MutableState<Job?>,
    private val pendingDeleteMsg: MutableState<MessageModel?>,
    private val pendingDeleteMsgId: MutableState<Int?>,
    private val showUndoToast: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // The label comes from the t lookup by key, not from literal text.
      Text(t("message_deleted"), color = Color.White,
          style = MaterialTheme.typography.bodyMedium)
      Row(
          modifier = Modifier.clip(RoundedCornerShape(50)) then Modifier.clickable {
              // Cancel the pending delete and put the message back
              val job = undoJob.value
              if (job != null) {
                  // The job is cancelled before the restore, so it cannot keep running once the
                  // message is back.
                  job.cancel(null)
              }
              val message = pendingDeleteMsg.value
              // If no message is pending, nothing is restored, but the state below is still
              // cleared and the toast is still hidden.
              if (message != null) {
                  appState.localRestoreMessage(message)
              }
              // The id and the message are reset together, so neither is left pointing at a
              // message the other has dropped.
              pendingDeleteMsgId.value = null
              pendingDeleteMsg.value = null
              showUndoToast.value = false
          },
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start
      ) {
        // The icon has no content description because the "undo" text beside it carries the
        // meaning.
        Icon(Icons.AutoMirrored.Filled.Undo, null,
            modifier = Modifier.size(16.dp), tint = primary)
        Spacer(Modifier.width(8.dp))
        Text(t("undo"), color = primary,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
      }
    }
  }
}
