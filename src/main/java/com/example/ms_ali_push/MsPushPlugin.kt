/*
 * Bridges a Flutter method channel to the cloud push SDK on Android. Attaching to the engine
 * creates the channel and publishes it through MethodChannelHolder, so MsPushIntentService can
 * also call into Dart. onMethodCall then routes each incoming call by name. The static init and
 * createNotificationChannels are for the host Application; init sets up the PushServiceFactory
 * that register and the alias calls get their service from. Registration answers Dart twice:
 * result.success at once, then a later onRegisterDevice call carrying the SDK outcome.
 */
package com.example.ms_ali_push

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.app.NotificationManagerCompat
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.GcmRegister
import com.alibaba.sdk.android.push.register.MeizuRegister
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import support.CloudPushCallbackAdapter
import support.MethodChannelHolder
import support.NoticeChannel

class MsPushPlugin: FlutterPlugin, MethodCallHandler {

    companion object {
        /**
         * A Handler with no Looper argument binds to the looper of the thread that first loads the
         * companion, so the delayed onRegisterDevice posts run on that thread.
         */
        private val mainHandler: Handler = Handler()

        fun init(application: Application) {
            PushServiceFactory.init(application.applicationContext)
        }

        @SuppressLint("WrongConstant")
        fun createNotificationChannels(application: Application, noticeChannels: List<NoticeChannel>) {
            // Notification channels exist only from API 26 (O). Below that, the list is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Every channel gets the same lights, red colour and vibration. Only id, name,
                // importance and description come from each NoticeChannel, and re-creating an
                // existing id does not reset settings the user has changed.
                for (it in noticeChannels) {
                    val channel = NotificationChannel(it.id, it.name, it.importance);
                    channel.description = it.description;
                    channel.enableLights(true);
                    channel.lightColor = Color.RED;
                    channel.enableVibration(true);
                    // Values alternate off and on durations in milliseconds, starting with a 100
                    // ms wait, then 200 ms of vibration, then 300 ms off, and so on.
                    channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Set in onAttachedToEngine and nulled in onDetachedFromEngine. Every use goes through
     * channel?, so a delayed callback that fires after detach is silently dropped.
     */
    private var channel: MethodChannel? = null

    /**
     * Holds the application context. Reading it before onAttachedToEngine throws; method calls
     * only arrive after attach has set it.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

        Log.d("MPS:MsPushPlugin", "onAttachedToEngine...")

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugin.meishi.io/ms_ali_push")
        context = flutterPluginBinding.applicationContext

        // Lets MsPushIntentService's companion send onReceiveNotification without holding a
        // reference to this plugin instance.
        MethodChannelHolder.channel = channel

        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Handlers that take arguments receive call.arguments untyped and check the type themselves.
     * Unknown names get notImplemented.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            // public methods
            "register" -> register(result);
            "get_device_id" -> getDeviceId(result);
            "authority" -> checkAuthority(result);
            // alias
            "bind_account" -> bindAccount(call.arguments, result);
            "remove_alias" -> removeAlias(call.arguments, result);
            "set_alias" -> setAlias(call.arguments, result);
            // notification
            "get_launch_notification" -> getLaunchNotification(result);

            else -> result.notImplemented()
        }
    }

    private fun register(result: Result) {

        Log.d("MPS:MsPushPlugin", "registerCloudPush...")

        val cloudPushService = PushServiceFactory.getCloudPushService()

        cloudPushService.register(context, object : CommonCallback {
            override fun onSuccess(response: String?) {

                Log.d("MPS:MsPushPlugin", "registerCloudPush onSuccess ~")

                // The success outcome reaches Dart 2000 ms later as onRegisterDevice, with
                // isSuccessful true and the SDK response string.
                mainHandler.postDelayed({
                    channel?.invokeMethod("onRegisterDevice", mapOf(
                        "isSuccessful" to true,
                        "response" to response
                    ))
                }, 2000);

            }

            override fun onFailed(errorCode: String?, errorMsg: String?) {

                Log.d("MPS:MsPushPlugin", "registerCloudPush onFailed !!! " + "errorCode： " + errorCode + ", errorMessage: " + errorMsg)

                // On failure the map carries errorCode and errorMessage instead of response, so
                // Dart must branch on isSuccessful.
                mainHandler.postDelayed({
                    channel?.invokeMethod("onRegisterDevice", mapOf(
                        "isSuccessful" to false,
                        "errorCode" to errorCode,
                        "errorMessage" to errorMsg
                    ))
                }, 2000);
            }
        })

        // set MessageReceiver's service class
        cloudPushService.setPushIntentService(MsPushIntentService::class.java)

        // Each vendor registrar below runs only when every meta-data key it checks is present and
        // non-blank. Values are read untyped and converted with toString, so a numeric manifest
        // value such as 12345 becomes "12345".
        val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

        // Xiaomi, app_id and app_key of meta-data
        val xiaomi_app_id = applicationInfo.metaData["com.xiaomi.push.client.app_id"]
        val xiaomi_app_key = applicationInfo.metaData["com.xiaomi.push.client.app_key"]

        if (xiaomi_app_id != null && xiaomi_app_id.toString().isNotBlank()) {

            if (xiaomi_app_key != null && xiaomi_app_key.toString().isNotBlank()) {

                Log.d("MPS:MsPushPlugin", "正在注册小米推送服务...")

                MiPushRegister.register(context.applicationContext, xiaomi_app_id.toString(), xiaomi_app_key.toString())
            }
        }
        // Huawei
        val hw_app_id = applicationInfo.metaData["com.huawei.hms.client.appid"]

        if (hw_app_id != null && hw_app_id.toString().isNotBlank()) {

            Log.d("MPS:MsPushPlugin", "正在注册华为推送服务...")

            // Only the app id is checked here. The registrar receives the plugin's context as an
            // Application.
            HuaWeiRegister.register(context as Application)
        }
        // Oppo, app_key, app_secret of meta-data
        val oppo_app_key = applicationInfo.metaData["com.oppo.push.client.app_key"]
        val oppo_app_secret = applicationInfo.metaData["com.oppo.push.client.app_secret"]

        if (oppo_app_key != null && oppo_app_key.toString().isNotBlank()) {

            if (oppo_app_secret != null && oppo_app_secret.toString().isNotBlank()) {

                Log.d("MPS:MsPushPlugin", "正在注册Oppo推送服务...")

                OppoRegister.register(context.applicationContext, oppo_app_key.toString(), oppo_app_secret.toString())
            }
        }
        // Meizu, app_id, app_key of meta-data

        val meizu_app_id = applicationInfo.metaData["com.meizu.push.client.app_id"]
        val meizu_app_key = applicationInfo.metaData["com.meizu.push.client.app_key"]

        if (meizu_app_id != null && meizu_app_id.toString().isNotBlank()) {

            if (meizu_app_key != null && meizu_app_key.toString().isNotBlank()) {

                Log.d("MPS:MsPushPlugin", "正在注册魅族推送服务...")

                MeizuRegister.register(context.applicationContext, meizu_app_id.toString(), meizu_app_key.toString())
            }
        }
        // Vivo, app_id, api_key of meta-data
        val vivo_app_id = applicationInfo.metaData["com.vivo.push.app_id"]
        val vivo_api_key = applicationInfo.metaData["com.vivo.push.api_key"]

        if (vivo_app_id != null && vivo_app_id.toString().isNotBlank()) {

            if (vivo_api_key != null && vivo_api_key.toString().isNotBlank()) {

                Log.d("MPS:MsPushPlugin", "正在注册Vivo推送服务...")

                // Both keys must be non-blank, although the registrar is passed only the context.
                VivoRegister.register(context.applicationContext)
            }
        }

        // Gcm, send_id, app_id, project_id, api_key of meta-data
        val gcm_send_id = applicationInfo.metaData["com.gcm.push.send_id"]
        val gcm_app_id = applicationInfo.metaData["com.gcm.push.app_id"]
        val gcm_project_id = applicationInfo.metaData["com.gcm.push.project_id"]
        val gcm_api_key = applicationInfo.metaData["com.gcm.push.api_key"]

        // All four values must be non-blank; if any one is missing, this registrar is skipped.
        if (gcm_send_id != null && gcm_send_id.toString().isNotBlank()) {

            if (gcm_app_id != null && gcm_app_id.toString().isNotBlank()) {

                if (gcm_project_id != null && gcm_project_id.toString().isNotBlank()) {

                    if (gcm_api_key != null && gcm_api_key.toString().isNotBlank()) {

                        Log.d("MPS:MsPushPlugin", "正在注册Gcm推送服务...")

                        GcmRegister.register(context.applicationContext, gcm_send_id.toString(), gcm_app_id.toString(), gcm_project_id.toString(), gcm_api_key.toString())
                    }
                }
            }
        }

        // true means only that registration was started. The real outcome arrives later through
        // onRegisterDevice.
        result.success(true);

    }



    private fun getDeviceId(result: Result) {
        // A null device id is reported as error -10 instead of a value.
        val deviceId: String? = PushServiceFactory.getCloudPushService().deviceId
        deviceId?.let {
            result.success(it);
        } ?: run {
            result.error("-10", "阿里推送 getDeviceId: - 错误", "")
        }
    }

    /**
     * Anything other than a String fails with -1 without touching the SDK. Otherwise
     * CloudPushCallbackAdapter completes the result with true, or with the SDK's own code and
     * message.
     */
    private fun bindAccount(accountNick: Any, result: Result) {
        if (accountNick !is String) {
            result.error("-1", "阿里推送 bindAccount: - 参数错误", null)
            return;
        }

        PushServiceFactory.getCloudPushService().bindAccount(accountNick, CloudPushCallbackAdapter(
                success = {
                    result.success(true);
                },
                failure = { code, errorMsg ->
                    result.error(code, errorMsg, "");
                }
        ))
    }


    /**
     * Calls the SDK's addAlias, using the same argument check and callback handling as
     * bindAccount.
     */
    private fun setAlias(alias: Any, result: Result) {
        if (alias !is String) {
            result.error("-1", "阿里推送 setAlias: - 参数错误", null)
            return;
        }

        PushServiceFactory.getCloudPushService().addAlias(alias, CloudPushCallbackAdapter(
                success = {
                    result.success(true);
                },
                failure = { code, errorMsg ->
                    result.error(code, errorMsg, "");
                }
        ))
    }

    /**
     * Same pattern as setAlias, but calls the SDK's removeAlias.
     */
    private fun removeAlias(alias: Any, result: Result) {
        if (alias !is String) {
            result.error("-1", "阿里推送 removeAlias: - 参数错误", null)
            return;
        }

        PushServiceFactory.getCloudPushService().removeAlias(alias, CloudPushCallbackAdapter(
                success = {
                    result.success(true);
                },
                failure = { code, errorMsg ->
                    result.error(code, errorMsg, "");
                }
        ))
    }

    /**
     * Only reads the current notification setting and never prompts the user. Disabled
     * notifications give error -3 rather than false.
     */
    private fun checkAuthority(result: Result) {
        val areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (areNotificationsEnabled) {
            result.success(true)
        } else {
            result.error("-3", "阿里推送 authority: - requestAuthorization 错误", "");
        }
    }

    private fun getLaunchNotification(result: Result) {
        // PopupPushActivity fills this holder with the extras of the notification that opened the
        // app.
        val launchNotification = PopupPushActivity.LaunchNotificationHolder.launchNotification;
        if (launchNotification != null) {
            result.success(launchNotification);
        } else {
            result.error("-11", "阿里推送: getLaunchNotification 没有收到通知", "");
        }
        // The slot is cleared after every read, so it is consumed once. A first call returns the
        // extras map; a second call with no new notification gets -11.
        PopupPushActivity.LaunchNotificationHolder.launchNotification = null;

    }
}
