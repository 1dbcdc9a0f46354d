/*
 * Wraps the WeChat open SDK for the app. Registration creates and stores one API handle, and the
 * send methods build SDK request objects from loosely typed maps (payment also accepts a
 * JSONObject) and route them through sendRequest. Share requests are built on a worker thread,
 * then sent from the main thread, with the outcome delivered by callback. A show-message request
 * from WeChat is relaunched as a wechatextmsg intent for this package. handleShowMsgIntent later
 * reads that intent's path, stores it through WechatPlugin and emits it through the sink.
 */
package app.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * Process-wide holder for the single IWXAPI instance; every send method returns false until
 * registerApp has created it.
 */
object WxSdk {
    /**
     * Listener for events raised here. In this object only handleShowMsgIntent emits, and a null
     * listener drops the event.
     */
    private var eventSink: ((String, Map<String, Any>) -> Unit)? = null

    private var api: IWXAPI? = null
    /**
     * A later registerApp call with an empty id leaves both this flag and api as they were.
     */
    private var registered = false
    private var appId: String? = null

    /**
     * A fixed string that is not queried from the SDK.
     */
    val version: String get() = "6.7.0"

    /**
     * A missing, non-string or empty app_id returns false, yet still overwrites appId. For
     * example, {"app_id": 123} makes the cast yield null, so appId becomes null and the method
     * returns false.
     */
    fun registerFromArgs(context: Context, p: Map<*, *>?): Boolean {
        p ?: return false
        appId = p["app_id"] as? String
        return if (!appId.isNullOrEmpty()) registerApp(context, appId)
        else false
    }

    /**
     * Each call with a non-empty id replaces the stored handle, and the return value is the SDK's
     * registerApp result.
     */
    fun registerApp(context: Context, appId: String?): Boolean {
        this.appId = appId
        if (!appId.isNullOrEmpty()) {
            api = WXAPIFactory.createWXAPI(context, appId, true)
            registered = api!!.registerApp(appId)
            return registered
        }
        return false
    }

    fun isAppInstalled(): Boolean = api?.isWXAppInstalled ?: false

    /**
     * Compares the SDK-reported supported API level against a fixed threshold. It is false when no
     * handle exists.
     */
    fun isTimelineSupported(): Boolean = api?.wxAppSupportAPI?.let { it >= 654314752 } ?: false

    fun isRegistered(): Boolean = registered

    fun setEventSink(eventSink: ((String, Map<String, Any>) -> Unit)?) {
        this.eventSink = eventSink
    }

    /**
     * Does nothing before registration, so the handler gets no callbacks then.
     */
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?) {
        api?.handleIntent(intent, handler)
    }

    /**
     * The early failures call result on the caller's thread. The normal path calls it on the main
     * thread.
     */
    fun shareMessage(arg: Any, context: Context, result: (Boolean) -> Unit) {
        val map = arg as? Map<*, *> ?: run {
            result(false)
            return
        }
        val model = ShareMessage.ShareFactory.create(map)
        if (model == null) {
            result(false)
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())

        // toRequest runs on a new thread, and the send plus the result callback are posted back to
        // the main looper.
        Thread {

            val req = model.toRequest(context)

            mainHandler.post {
                reportSendResult(result, req)
            }
        }.start()
    }

    private fun reportSendResult(result: (Boolean) -> Unit, req: SendMessageToWX.Req) {
        val success = sendRequest(req)
        result(success)
    }

    /**
     * A missing or non-string field becomes null. A true result means the SDK accepted the send,
     * and the user's answer arrives later as a SendAuth.Resp.
     */
    fun sendAuth(arg: Any): Boolean {
        val p = arg as? Map<*, *>
        return if (p != null) {
            val req = SendAuth.Req().also {
                it.scope = p["scope"] as? String
                it.state = p["state"] as? String
                it.openId = p["open_id"] as? String
            }
            sendRequest(req)
        } else false
    }

    fun launchMiniProgram(arg: Any): Boolean {
        val p = arg as? Map<*, *>
        return if (p != null) {
            val req = WXLaunchMiniProgram.Req().also {
                it.userName = p["user_name"] as? String
                it.path = p["path"] as? String
                // Only an Int is accepted, so a Long or Double program_type silently falls back to
                // 0.
                it.miniprogramType = (p["program_type"] as? Int) ?: 0
            }
            sendRequest(req)
        } else false
    }

    fun subscribeMessage(arg: Any): Boolean {
        val p = arg as? Map<*, *>
        return if (p != null) {
            val req = SubscribeMessage.Req().also {
                (p["scene"] as? Int)?.let { scene -> it.scene = scene }
                it.templateID = p["template_id"] as? String
                it.reserved = p["reserved"] as? String
            }
            sendRequest(req)
        } else false
    }

    /**
     * Map lookups take precedence, and the JSONObject is used only when arg is not a Map. Any
     * other arg type still sends a PayReq whose fields are all null. A numeric time_stamp becomes
     * null rather than being converted.
     */
    fun sendPayment(arg: Any): Boolean {
        val p = arg as? Map<*, *>
        val json = arg as? JSONObject
        val req = PayReq().also {
            it.appId = (p?.get("app_id") ?: json?.opt("app_id")) as? String
            it.partnerId = (p?.get("partner_id") ?: json?.opt("partner_id")) as? String
            it.prepayId = (p?.get("prepay_id") ?: json?.opt("prepay_id")) as? String
            it.packageValue = (p?.get("package_value") ?: json?.opt("package_value")) as? String
            it.nonceStr = (p?.get("nonce_str") ?: json?.opt("nonce_str")) as? String
            it.timeStamp = (p?.get("time_stamp") ?: json?.opt("time_stamp")) as? String
            it.sign = (p?.get("sign") ?: json?.opt("sign")) as? String
            it.signType = (p?.get("sign_type") ?: json?.opt("sign_type")) as? String
            it.extData = (p?.get("ext_data") ?: json?.opt("ext_data")) as? String
        }
        return sendRequest(req)
    }

    fun handleShowMsgIntent(intent: Intent) {

        // An intent with no data or no path parameter emits nothing.
        val extMsg = intent.data?.getQueryParameter("path")
        Log.i("WxSdk", "received extMsg:$extMsg")
        if (extMsg != null) {
            val map: MutableMap<String, Any> = mutableMapOf()
            putBaseInfo(map)
            map["data"] = extMsg
            WechatPlugin.setExtMessage(extMsg)
            emitEvent("on_show_msg_from_wx", map)
        }
    }

    /**
     * Only show-message requests are handled. messageExt is URI-encoded so that getQueryParameter
     * in handleShowMsgIntent decodes it back unchanged.
     */
    fun onReqReceived(req: BaseReq, activity: Activity) {
        Log.i("WxSdk", "onReq--------------->>>>")
        if (req.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && req is ShowMessageFromWX.Req) {
            Log.i("WxSdk", "onReq path: ${req.message.messageExt}--------------->>>>")
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("wechatextmsg://${activity.packageName}/?path=${Uri.encode(req.message.messageExt)}"))
                activity.startActivity(intent)
                activity.finish()
            } catch (e: Exception) {
                Log.i("WxSdk", "call scheme error:$e")
            }
        }
    }

    private fun putBaseInfo(map: MutableMap<String, Any>) {
        // The code is fixed at 0 because no SDK response backs this event.
        map["code"] = 0
        map["platform"] = "Android"
    }

    private fun emitEvent(name: String, eventData: Map<String, Any>) {
        eventSink?.invoke(name, eventData)
    }

    /**
     * Returns false while unregistered. Otherwise it returns the SDK's sendReq result.
     */
    private fun sendRequest(req: BaseReq?): Boolean {
        return api != null && api!!.sendReq(req)
    }
}
