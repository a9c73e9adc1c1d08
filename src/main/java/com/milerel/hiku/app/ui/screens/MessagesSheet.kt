/*
 * Shows the server's messages in a sheet, sorted newest first, with swipe-to-hide and an undo
 * toast. Each row's pointer handler moves it with the finger. On release, DragEndAction either
 * springs the row back or hides it locally, records it in pendingDeleteMsgId and pendingDeleteMsg,
 * and starts undoJob. Only one hide waits at a time: an older one is sent to the server before a
 * new one starts, and a leftover is sent when the sheet is disposed. Row taps and a pushed message
 * id go through MarkMessageOpened with feedbackDetailId and selectedMsg, which drive the feedback
 * sheet and the message dialog.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel
import com.milerel.hiku.app.t
import com.milerel.hiku.app.ui.theme.AppTheme
import java.text.DateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Messages from the server, newest first; a swipe hides one with undo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesSheet(appState: AppState, darkTheme: Boolean, onDismiss: () -> Unit, pendingMessageId: Int?) {
    // A sheet-level scope, so the undo timer keeps running after the swiped row leaves the list.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // These two states decide which of the feedback sheet and the message dialog, drawn at the
    // end, is shown.
    val feedbackDetailId = remember { mutableStateOf<Int?>(null) }
    val selectedMsg = remember { mutableStateOf<MessageModel?>(null) }
    // Together these describe the single hide awaiting its undo window: the id is what goes to the
    // server, and the model is what the undo toast receives.
    val pendingDeleteMsgId = remember { mutableStateOf<Int?>(null) }
    val pendingDeleteMsg = remember { mutableStateOf<MessageModel?>(null) }
    val showUndoToast = remember { mutableStateOf(false) }
    // Kept so that a new swipe or the undo toast can cancel the running timer.
    val undoJob = remember { mutableStateOf<Job?>(null) }
    // A hide still pending when the sheet closes is sent to the server here.
    DisposableEffect(Unit) { onDispose { pendingDeleteMsgId.value?.let { appState.hideMessage(it) } } }
    // Runs once per opening of the sheet: the load comes first, then the wait for the pushed id.
    LaunchedEffect(Unit) {
        appState.loadMessages()
        // A pushed message may not be in the list yet: it is opened once the load brings it.
        pendingMessageId?.let { id ->
            kotlinx.coroutines.withTimeoutOrNull(10_000) {
                // snapshotFlow re-reads appState.messages on each change, and first suspends until
                // the id appears. After 10 000 ms with no match, withTimeoutOrNull gives null and
                // nothing opens.
                androidx.compose.runtime.snapshotFlow { appState.messages.firstOrNull { it.id == id } }.first { it != null }
            }?.let { MarkMessageOpened(appState, it, feedbackDetailId, selectedMsg)() }
        }
    }
    // Read here and shared by the row titles and the message dialog.
    val lang = appState.language
    AppModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), isDarkTheme = darkTheme) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Messages", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The unread count is shown only when it is above zero.
            if (appState.unreadMessageCount > 0) Text("${appState.unreadMessageCount}", color = AppTheme.softRed)
        }
        Box {
            LazyColumn(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Re-sorted on every recomposition. key = id keeps each row's remembered swipe
                // offset with its message when the list changes.
                items(appState.messages.sortedWith(MessagesSheetDateDescendingComparator()), key = { it.id }) { msg ->
                    val offsetX = remember(msg.id) { mutableFloatStateOf(0f) }
                    // offset comes before pointerInput and clickable, so the drawn card follows
                    // offsetX. pointerInput is keyed on msg.id, so its handler restarts when a
                    // slot shows another message.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = AppTheme.cardBg(darkTheme),
                        modifier = Modifier.fillMaxWidth()
                            .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
                            .pointerInput(msg.id, SwipeDragHandler(haptic, msg, appState, scope, offsetX, pendingDeleteMsgId, pendingDeleteMsg, showUndoToast, undoJob))
                            .clickable(onClick = MarkMessageOpened(appState, msg, feedbackDetailId, selectedMsg)),
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The spacer is always drawn, so titles keep the same indent whether
                            // or not the unread dot shows.
                            if (!msg.isRead) Box(Modifier.size(8.dp).background(AppTheme.softRed, CircleShape))
                            Spacer(Modifier.size(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(MessageModel.localizedTitle(msg, lang), fontWeight = if (msg.isRead) FontWeight.Normal else FontWeight.Bold, maxLines = 1)
                                // Short date and time in the device's default locale, not in the
                                // app language held in lang.
                                Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(msg.date), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            // Overlays the bottom of the list while a hide is pending.
            if (showUndoToast.value) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
                    Surface(shape = RoundedCornerShape(50), color = Color.Black.copy(alpha = 0.8f)) {
                        MessagesSheetUndoToastContent(appState, undoJob, pendingDeleteMsg, pendingDeleteMsgId, showUndoToast)()
                    }
                }
            }
        }
    }
    // The dialog body also gets appState.isEnglish() alongside lang.
    selectedMsg.value?.let { msg ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { selectedMsg.value = null },
            confirmButton = { TextButton(onClick = { selectedMsg.value = null }) { Text(t("ok")) } },
            title = { Text(MessageModel.localizedTitle(msg, lang)) },
            text = { Text(MessageModel.localizedBody(msg, lang, appState.isEnglish())) },
        )
    }
    // The feedback sheet closes by clearing the id.
    feedbackDetailId.value?.let { id -> FeedbackDetailSheet(id, darkTheme) { feedbackDetailId.value = null } }
}

/** Moves the row with the finger. */
internal fun HorizontalDragAction(scope: PointerInputScope, offsetX: MutableFloatState): (PointerInputChange, Float) -> Unit =
    { change, dx -> change.consume(); offsetX.floatValue += dx }

/** A row let go without a swipe goes back. */
internal fun DragCancelAction(offsetX: MutableFloatState): () -> Unit = { offsetX.floatValue = 0f }

/**
 * A row dragged past a third of its width is hidden at once and deleted on the server when the
 * undo window ends; a shorter drag springs back. A pending delete still waiting is finished first.
 */
internal fun DragEndAction(
    scope: PointerInputScope,
    haptic: HapticFeedback,
    msg: MessageModel,
    appState: AppState,
    coroutineScope: CoroutineScope,
    offsetX: MutableFloatState,
    pendingDeleteMsgId: MutableState<Int?>,
    pendingDeleteMsg: MutableState<MessageModel?>,
    showUndoToast: MutableState<Boolean>,
    undoJob: MutableState<Job?>,
): () -> Unit = {
    if (kotlin.math.abs(offsetX.floatValue) > scope.size.width / 3f) {
        // Reached only past a third of the row's width, in either direction because of abs. On a
        // 900 px row the threshold is 300 px: a drag of −301 or +301 hides the row, while 300
        // springs back.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The old timer is cancelled first, so it cannot act on the state replaced below.
        undoJob.value?.cancel()
        // An earlier pending hide is sent to the server at once, so two quick swipes lose no
        // delete; only the latest can be undone.
        pendingDeleteMsgId.value?.let { appState.hideMessage(it) }
        pendingDeleteMsgId.value = msg.id
        pendingDeleteMsg.value = msg
        // Hidden locally right away, so the row leaves the list before the server is told.
        appState.localHideMessage(msg.id)
        showUndoToast.value = true
        // The job is stored so the next swipe or the toast can cancel it. If the sheet closes
        // first, the DisposableEffect sends the pending id.
        undoJob.value = coroutineScope.launch { finishPendingDelete(pendingDeleteMsgId, appState, pendingDeleteMsg, showUndoToast) }
    }
    offsetX.floatValue = 0f
}

/** The push banner's card: title and body, tap to open, a close button. */
@Composable
internal fun MessageNotificationBanner(
    model: MessageModel,
    isEnglish: Boolean,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only two language codes come out of this: en when isEnglish is true, otherwise zh.
    val lang = if (isEnglish) "en" else "zh"
    // Tapping anywhere on the card confirms; the close button handles dismiss separately.
    Surface(modifier.fillMaxWidth().clickable(onClick = onConfirm), shape = RoundedCornerShape(16.dp), color = AppTheme.cardBg(isDark), shadowElevation = 6.dp) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(MessageModel.localizedTitle(model, lang), fontWeight = FontWeight.Bold, maxLines = 1)
                // The title is cut to one line and the body to two, so a banner keeps a bounded
                // height.
                Text(MessageModel.localizedBody(model, lang, isEnglish), style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
            TextButton(onClick = onDismiss) { Text(t("close")) }
        }
    }
}
