/*
 * Click action that marks a message read and then routes it. A feedback message whose bodyEn JSON
 * holds a positive feedback_id opens the feedback detail by that id. Every other message is stored
 * as the selected message.
 */
package com.milerel.hiku.app.ui.screens

import androidx.compose.runtime.MutableState

import com.milerel.hiku.app.AppState
import com.milerel.hiku.app.MessageModel
import com.milerel.hiku.app.MessageType

import org.json.JSONObject

internal class MarkMessageOpened(
    private val appState: AppState,
    private val msg: MessageModel,
    private val feedbackDetailId: MutableState<Int?>,
    private val selectedMsg: MutableState<MessageModel?>,
) : () -> Unit {
    override fun invoke() {
        appState.markMessageRead(msg.id)
        if (msg.type == MessageType.FEEDBACK) {
            // If the JSON cannot be parsed, or the key is absent (optInt then gives 0), the result
            // is 0, so the message falls through to the selected-message branch.
            val detailId = try {
                JSONObject(msg.bodyEn).optInt("feedback_id")
            } catch (_: Exception) { 0 }
            if (detailId > 0) {
                feedbackDetailId.value = detailId
            } else {
                selectedMsg.value = msg
            }
        } else {
            selectedMsg.value = msg
        }
    }
}
