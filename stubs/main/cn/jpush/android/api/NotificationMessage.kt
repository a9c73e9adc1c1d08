// Stand-in for JPush's Android client SDK (cn.jpush.android.api.NotificationMessage, not served by
// a registry): the notification fields the app reads.
package cn.jpush.android.api

class NotificationMessage(
    @JvmField var notificationTitle: String? = null,
    @JvmField var notificationContent: String? = null,
    @JvmField var notificationExtras: String? = null,
)
