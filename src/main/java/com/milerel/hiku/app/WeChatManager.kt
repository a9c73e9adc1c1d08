/*
 * Holds one WeChat API handle and at most one pending pair of login callbacks. init creates and
 * registers the API; sendAuthRequest sends an auth request, stores the callbacks and arms a
 * 10-second timeout on the main looper. handleResp or handleError then cancels the timeout, calls
 * one callback and clears both, so each request reports at most once. A new request drops earlier
 * callbacks without calling them.
 */
package com.milerel.hiku.app

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

// ==================== WeChat Manager ====================
object WeChatManager {

    const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
    var api: IWXAPI? = null
        private set
    private var pendingSuccess: ((String) -> Unit)? = null
    private var pendingError: ((String) -> Unit)? = null
    // 内联超时
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null

    fun init(context: Context) {
        api = WXAPIFactory.createWXAPI(context.applicationContext, WX_APP_ID, true)
        api?.registerApp(WX_APP_ID)
    }

    fun isInstalled(context: Context): Boolean {
        // Creates the API lazily so the check works before init.
        if (api == null) init(context)
        return api?.isWXAppInstalled == true
    }

    fun sendAuthRequest(context: Context, onSuccess: (code: String) -> Unit, onError: (String) -> Unit) {
        // Unlike isInstalled, this does not call init, so a null api reports not installed.
        if (api == null || api?.isWXAppInstalled != true) { onError(t("wechat_not_installed")); return }
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        pendingSuccess = null
        pendingError = null
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "login_${System.currentTimeMillis()}"
        pendingSuccess = onSuccess
        pendingError = onError
        api?.sendReq(req)
        // 10秒超时
        timeoutRunnable = Runnable {
            // Only fires if neither handler has already cleared the callbacks.
            pendingError?.let { it(t("wechat_auth_failed")); pendingSuccess = null; pendingError = null }
        }
        timeoutHandler.postDelayed(timeoutRunnable!!, 10_000)
    }

    fun handleResp(code: String?) {
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        timeoutRunnable = null
        // A null code is treated as a failure.
        if (code != null) pendingSuccess?.invoke(code)
        else pendingError?.invoke(t("wechat_auth_failed"))
        pendingSuccess = null; pendingError = null
    }

    fun handleError(errStr: String?) {
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        timeoutRunnable = null
        pendingError?.invoke(errStr ?: t("wechat_auth_failed"))
        pendingSuccess = null; pendingError = null
    }
}
