// Stand-in for JPush's Android client SDK (cn.jpush.android.service.JPushMessageReceiver, not
// served by a registry): the callbacks the app overrides. The SDK calls them; here a caller (a
// test) calls them directly, and a broadcast itself carries nothing.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onRegister(context: Context, registrationId: String) {}

    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}

    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}

    open fun onMessage(context: Context, customMessage: CustomMessage) {}
}
