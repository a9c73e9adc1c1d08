/*
 * Sends a WeChat auth request only when the trigger is set, clearing it first; onCode, which does
 * nothing by default, goes to sendAuthRequest.
 */
package com.milerel.hiku.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.milerel.hiku.app.WeChatManager

internal suspend fun launchWeChatLogin(context: Context, triggerWechatLogin: MutableState<Boolean>, onCode: (String) -> Unit = {}) {
    if (!triggerWechatLogin.value) return
    triggerWechatLogin.value = false
    WeChatManager.sendAuthRequest(context, onCode, {})
}
