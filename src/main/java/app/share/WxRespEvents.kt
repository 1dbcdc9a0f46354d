/*
 * Turns WeChat SDK response objects into named events with flat key-value payloads and hands them
 * to one registered callback. onResp picks a per-type builder, and each builder first calls
 * putBaseResp for the shared fields, then adds its own keys and passes the map to emit. The
 * callback is the only shared state. Events raised while it is unset, or after setEventSink(null),
 * are dropped.
 */
package app.share

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp

object WxRespEvents {

    /**
     * The single listener, which receives an event name and its payload. Null means events are
     * discarded.
     */
    private var eventSink: ((String, Map<String, Any>?) -> Unit)? = null

    /**
     * A response that matches none of the branches produces no event.
     */
    fun onResp(resp: BaseResp) {
        // Branches are tested in order, so the mini program launch type check runs before the
        // SubscribeMessage.Resp check.
        when {
            resp is PayResp -> onPayResp(resp)
            resp is SendAuth.Resp -> onAuthResp(resp)
            resp is SendMessageToWX.Resp -> onShareResp(resp)
            // This branch selects on the type field rather than the class and then casts to
            // WXLaunchMiniProgram.Resp.
            resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                onLaunchMiniProgramResp(resp as WXLaunchMiniProgram.Resp)
            }

            resp is SubscribeMessage.Resp -> onSubscribeResp(resp)
        }
    }

    private fun onSubscribeResp(resp: SubscribeMessage.Resp) {
        val map: MutableMap<String, Any> = mutableMapOf()
        putBaseResp(map, resp)
        // Keys here are snake_case while the pay event uses camelCase, so consumers must match
        // each event's exact spelling.
        map["openid"] = resp.openId
        map["template_id"] = resp.templateID
        map["scene"] = resp.scene
        map["reserved"] = resp.reserved
        map["action"] = resp.action
        emit("wx_subscribe_response", map)
    }

    private fun onShareResp(resp: SendMessageToWX.Resp) {
        val map: MutableMap<String, Any> = mutableMapOf()
        putBaseResp(map, resp)
        emit("share_done", map)
    }

    private fun onPayResp(resp: PayResp) {
        val map: MutableMap<String, Any> = mutableMapOf()
        putBaseResp(map, resp)
        map["openId"] = resp.openId
        map["type"] = resp.type
        map["transaction"] = resp.transaction
        map["prepayId"] = resp.prepayId
        map["returnKey"] = resp.returnKey
        map["extData"] = resp.extData
        emit("pay_done", map)
    }

    private fun onAuthResp(resp: SendAuth.Resp) {
        val map: MutableMap<String, Any> = mutableMapOf()
        putBaseResp(map, resp)
        // The login code goes into the map only on success, and it is published under the key
        // access_token, so listeners reading access_token get resp.code.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            map["access_token"] = resp.code
        }
        emit("auth_done", map)
    }

    private fun onLaunchMiniProgramResp(resp: WXLaunchMiniProgram.Resp) {
        val map: MutableMap<String, Any> = mutableMapOf()
        putBaseResp(map, resp)
        // responseData appears only on success. On failure the event carries just msg, code and
        // platform.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            map["responseData"] = resp.extMsg
        }
        emit("launch_wx_micro_program_callback", map)
    }

    /**
     * Every event carries these three keys. The builders write them first, so a later per-type key
     * with the same name would replace them.
     */
    private fun putBaseResp(map: MutableMap<String, Any>, resp: BaseResp?) {
        map["msg"] = resp!!.errStr
        map["code"] = resp.errCode
        map["platform"] = "Android"
    }

    private fun emit(name: String, data: Map<String, Any>?) {
        eventSink?.invoke(name, data)
    }

    fun setEventSink(eventSink: ((String, Map<String, Any>?) -> Unit)?) {
        this.eventSink = eventSink
    }
}
