/*
 * Bridges JPush SDK events to the app's backend and in-app state. Each registration id is first
 * saved in the "jpush_prefs" shared preferences as "pending_reg_id", then sent by doRegister only
 * when ApiService.authToken is set. The saved id is removed only after a successful request, so
 * reportPendingToken can send it later. Notifications and custom messages show an AppState banner
 * only while the app is in the foreground, and they always reload messages. Tapping a notification
 * marks its message read and relaunches the app toward the messages screen.
 */
package com.milerel.hiku.app

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.milerel.hiku.app.network.ApiService
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class JPushReceiver : JPushMessageReceiver() {
    override fun onRegister(context: Context, registrationId: String) {
        Log.d("JPushReceiver", "onRegister called: regId=$registrationId")
        // Always persist so we can flush it after future login
        context.getSharedPreferences("jpush_prefs", Context.MODE_PRIVATE)
            .edit().putString("pending_reg_id", registrationId).apply()
        Log.d("JPushReceiver", "saved to SP, authToken=${ApiService.authToken != null}")
        // Immediately try if already logged in
        if (ApiService.authToken != null) {
            doRegister(context, registrationId) {
                // Runs on the IO coroutine only after the request returns without throwing, so a
                // failed registration keeps the id saved for a later retry.
                context.getSharedPreferences("jpush_prefs", Context.MODE_PRIVATE)
                    .edit().remove("pending_reg_id").apply()
            }
        }
    }

    // Foreground: show in-app banner; always refresh messages
    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        if (isAppForeground()) pushBanner(message.notificationTitle, message.notificationContent, message.notificationExtras)
        refreshMessagesAfterPush()
    }

    // User tapped the system notification
    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        // Reads "messageId" before "message_id"; malformed JSON, non-numeric text, zero or
        // negative values all give null, e.g. {"message_id":"42"} gives 42 but {"messageId":"0"}
        // gives null.
        val messageId = try {
            message.notificationExtras?.let {
                val json = JSONObject(it)
                (if (json.has("messageId")) json.optString("messageId") else if (json.has("message_id")) json.optString("message_id") else "")
                    .toIntOrNull()?.takeIf { id -> id > 0 }
            }
        } catch (_: Exception) { null }

        // Mark as read via API
        if (messageId != null) {
            // Runs on its own unscoped IO coroutine with errors swallowed, so the app is launched
            // below without waiting for this call.
            CoroutineScope(Dispatchers.IO).launch {
                try { ApiService.request("/api/messages/$messageId/read", method = "POST") } catch (_: Exception) {}
            }
        }

        // Bring app to foreground; optionally deep-link to messages screen
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // NEW_TASK is needed because a receiver Context is not an Activity; SINGLE_TOP reuses
            // the launch activity if it is already on top.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("openMessages", true)
            if (messageId != null) putExtra("messageId", messageId)
        }?.let { context.startActivity(it) }
    }

    // Custom messages: same handling as notifications
    override fun onMessage(context: Context, customMessage: CustomMessage) {
        if (isAppForeground()) pushBanner(customMessage.title, customMessage.message, customMessage.extra)
        refreshMessagesAfterPush()
    }

    companion object {
        /**
         * Prefers the saved pending id and falls back to the SDK's current id when none is saved
         * or it is empty; it does nothing without an id or an auth token.
         */
        fun reportPendingToken(context: Context) {
            val sp = context.getSharedPreferences("jpush_prefs", android.content.Context.MODE_PRIVATE)
            val regId = sp.getString("pending_reg_id", null)?.takeIf { it.isNotEmpty() }
                ?: JPushInterface.getRegistrationID(context).also { Log.d("JPushReceiver", "reportPendingToken: sdk regId=$it") }
            Log.d("JPushReceiver", "reportPendingToken: regId=$regId authToken=${ApiService.authToken != null}")
            if (regId == null || regId.isEmpty()) return
            if (ApiService.authToken == null) return
            Log.d("JPushReceiver", "reportPendingToken: reporting $regId")
            doRegister(context, regId) {
                sp.edit().remove("pending_reg_id").apply()
            }
        }
    }
}

/**
 * STARTED on the process lifecycle means at least one activity of the app is visible.
 */
private fun isAppForeground(): Boolean =
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

private fun pushBanner(title: String?, body: String?, extras: String?) {
    // If AppState cannot be obtained, the banner is skipped silently.
    val app = runCatching { AppState.getInstance() }.getOrNull() ?: return
    // Extract messageId from extras; fall back to a negative local id
    val json = try { JSONObject(extras ?: "") } catch (_: Throwable) { JSONObject() }
    // Unary minus binds after coerceAtLeast, so the fallback is always at most -1: a remainder of
    // 0 becomes -1, and a remainder of 500 becomes -500. Unlike the tap handler, a parsed id of
    // zero or below is kept as is.
    val messageId = (if (json.has("messageId")) json.optString("messageId")
    else if (json.has("message_id")) json.optString("message_id") else "").toIntOrNull()
        ?: -(System.currentTimeMillis() % Int.MAX_VALUE).toInt().coerceAtLeast(1)

    // The "type" value is uppercased to match a MessageType name; a missing or unknown type
    // becomes SYSTEM.
    val type = try { MessageType.valueOf(json.optString("type", "system").uppercase()) } catch (_: Throwable) { MessageType.SYSTEM }
    // Blank notification text falls back to the extras' "title" or "body", then to "Hiku" or
    // "content". That last one may be an empty string.
    val msgTitle = title?.takeIf { it.isNotBlank() } ?: json.optString("title").takeIf { it.isNotBlank() } ?: "Hiku"
    val content  = body?.takeIf { it.isNotBlank() } ?: json.optString("body").takeIf { it.isNotBlank() } ?: json.optString("content")
    app.showPushBanner(MessageModel(
        id       = messageId,
        type     = type,
        title    = msgTitle,
        titleEn  = msgTitle,
        body     = content,
        bodyEn   = content,
        date     = Date(),
        isRead   = false
    ))
}

private fun refreshMessagesAfterPush() {
    val app = runCatching { AppState.getInstance() }.getOrNull()
    // Does nothing when AppState is unavailable.
    app?.loadMessages()
}

/**
 * Sends the id, the platform and the package name. onSuccess runs on the IO thread, and failures
 * are only logged.
 */
private fun doRegister(context: Context, registrationId: String, onSuccess: () -> Unit = {}) {
    Log.d("JPushReceiver", "doRegister: regId=$registrationId")
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val resp = ApiService.request("/api/push/register-token", method = "POST", body = mapOf(
                "device_token" to registrationId,
                "platform" to "android",
                "bundle_id" to context.packageName
            ))
            Log.d("JPushReceiver", "doRegister success: $resp")
            onSuccess()
        } catch (e: Exception) {
            Log.e("JPushReceiver", "doRegister failed: ${e.message}", e)
        }
    }
}
