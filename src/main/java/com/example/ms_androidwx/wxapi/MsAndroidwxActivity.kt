/*
 * Receives WeChat SDK callbacks. When WxSdk is not yet registered, onCreate registers it with the
 * app id from the manifest meta-data. Both onCreate and onNewIntent pass the intent to WxSdk with
 * this activity as the handler. Responses go to WxRespEvents and finish the activity, and requests
 * go to WxSdk.
 */
package com.example.ms_androidwx.wxapi

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import app.share.WxRespEvents
import app.share.WxSdk
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WXEntry/WXPayEntry 统一入口。
 */
open class MsAndroidwxActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WxSdk.isRegistered()) {
            val appId = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData.getString("com.baibao.wx_appid")
            appId?.let { WxSdk.registerApp(this, it) } ?: Log.e("WxSdk", "can't load meta-data weChatAppId")
        }
        WxSdk.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        WxSdk.handleIntent(intent, this)
        // Makes later getIntent() calls return this newest intent instead of the launch intent.
        setIntent(intent)
    }

    override fun onResp(resp: BaseResp) {
        WxRespEvents.onResp(resp)
        finish()
    }

    override fun onReq(baseReq: BaseReq) {
        WxSdk.onReqReceived(baseReq, this)
    }
}
