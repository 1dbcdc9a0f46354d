/*
 * Bridges a Flutter method channel to WxSdk. onMethodCall dispatches calls from Dart by method
 * name and turns each WxSdk outcome into a success value or a numbered error code. Events from
 * WxSdk and WxRespEvents go back to Dart as channel invocations. onAttachedToEngine must run first
 * because it sets the lateinit context and channel that the other members use.
 * onDetachedFromEngine clears the handler and both event sinks.
 */
package app.share

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WechatPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var appContext: Context
  companion object WechatPluginCompanion {
    /**
     * Held in the companion rather than on an instance, so it can be stored before any plugin
     * instance is attached; get_ext_msg hands it to Dart once.
     */
    private var extMessage: String? = null

     fun setExtMessage(ext: String?) {
      extMessage = ext
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    appContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugin.meishi.io/ms_wx")
    channel.setMethodCallHandler(this)
    // Each sink pushes a named event with a map payload to Dart by invoking that name as a method
    // on this channel.
    WxRespEvents.setEventSink{ event, map ->
      channel.invokeMethod(event, map)
    }
    WxSdk.setEventSink { event, map ->
      channel.invokeMethod(event, map)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    WxRespEvents.setEventSink(null)
    WxSdk.setEventSink(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "register" -> {
        val register = WxSdk.registerFromArgs(appContext,call.arguments as? Map<*,*>)
        if (register) {
          result.success(true)
        } else {
          result.error("10001", "注册失败", null)
        }
      }
      "installed" -> {
        result.success(WxSdk.isAppInstalled())
      }
      "share" -> {
        // The share reply is asynchronous: result is answered inside the callback, not before
        // onMethodCall returns.
        WxSdk.shareMessage(call.arguments, appContext) { success ->
          if (success) {
            result.success(true)
          } else {
            result.error("10002", "发送分享失败", null)
          }
        }
      }
      "auth" -> {
        val auth = WxSdk.sendAuth(call.arguments)
        if (auth) {
          result.success(true)
        } else {
          result.error("10003", "申请微信授权失败", null)
        }
      }
      "launch_micro_program" -> {
        val launch = WxSdk.launchMiniProgram(call.arguments)
        if (launch) {
          result.success(true)
        } else {
          result.error("10004", "申请拉起微信小程序失败", null)
        }
      }
      "subscribe" -> {
        val subscribe = WxSdk.subscribeMessage(call.arguments)
        if (subscribe) {
          result.success(true)
        } else {
          result.error("10005", "申请一次性订阅消息失败", null)
        }
      }
      "pay" -> {
        val pay = WxSdk.sendPayment(call.arguments)
        if (pay) {
          result.success(true)
        } else {
          result.error("10006", "申请支付失败", null)
        }
      }
      "version" -> {
        val version = WxSdk.version
        result.success(version)
      }
      "get_ext_msg" -> {
        result.success(extMessage)
        // Cleared after being returned, so a second get_ext_msg yields null until setExtMessage is
        // called again.
        extMessage = null
      }
      else -> {
        result.notImplemented()
      }
    }

  }
}
