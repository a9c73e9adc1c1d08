/*
 * Receives WeChat's callback intent, hands it to the shared WeChatManager.api, which calls back
 * onReq or onResp, and closes itself at once. A SendAuth response with ERR_OK passes its code to
 * WeChatManager.handleResp, and any other response, or a null one, passes its error string to
 * handleError.
 */
package com.milerel.hiku.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.milerel.hiku.app.WeChatManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

// WeChat delivers the answer to WeChatManager.sendAuthRequest to this activity.
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When WeChatManager.api is null the intent is not handled, so neither manager callback
        // runs, but the activity still finishes.
        WeChatManager.api?.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatManager.api?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) WeChatManager.handleResp(resp.code)
        else WeChatManager.handleError(resp?.errStr)
    }
}
