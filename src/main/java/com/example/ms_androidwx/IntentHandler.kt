package com.example.ms_androidwx

import android.content.Intent
import app.share.WxSdk

/**
 * Hands the wechatextmsg:// intent that WxSdk.onReqReceived starts to WxSdk.
 */
object IntentHandler {
    fun handleIntent(intent: Intent?) {
        if (intent?.data?.scheme == "wechatextmsg") {
            WxSdk.handleShowMsgIntent(intent)
        }
    }
}
