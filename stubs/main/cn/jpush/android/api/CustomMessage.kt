// Stand-in for JPush's Android client SDK (cn.jpush.android.api.CustomMessage, not served by a
// registry): the custom-message fields the app reads.
package cn.jpush.android.api

class CustomMessage(
    @JvmField var title: String? = null,
    @JvmField var message: String? = null,
    @JvmField var extra: String? = null,
)
