/*
 * Pointer-input handler that listens for horizontal drags on one message and routes drag, end and
 * cancel to three actions. All three share one offsetX state.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SwipeDragHandler(
    private val haptic: HapticFeedback,
    private val msg: MessageModel,
    private val appState: AppState,
    private val scope: CoroutineScope,
    private val offsetX: MutableFloatState,
    private val pendingDeleteMsgId: MutableState<Int?>,
    private val pendingDeleteMsg: MutableState<MessageModel?>,
    private val showUndoToast: MutableState<Boolean>,
    private val undoJob: MutableState<Job?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The receiver PointerInputScope is handed to the drag and end actions. The MutableState
        // holders are passed as references, so those actions write into the same state the caller
        // reads.
        detectHorizontalDragGestures(
            onHorizontalDrag = HorizontalDragAction(this, offsetX),
            onDragEnd = DragEndAction(
                this, haptic, msg, appState, scope, offsetX,
                pendingDeleteMsgId, pendingDeleteMsg, showUndoToast, undoJob,
            ),
            onDragCancel = DragCancelAction(offsetX),
        )
    }
}
