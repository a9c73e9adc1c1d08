// Stand-in for JPush's Android client SDK (cn.jpush.android.api.JPushInterface, not served by a
// registry): the calls the app makes. init hands out a local registration id; nothing is pushed.
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {
    private var registrationId: String? = null

    @JvmStatic
    fun setDebugMode(debug: Boolean) {}

    @JvmStatic
    fun init(context: Context) {
        if (registrationId == null) registrationId = UUID.randomUUID().toString().replace("-", "").take(19)
    }

    /** "" until init has run, as the SDK answers before registration. */
    @JvmStatic
    fun getRegistrationID(context: Context): String = registrationId ?: ""
}
